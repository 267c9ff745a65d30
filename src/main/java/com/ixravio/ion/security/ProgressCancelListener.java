package com.ixravio.ion.security;

import android.content.DialogInterface;

import com.ixravio.ion.log.Logger;

/**
 * Listener for when the user cancels the progress dialog
 */

public final class ProgressCancelListener implements DialogInterface.OnCancelListener {
    /**
     * The providing object
     */
    public final WebViewActivity owner;

    /**
     * Constructor
     *
     * @param owner The parent providing object
     */
    public ProgressCancelListener(WebViewActivity owner) {
        this.owner = owner;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        Logger.d2("WebViewActivity", "progress dialog was canceled");
        // Loading is stopped before the activity finishes, so cancelling the progress dialog also
        // closes the screen.
        owner.stopLoadingAndDismiss();
        owner.finish();
    }
}
