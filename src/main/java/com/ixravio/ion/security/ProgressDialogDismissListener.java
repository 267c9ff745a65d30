package com.ixravio.ion.security;

import android.content.DialogInterface;

/** {@code OnDismissListener} that notifies listeners that a dialog of type 1 was dismissed. */
public final class ProgressDialogDismissListener implements DialogInterface.OnDismissListener {
    /**
     * Holds no state, so one shared instance can serve every progress dialog.
     */
    public static final ProgressDialogDismissListener INSTANCE = new ProgressDialogDismissListener();

    @Override
    public void onDismiss(DialogInterface dialog) {
		DialogController.notifyDismissed(1, dialog);
    }
}
