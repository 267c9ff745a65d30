package com.ixravio.ion.security;

import android.content.DialogInterface;

/** {@code OnDismissListener} that notifies listeners that a dialog of type 2 was dismissed. */
public final class FullscreenDialogDismissListener implements DialogInterface.OnDismissListener {
    /**
     * Holds no state, so one shared instance can serve every fullscreen dialog.
     */
    public static final FullscreenDialogDismissListener INSTANCE = new FullscreenDialogDismissListener();

    @Override
    public void onDismiss(DialogInterface dialog) {
		DialogController.notifyDismissed(2, dialog);
    }
}
