/*
 * Handles dialog buttons and reaches the access code activity through the region check listener it
 * was built with. Index 1 submits the access code. Index 0 and every other index leave the flow
 * with exitAccessCodeFlow(false), so only index 1 behaves differently.
 */
package com.ixravio.ion.security;

import android.content.DialogInterface;

public final class AccessCodeStatusClickListener implements DialogInterface.OnClickListener
{
	public final int index;
    public final RegionCheckResponseListener regionCheckListener;

    public AccessCodeStatusClickListener(RegionCheckResponseListener listener, int index)
    {
		this.index = index;
        regionCheckListener = listener;

    }
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		switch(index)
		{
			case 0:
			{
				regionCheckListener.activity.exitAccessCodeFlow(false);
				return;
			}
			case 1:
			{
				regionCheckListener.activity.submitAccessCode();
				return;
			}
			default:
			{
                regionCheckListener.activity.exitAccessCodeFlow(false);
			}
		}
	}
}
