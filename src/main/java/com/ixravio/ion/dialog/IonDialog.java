package com.ixravio.ion.dialog;

import android.content.Context;

import androidx.appcompat.app.AppCompatDialog;

import com.ixravio.ion.operations.CheckpointLogger;

/**
 * 
 * A wrapper around the AppCompatDialog to send @link {@link CheckpointLogger#logSimpleEvent(
 * Context, String)} metadata when dismiss or show called.
 *
 */
public class IonDialog extends AppCompatDialog
{
    /**
     * Constructor for IonDialog.
     * @param context the App Context.
     * @param theme the theme.
     */
    public IonDialog(final Context context, final int theme)
    {
        super(context, theme);
    }

    @Override
    public void dismiss()
    {
        super.dismiss();
        CheckpointLogger.logSimpleEvent(getContext(), "ALERT_VIEW_DISMISS");
    }

    @Override
    public void show()
    {
        CheckpointLogger.logSimpleEvent(getContext(), "ALERT_VIEW_SHOW");
        super.show();
    }
}
