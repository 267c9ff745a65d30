package com.ixravio.ion.security;

import android.content.DialogInterface;

import com.ixravio.ion.operations.IonAuthnCheckpointLogger;
import com.ixravio.ion.util.UIExecutor;

import app.background.TaskRunner;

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
        switch (action) {
            case 1: {
                this.activity = activity;
                break;
            }
            case 2: {
                this.activity = activity;
                break;
            }
            case 3: {
                this.activity = activity;
                break;
            }
            case 4: {
                this.activity = activity;
                break;
            }
            default:
                this.activity = activity;
        }
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.action) {
            case 0: {
                LoginActivity activity = this.activity;
                ((IonAuthnApplication) IonApplication.instance).getAuthenticationManager().logout(activity);
                activity.finish();
                break;
            }
            case 1: {
                LoginActivity activity1 = this.activity;
                IonAuthnCheckpointLogger.logSimpleEvent(activity1, "SECURITY_CANCELED_LOGOUT");
                break;
            }
            case 2: {
                com.ixravio.ion.security.LoginActivity activity2 = this.activity;
                LoginActivity activity3 = activity2;
                IonAuthnCheckpointLogger.logSimpleEvent(activity3, "SECURITY_USER_RETRY_FAILED_LOGIN");
                activity2.initialized = true;
                activity3.showLoginPage(activity3.pageUrl);
                break;
            }
            case 3: {
                com.ixravio.ion.security.LoginActivity activity4 = this.activity;
                LoginActivity activity5 = activity4;
                IonAuthnCheckpointLogger.logSimpleEvent(activity5, "CANCEL_LOGIN");
                activity5.abortLogin();
                break;
            }
            case 4: {
                com.ixravio.ion.security.LoginActivity activity6 = this.activity;
                LoginActivity activity7 = activity6;
                IonAuthnHelper.runUnlockChain().addListener(new TaskRunner(activity7),
                        new UIExecutor());
                break;
            }
            default: {
                com.ixravio.ion.security.LoginActivity activity8 = this.activity;
                LoginActivity activity9 = activity8;
                activity8.abortLogin();
                break;
            }
        }
    }
}
