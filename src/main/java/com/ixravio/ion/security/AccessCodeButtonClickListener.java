/*
 * Handles clicks for the access code screen's buttons. Index 0 opens the access request screen,
 * and any other index submits the entered code.
 */
package com.ixravio.ion.security;

import android.content.Intent;
import android.view.View;

public final class AccessCodeButtonClickListener implements View.OnClickListener
{
	public final int index;
	public final AccessCodeActivity activity;
	
	public AccessCodeButtonClickListener(AccessCodeActivity accessCodeActivity, int index)
	{
		this.index = index;
		activity = accessCodeActivity;
	}
	
	@Override
	public void onClick(View v)
	{
		switch(index)
		{
			case 0:
			{
				// The activity's pending foreground check is turned off before the request screen
				// is started on top of it.
				activity.pendingForegroundCheck = false;
				activity.startActivity(new Intent(activity, AccessRequestActivity.class));
				return;
			}
			default:
			{
				activity.submitAccessCode();
			}
		}
	}
}
