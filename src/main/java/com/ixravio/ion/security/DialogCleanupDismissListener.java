/*
 * On dismissal, reports the event to DialogController as type 0, forwards it to the optional
 * chained listener, then removes from the controller's openDialogs the dialog stored at
 * construction, not the one passed to onDismiss.
 */
package com.ixravio.ion.security;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * Listener used internally by {@code DialogController} to remove a dialog from tracking after it
 * is dismissed.
 */
public final class DialogCleanupDismissListener implements DialogInterface.OnDismissListener {
	public final AlertDialog dialog;
	public final DialogInterface.OnDismissListener chainedListener;
	public final DialogController controller;

	public DialogCleanupDismissListener(DialogController controller, DialogInterface.OnDismissListener chainedListener, AlertDialog dialog) {
		this.controller = controller;
		this.chainedListener = chainedListener;
		this.dialog = dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		DialogController.notifyDismissed(0,dialog);
		if(chainedListener != null) {
			chainedListener.onDismiss(dialog);
		}
		// The removal is made while holding the openDialogs collection's own lock, the same object
		// that is modified inside the block.
		synchronized (controller.openDialogs) {
			controller.openDialogs.remove(this.dialog);
		}
	}
}
