package com.ixravio.ion.security;

import android.content.DialogInterface;

import com.ixravio.ion.security.authentication.IonAuthenticationManager;
import com.ixravio.ion.util.UIExecutor;

public final class AuthRetryClickListener implements DialogInterface.OnClickListener
{
	public final int index;
	public final IonActivity activity;
	public final String authCode;
	
	public AuthRetryClickListener(IonActivity ionActivity, String code, int i)
	{
		index = i;
		activity = ionActivity;
		authCode = code;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		switch(index)
		{
			case 0:
			{
				IonAuthnHelper.runUnlockChain().addListener(new ChainRunnable(activity, authCode), new UIExecutor());
				return;
			}
			default:
			{
				IonAuthenticationManager.startLogin(activity, 201, authCode, false, true);
				return;
			}
		}
	}
}
