package com.ixravio.ion.security;

import android.content.DialogInterface;

/** {@code OnShowListener} that notifies listeners that the dialog has finished showing. */
public final class DialogShowHandler0 implements DialogInterface.OnShowListener {
    public static final DialogShowHandler0 INSTANCE = new DialogShowHandler0();

    @Override
    public void onShow(DialogInterface dialog) {
		DialogController.notifyShown(0,dialog);
    }
}
