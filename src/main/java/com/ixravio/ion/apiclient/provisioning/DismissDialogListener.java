/*
 * Shared click listener with no state that only dismisses the clicked dialog; its single instance
 * handles both buttons of the deprovisioning 401 dialog.
 */
package com.ixravio.ion.apiclient.provisioning;

import android.content.DialogInterface;

/**
 * Used to dismiss a dialog.
 */
public final class DismissDialogListener implements DialogInterface.OnClickListener {

    public static final DismissDialogListener instance = new DismissDialogListener();

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }
}
