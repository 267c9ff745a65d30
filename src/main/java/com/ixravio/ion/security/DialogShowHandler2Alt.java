package com.ixravio.ion.security;

import android.content.DialogInterface;

/** {@link DialogInterface.OnShowListener} that notifies listeners that a dialog has been shown. */
public final class DialogShowHandler2Alt implements DialogInterface.OnShowListener {
    public static final DialogShowHandler2Alt INSTANCE = new DialogShowHandler2Alt();

    @Override
    public void onShow(DialogInterface dialog) {
		DialogController.notifyShown(2,dialog);
    }
}
