package com.ixravio.ion.security;

import android.content.DialogInterface;

/** {@link DialogInterface.OnShowListener} that notifies listeners that a dialog has been shown. */
public final class FullscreenDialogShowListener implements DialogInterface.OnShowListener {
    public static final FullscreenDialogShowListener INSTANCE = new FullscreenDialogShowListener();

    @Override
    public void onShow(DialogInterface dialog) {
		// Type 2 matches the code FullscreenDialogDismissListener reports on dismissal.
		DialogController.notifyShown(2,dialog);
    }
}
