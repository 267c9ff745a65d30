package com.ixravio.ion.security;

import android.content.DialogInterface;

/** {@code OnShowListener} that notifies listeners that the dialog has been shown. */
public final class ConfirmationDialogShowListener implements DialogInterface.OnShowListener {
    /**
     * Stateless, so one shared instance serves every dialog.
     */
    public static final ConfirmationDialogShowListener INSTANCE = new ConfirmationDialogShowListener();

    @Override
    public void onShow(DialogInterface dialog) {
        // Passes 3 to DialogController; AlertDialogShowListener passes 0.
        DialogController.notifyShown(3, dialog);
    }
}
