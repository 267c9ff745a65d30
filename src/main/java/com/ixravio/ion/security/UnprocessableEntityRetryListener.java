package com.ixravio.ion.security;

import android.content.DialogInterface;

/**
 * Listener that dismisses the dialog when clicked.
 */
public final class UnprocessableEntityRetryListener implements DialogInterface.OnClickListener
{
    public static final UnprocessableEntityRetryListener INSTANCE = new UnprocessableEntityRetryListener();

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }
}
