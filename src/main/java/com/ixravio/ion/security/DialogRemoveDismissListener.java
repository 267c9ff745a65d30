package com.ixravio.ion.security;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * Listener used internally by {@code DialogController} to remove a dialog from tracking after it
 * is dismissed.
 */
public final class DialogRemoveDismissListener implements DialogInterface.OnDismissListener {
	public final AlertDialog dialog;
	public final DialogController controller;

	public DialogRemoveDismissListener(DialogController controller, AlertDialog dialog) {
		this.controller = controller;
		this.dialog = dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		DialogController.notifyDismissed(0,dialog);
		// After the dismissal is reported, the dialog captured at construction is removed while
		// holding the openDialogs lock.
		synchronized (controller.openDialogs) {
			controller.openDialogs.remove(this.dialog);
		}
	}
}
