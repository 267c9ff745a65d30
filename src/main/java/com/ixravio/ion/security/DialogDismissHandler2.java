package com.ixravio.ion.security;

import android.content.DialogInterface;

/** {@code OnDismissListener} that notifies listeners that a dialog of type 2 was dismissed. */
public final class DialogDismissHandler2 implements DialogInterface.OnDismissListener {
    public static final DialogDismissHandler2 INSTANCE = new DialogDismissHandler2();

    @Override
    public void onDismiss(DialogInterface dialog) {
		DialogController.notifyDismissed(2, dialog);
    }
}
