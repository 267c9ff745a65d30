package com.ixravio.ion.security;

import android.content.DialogInterface;

/** {@link DialogInterface.OnShowListener} that notifies listeners that a dialog has been shown. */
public final class ProgressDialogShowListener implements DialogInterface.OnShowListener {
    public static final ProgressDialogShowListener INSTANCE = new ProgressDialogShowListener();

    @Override
    public void onShow(DialogInterface dialog) {
		// Type 1 matches the code ProgressDialogDismissListener reports on dismissal.
		DialogController.notifyShown(1,dialog);
    }
}
