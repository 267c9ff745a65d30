package com.ixravio.ion.security;

import android.content.DialogInterface;

/** {@link DialogInterface.OnShowListener} that notifies listeners that a dialog has been shown. */
public final class DialogShowHandler0Alt implements DialogInterface.OnShowListener {
    public static final DialogShowHandler0Alt INSTANCE = new DialogShowHandler0Alt();

    @Override
    public void onShow(DialogInterface dialog) {
		DialogController.notifyShown(0,dialog);
    }
}
