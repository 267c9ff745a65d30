/*
 * Puts one of three dismiss actions behind a single DialogInterface.OnDismissListener, chosen by
 * the constructor used: notify DialogController and then forward to a wrapped listener, log an
 * IonActivity out, or clear a View's selection. The mode field records which constructor ran and
 * decides how target is cast in onDismiss.
 */
package com.ixravio.ion.security;

import android.content.DialogInterface;
import android.view.View;

import com.ixravio.ion.security.authentication.AuthenticationManager;

public final class ModalDismissListener implements DialogInterface.OnDismissListener {
    public final Object target;

    /**
     * 0 pairs with a wrapped listener, 1 with an IonActivity and 2 with a View; each constructor
     * sets both fields together, so the casts in onDismiss match.
     */
    public final int mode;

    public ModalDismissListener(IonActivity activity) {
        this.mode = 1;
        this.target = activity;
    }

    public ModalDismissListener(DialogInterface.OnDismissListener listener) {
        this.mode = 0;
        this.target = listener;
    }

    public ModalDismissListener(View view) {
        this.mode = 2;
        this.target = view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        switch (this.mode) {
            	case 0:
                {
                    DialogInterface.OnDismissListener listener = (DialogInterface.OnDismissListener) this.target;
                    // DialogController is notified even when the wrapped listener is null.
                    DialogController.notifyDismissed(3, dialog);
                    if (listener != null) {
                        listener.onDismiss(dialog);
                    }
                    return;
                }
		
                case 1:
                {
            IonActivity activity = (IonActivity) this.target;
            // Cleared before logout. For SSO sessions the process then exits outright.
            IonAuthnHelper.enabled = false;

            //log the user off the current tenant
            AuthenticationManager mangr = AuthenticationManager.Factory.create();
            mangr.logout(activity);

            // need to call System.exit() if this is an SSO session
            if(IonAuthnApplication.isSsoSession()) {
                System.exit(0);
            }
            return;
        }
		
                case 2:
                {
                    ((View) this.target).setSelected(false);
                    return;
                }
		}
    }

}
