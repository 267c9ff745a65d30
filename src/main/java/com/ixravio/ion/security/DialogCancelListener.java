package com.ixravio.ion.security;

import android.content.DialogInterface;

/**
 * OnCancelListener that reports a cancel to the wrapped OnClickListener
 * as a click on the negative button.
 */
public final class DialogCancelListener implements DialogInterface.OnCancelListener
{
    public final DialogController dialogController;
    public final DialogInterface.OnClickListener listener;

    public DialogCancelListener(DialogController dialogController, DialogInterface.OnClickListener onClickListener)
    {
        this.dialogController = dialogController;
        this.listener = onClickListener;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // The listener never receives the cancelled dialog itself, only a NoOpDialogInterface
        // built on the controller, so it must not rely on the dialog's identity.
        listener.onClick(new NoOpDialogInterface(dialogController), DialogInterface.BUTTON_NEGATIVE);
    }
}
