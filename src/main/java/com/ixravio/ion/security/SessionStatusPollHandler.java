package com.ixravio.ion.security;

import android.app.Activity;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.session.SessionCheckHandler;

/**
 * The method onStatusChanged is a callback invoked when a session status is received by the polling.
 * The authentication state is updated upon receiving the session status.
 **/
public final class SessionStatusPollHandler implements SessionCheckHandler {
    public final IonAuthnApplication application;

    public SessionStatusPollHandler(IonAuthnApplication application) {
        this.application = application;
    }

    /**
     * Invoked once the session status is received; updates the authentication state from it
     * and restarts the flow of the current activity if the tracked state changed.
     */
    @Override
    public void onStatusChanged(SessionCheckHandler.Status status) {
        AuthnState previousAuthnState = application.getAuthnState();
        // Recorded for every status, including ones the switch ignores.
        SSOAuthnStateTracker.statusReceived = true;
        switch (status) {
            case unlocked:
                // An unlocked status never clears a required reauthentication.
                if (previousAuthnState != AuthnState.REAUTH_REQUIRED) {
                    SSOAuthnStateTracker.state = AuthnState.LOGGED_IN;
                    application.setAuthnState(AuthnState.LOGGED_IN);
                }
                break;
            case locked:
                // Locking never replaces a required reauthentication or login.
                if (previousAuthnState != AuthnState.REAUTH_REQUIRED && previousAuthnState != AuthnState.LOGIN_REQUIRED) {
                    SSOAuthnStateTracker.state = AuthnState.PIN_REQUIRED;
                    application.setAuthnState(AuthnState.PIN_REQUIRED);
                }
                break;
            case logged_off:
            case terminated_session:
            case invalid_session:
                // These statuses always require a new login, whatever the previous state.
                SSOAuthnStateTracker.state = AuthnState.LOGIN_REQUIRED;
                application.setAuthnState(AuthnState.LOGIN_REQUIRED);
                break;
            default:
                break;
        }
        Activity currentActivity = application.getCurrentActivity();
        // Compared with the tracker's state, so a status that changes nothing causes no
        // enforcement.
        if ((currentActivity instanceof IonAuthnActivity) && previousAuthnState != SSOAuthnStateTracker.state) {
            application.getAuthenticationManager().enforceSecurity((IonAuthnActivity)currentActivity);
        }
    }

    @Override
    public boolean onFailure() {
        Logger.w("SSOAuthnStateTracker", "onFailure() of periodic session status retrieval.");
        return false;
    }
}
