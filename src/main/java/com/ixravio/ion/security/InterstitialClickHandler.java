/*
 * Handles clicks on the SSO lock interstitial. Index 0 starts an SSO login with request code 203
 * and no URL. Any other index broadcasts the unlock bypass intent built for this activity.
 */
package com.ixravio.ion.security;

import android.view.View;

import com.ixravio.ion.security.authentication.SSOAuthenticationManager;

public final class InterstitialClickHandler implements View.OnClickListener
{
	public final int index;
	public final SSOLockInterstitialActivity activity;
	
	public InterstitialClickHandler(SSOLockInterstitialActivity lockActivity, int index)
	{
		this.index = index;
		activity = lockActivity;
	}

	@Override
	public void onClick(View v) {
		switch(index)
		{
		    default:
		    {
			    activity.sendBroadcast(IonAuthnHelper.getUnlockBypassIntent(activity));
			    return;
		    }
			case 0:
			{
				// Both casts assume the application is an IonAuthnApplication whose authentication
				// manager is an SSOAuthenticationManager; otherwise a ClassCastException is
				// thrown.
				IonAuthnApplication application = (IonAuthnApplication) IonApplication.instance;
				((SSOAuthenticationManager) application.getAuthenticationManager()).startLogin(activity, 203, null, true, false);
				return;
			}
		}
	}
}
