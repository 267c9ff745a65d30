/*
 * Wraps clicks on the SSO logout dialog's buttons. Each click is first forwarded to an optional
 * inner listener, then the shared static dialog is closed and its reference is cleared. Action 0
 * dismisses the dialog, and any other action cancels it, which also fires the dialog's cancel
 * listener if one is set.
 */
package com.ixravio.ion.security;

import android.app.Dialog;
import android.view.View;

public final class SSOLogoutDialogClickListener implements View.OnClickListener
{
	public final int action;
	public final View.OnClickListener listener;

	public SSOLogoutDialogClickListener(View.OnClickListener listener, int action)
	{
		this.action = action;
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		switch(action)
		{
			default:
			{
				if(listener != null)
				{
					listener.onClick(v);
				}
				Dialog dialog = SSOLogoutActionDialog.dialog;
				if(dialog != null && dialog.isShowing())
				{
					SSOLogoutActionDialog.dialog.cancel();
				}
				// The reference is cleared even when the dialog was not showing, so a stale dialog
				// is never closed again by a later click.
				SSOLogoutActionDialog.dialog = null;
				return;
			}
			case 0:
			{
				if(listener != null)
				{
					listener.onClick(v);
				}
				Dialog dialog = SSOLogoutActionDialog.dialog;
				if(dialog != null && dialog.isShowing())
				{
					SSOLogoutActionDialog.dialog.dismiss();
				}
				SSOLogoutActionDialog.dialog = null;
				return;
			}
		}
	}
}
