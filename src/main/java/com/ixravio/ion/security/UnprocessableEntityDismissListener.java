package com.ixravio.ion.security;

import android.content.DialogInterface;

/**
 * Listener fired when the user clicks to dismiss the dialog.
 */
public final class UnprocessableEntityDismissListener implements DialogInterface.OnClickListener
{
	public static final UnprocessableEntityDismissListener INSTANCE = new UnprocessableEntityDismissListener();

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
	}
}
