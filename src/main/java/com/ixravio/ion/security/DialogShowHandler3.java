package com.ixravio.ion.security;

import android.content.DialogInterface;

/** {@code OnShowListener} that notifies listeners that the dialog has been shown. */
public final class DialogShowHandler3 implements DialogInterface.OnShowListener {
    public static final DialogShowHandler3 INSTANCE = new DialogShowHandler3();

    @Override
    public void onShow(DialogInterface dialog) {
        DialogController.notifyShown(3, dialog);
    }
}
