package com.ixravio.ion.security;

import android.content.DialogInterface;

public final class AccessCodeDialogListener implements DialogInterface.OnClickListener
{
    public final int index;
    public final AccessCodeActivity dialogCallback;

    public AccessCodeDialogListener(AccessCodeActivity callback, int i)
    {
        index = i;
        dialogCallback = callback;

    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        switch(index)
        {
            case 0:
            {
                dialogCallback.exitAccessCodeFlow(false);
                return;
            }
            default:
            {
                dialogCallback.submitAccessCode();
                return;
            }
        }
    }
}
