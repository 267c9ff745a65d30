/*
 * Handles dialog buttons in the access code flow. Index 0 leaves the flow through
 * exitAccessCodeFlow(false), and any other index submits the code again. The dialog and the which
 * argument are ignored, so only the index fixed at construction decides the action.
 */
package com.ixravio.ion.security;

import android.content.DialogInterface;

public final class AccessCodeDialogListener implements DialogInterface.OnClickListener
{
    public final int index;
    public final AccessCodeActivity activity;

    public AccessCodeDialogListener(AccessCodeActivity accessCodeActivity, int index)
    {
        this.index = index;
        activity = accessCodeActivity;

    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        switch(index)
        {
            case 0:
            {
                activity.exitAccessCodeFlow(false);
                return;
            }
            default:
            {
                activity.submitAccessCode();
                return;
            }
        }
    }
}
