/*
 * Handles a dialog that offers two ways to authenticate again. Index 0 runs the unlock chain and,
 * once its future completes, runs a ChainRunnable with the activity and the stored string on the
 * UI executor. Any other index starts a fresh login with request code 201 and the same string.
 */
package com.ixravio.ion.security;

import android.content.DialogInterface;

import com.ixravio.ion.security.authentication.IonAuthenticationManager;
import com.ixravio.ion.util.UIExecutor;

public final class AuthRetryClickListener implements DialogInterface.OnClickListener
{
	public final int index;
	public final IonActivity activity;
	/**
	 * Passed unchanged to both the unlock path and the login path.
	 */
	public final String urlOrTitle;
	
	public AuthRetryClickListener(IonActivity ionActivity, String urlOrTitle, int index)
	{
		this.index = index;
		activity = ionActivity;
		this.urlOrTitle = urlOrTitle;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		switch(index)
		{
			case 0:
			{
				IonAuthnHelper.runUnlockChain().addListener(new ChainRunnable(activity, urlOrTitle), new UIExecutor());
				return;
			}
			default:
			{
				IonAuthenticationManager.startLogin(activity, 201, urlOrTitle, false, true);
				return;
			}
		}
	}
}
