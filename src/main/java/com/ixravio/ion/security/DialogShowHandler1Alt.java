package com.ixravio.ion.security;

import android.content.DialogInterface;

/** {@link DialogInterface.OnShowListener} that notifies listeners that a dialog has been shown. */
public final class DialogShowHandler1Alt implements DialogInterface.OnShowListener {
    public static final DialogShowHandler1Alt INSTANCE = new DialogShowHandler1Alt();

    @Override
    public void onShow(DialogInterface dialog) {
		DialogController.notifyShown(1,dialog);
    }
}
