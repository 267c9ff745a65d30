package com.ixravio.ion.security;

import android.content.DialogInterface;

/** {@code OnShowListener} that notifies listeners that the dialog has finished showing. */
public final class AlertDialogShowListener implements DialogInterface.OnShowListener {
    public static final AlertDialogShowListener INSTANCE = new AlertDialogShowListener();

    @Override
    public void onShow(DialogInterface dialog) {
		// Passes 0 to DialogController; ConfirmationDialogShowListener passes 3.
		DialogController.notifyShown(0,dialog);
    }
}
