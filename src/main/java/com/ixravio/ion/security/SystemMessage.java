/*
 * Keeps one pending system message in static fields so it can be stored now and shown later as an
 * alert dialog; both methods lock the class, so storing and showing never interleave.
 */
package com.ixravio.ion.security;

import com.ixravio.ion.apiclient.provisioning.ProvisioningDialogListener;
import com.ixravio.ion.log.Logger;

public class SystemMessage {

	public static String pendingButtonLabel;
	/**
	 * please make sure this has been localized.
	 */
	public static String pendingTitle;
	/**
	 * please make sure this has been localized.
	 */
	public static String pendingMessage;

	public static synchronized boolean showPendingSystemMessage(final IonActivity activity) {
		Logger.i("SystemMessage", pendingMessage);
		// Only the message decides; a stored title or button label without a message shows nothing
		// and returns false.
		if (pendingMessage != null) {
			final ProvisioningDialogListener dialogListener =
					new ProvisioningDialogListener(activity, 5);
			activity.dialogs.createAlertDialogWithAllButtons(pendingTitle,
					pendingMessage, pendingButtonLabel, dialogListener,
					null, null, null, null, null);
			// Clearing after the dialog is built means each stored message is shown at most once.
			pendingTitle = null;
			pendingButtonLabel = null;
			pendingMessage = null;
			return true;
		}
		return false;
	}

	/**
	 * Overwrites any earlier message not yet shown.
	 */
	public static synchronized void storePendingSystemMessage(final String title, final String message, final String buttonLabel) {
		pendingTitle = title;
		pendingMessage = message;
		pendingButtonLabel = buttonLabel;
	}

}
