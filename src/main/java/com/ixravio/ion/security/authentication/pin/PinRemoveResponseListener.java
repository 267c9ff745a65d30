/*
 * Handles the outcome of the remove-PIN request for a PinRemoveWizardActivity, using that
 * activity's dialogs helper. An error dismisses the progress dialog and closes the activity. A
 * no-content success shows a confirmation alert whose Done button is handled by
 * PinRemoveDoneListener. onRequestFinished dismisses the progress dialog.
 */
package com.ixravio.ion.security.authentication.pin;

import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.cernerpowerchart.inventory.R;

import dialogs.PinRemoveDoneListener;

/**
 * Handles the response of the remove PIN request.
 */
public class PinRemoveResponseListener extends CernResponseListenerImpl {
    public final PinRemoveWizardActivity activity;

    public PinRemoveResponseListener(PinRemoveWizardActivity activity){
         
         this.activity = activity;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Logger.d2("PinRemoveWizardActivity", "remove pin onErrorResponse");
        if (activity.dialogs != null) {
            activity.dialogs.dismissProgressDialog();
        }

        activity.finish();
    }

    @Override
    public void onNoContent(Object response) {
        // A no-content reply counts as success. The alert gets a single Done button, and the
        // remaining button and listener slots are passed as null.
        activity.dialogs.createAlertDialogWithButtons(
                activity.getString(R.string.pin_remove_title),
                activity.getString(R.string.pin_remove_message),
                activity.getString(R.string.pin_done_button),
                new PinRemoveDoneListener(this), null, null,
                null, null);
    }

    @Override
    public void onRequestFinished() {
        if (activity.dialogs != null) {
            activity.dialogs.dismissProgressDialog ();
        }
    }
}
