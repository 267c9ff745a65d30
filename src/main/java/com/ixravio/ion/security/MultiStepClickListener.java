/*
 * Dialog button listener with three behaviours chosen by the constructor: postpone an app update,
 * log out for an SSO request, or unlock a session. Each constructor sets a mode and a target of a
 * different type, and every one stores the activity. onClick casts the target back according to
 * the mode.
 */
package com.ixravio.ion.security;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;

import com.ixravio.ion.operations.IonAuthnCheckpointLogger;
import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.security.authentication.SSOAuthenticationManager;
import com.ixravio.ion.util.PreferenceHelperImpl;

import java.util.Objects;

public final class MultiStepClickListener implements DialogInterface.OnClickListener {
    public final Object target;
    public final IonActivity activity;

    /**
     * 0 postpones the update, 1 starts the SSO logout, 2 unlocks the session; fixed by the
     * constructor used.
     */
    public final int mode;

    public MultiStepClickListener(DialogInterface.OnClickListener onClickListener, IonActivity ionActivity) {
        this.mode = 0;
        this.target = onClickListener;
        this.activity = ionActivity;
    }

    public MultiStepClickListener(SSOAuthenticationManager.SSOIonJsonRequest ssoIonJsonRequest, IonActivity ionActivity) {
        this.mode = 1;
        this.target = ssoIonJsonRequest;
        this.activity = ionActivity;
    }

    public MultiStepClickListener(SSOAuthenticationManager.UnlockSessionJsonRequest unlockSessionJsonRequest, IonActivity ionActivity) {
        this.mode = 2;
        this.target = unlockSessionJsonRequest;
        this.activity = ionActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0:
                DialogInterface.OnClickListener listener = (DialogInterface.OnClickListener) this.target;
                IonActivity ionActivity = this.activity;
                PreferenceHelperImpl helper = (PreferenceHelperImpl) VersionChecker.preferenceHelper;
                Objects.requireNonNull(helper);
                // Remember when the user postponed the update.
                long currentTimeMillis = System.currentTimeMillis();
                // Records the current time under the last-version-check key. apply() updates the
                // in-memory preferences at once and writes to disk asynchronously.
                SharedPreferences.Editor editor = helper.preferences.edit();
                editor.putLong(PreferenceHelperImpl.lastVersionCheckKey, currentTimeMillis);
                editor.apply();
                // The timestamp is saved even when no listener was given. The checkpoint event and
                // the forwarded click, with the same dialog and button index, happen only when a
                // listener exists.
                if (listener != null) {
                    IonAuthnCheckpointLogger.logSimpleEvent(ionActivity, "APP_VERSION_SUPPORTED_UPDATE_LATER");
                    listener.onClick(dialog, which);
                }
                break;
            case 1:
                SSOAuthenticationManager.SSOIonJsonRequest ssoIonJsonRequest = (SSOAuthenticationManager.SSOIonJsonRequest) this.target;
                Objects.requireNonNull(ssoIonJsonRequest);

                // The static IonAuthnHelper flag is cleared before either logout path runs.
                IonAuthnHelper.enabled = false;
                AuthenticationManager mgr = ssoIonJsonRequest.authenticationManager;
                // An SSO manager is given a callback for its logout dialog that runs the request's
                // action with this activity. Any other manager logs out at once through
                // userInitiatedLogout.
                if (mgr instanceof SSOAuthenticationManager) {
                    View.OnClickListener callback = v -> ssoIonJsonRequest.performAction(activity);
                    ((SSOAuthenticationManager) mgr).showLogoutDialog(activity, callback);
                } else {
                    mgr.userInitiatedLogout(activity);
                }
                break;
            case 2:
                SSOAuthenticationManager.UnlockSessionJsonRequest unlockSessionJsonRequest = (SSOAuthenticationManager.UnlockSessionJsonRequest) this.target;
                // The unlock uses the manager held by the request and passes the request's own
                // listener along.
                unlockSessionJsonRequest.authenticationManager.unlockSession(activity, unlockSessionJsonRequest.listener);
                break;
        }
    }
}
