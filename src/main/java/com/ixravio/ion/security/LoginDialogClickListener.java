package com.ixravio.ion.security;

import android.content.DialogInterface;

import com.ixravio.ion.operations.IonAuthnCheckpointLogger;
import com.ixravio.ion.util.UIExecutor;

import app.background.TaskRunner;

/**
 * One click listener shared by several login dialogs. The action passed in selects what a click
 * does.
 */
public final class LoginDialogClickListener implements DialogInterface.OnClickListener {

    /**
     * The activity which will receive the click
     */
    public final LoginActivity activity;

    /**
     * Which dialog action this listener performs
     */
    public final int action;

    /**
     * Constructor
     *
     * @param activity The activity that is receiving the click
     */
    public LoginDialogClickListener(LoginActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.action) {
            case 0: {
                ((IonAuthnApplication) IonApplication.instance).getAuthenticationManager().logout(activity);
                activity.finish();
                break;
            }
            case 1: {
                IonAuthnCheckpointLogger.logSimpleEvent(activity, "SECURITY_CANCELED_LOGOUT");
                break;
            }
            case 2: {
                IonAuthnCheckpointLogger.logSimpleEvent(activity, "SECURITY_USER_RETRY_FAILED_LOGIN");
                // Marked as initialized before the login page is reloaded.
                activity.initialized = true;
                activity.showLoginPage(activity.pageUrl);
                break;
            }
            case 3: {
                IonAuthnCheckpointLogger.logSimpleEvent(activity, "CANCEL_LOGIN");
                activity.abortLogin();
                break;
            }
            case 4: {
                // The task runs on the UI executor once the unlock chain completes.
                IonAuthnHelper.runUnlockChain().addListener(new TaskRunner(activity),
                        new UIExecutor());
                break;
            }
            // Any unrecognised action aborts the login like a cancel, but without logging an
            // event.
            default: {
                activity.abortLogin();
                break;
            }
        }
    }
}
