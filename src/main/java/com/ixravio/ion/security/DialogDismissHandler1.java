package com.ixravio.ion.security;

import android.content.DialogInterface;

/** {@code OnDismissListener} that notifies listeners that a dialog of type 1 was dismissed. */
public final class DialogDismissHandler1 implements DialogInterface.OnDismissListener {
    public static final DialogDismissHandler1 INSTANCE = new DialogDismissHandler1();

    @Override
    public void onDismiss(DialogInterface dialog) {
		DialogController.notifyDismissed(1, dialog);
    }
}
