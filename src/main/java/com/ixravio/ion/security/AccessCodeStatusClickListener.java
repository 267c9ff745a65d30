package com.ixravio.ion.security;

import android.content.DialogInterface;

public final class AccessCodeStatusClickListener implements DialogInterface.OnClickListener
{
	public final int index;
    public final RegionCheckResponseListener statusCallback;

    public AccessCodeStatusClickListener(RegionCheckResponseListener callback, int i)
    {
		index = i;
        statusCallback = callback;

    }
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		switch(index)
		{
			case 0:
			{
				statusCallback.activity.exitAccessCodeFlow(false);
				return;
			}
			case 1:
			{
				statusCallback.activity.submitAccessCode();
				return;
			}
			default:
			{
                statusCallback.activity.exitAccessCodeFlow(false);
			}
		}
	}
}
