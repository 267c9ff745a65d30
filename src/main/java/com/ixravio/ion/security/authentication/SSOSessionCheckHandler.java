/*
 * Turns a session-status reply into an AuthnState, then re-runs the manager's security check on
 * the screen in front. onStatusChanged sets the tracker's statusReceived flag and clears the
 * manager's checkingSecurity flag. It maps unlocked to LOGGED_IN, locked to PIN_REQUIRED, and the
 * three end-of-session statuses to LOGIN_REQUIRED, while keeping stronger states already set.
 * onFailure treats a failed check like a lock. Both then enforce security on the current base
 * activity and dismiss its progress dialog.
 */
package com.ixravio.ion.security.authentication;

import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.SSOAuthnStateTracker;
import com.ixravio.ion.session.SessionCheckHandler;

public class SSOSessionCheckHandler implements SessionCheckHandler {
    public final SSOAuthenticationManager manager;
    public final IonActivity activity;

    public SSOSessionCheckHandler(final SSOAuthenticationManager manager, final IonActivity activity) {
        this.manager = manager;
        this.activity = activity;
    }

    @Override
    public void onStatusChanged(final SessionCheckHandler.Status status) {
        SSOAuthnStateTracker.statusReceived = true;
        SSOAuthenticationManager.checkingSecurity = false;
        AuthnState state = manager.authnApplication.getAuthnState();
        switch (status) {
            case unlocked: {
                // An unlocked reply does not clear a pending REAUTH_REQUIRED, so the user still
                // has to reauthenticate.
                if (state != AuthnState.REAUTH_REQUIRED) {
                    manager.authnApplication.setAuthnState(AuthnState.LOGGED_IN);
                    break;
                }
                break;
            }
            case locked: {
                // A PIN is asked for only when neither a full login nor a reauthentication is
                // already required, since those outrank it.
                if (state != AuthnState.REAUTH_REQUIRED && state != AuthnState.LOGIN_REQUIRED) {
                    manager.authnApplication.setAuthnState(AuthnState.PIN_REQUIRED);
                    break;
                }
                break;
            }
            case logged_off:
            case terminated_session:
            case invalid_session: {
                manager.authnApplication.setAuthnState(AuthnState.LOGIN_REQUIRED);
                break;
            }
        }
        // The globally tracked current activity is preferred; the activity captured at
        // construction is used only when none is tracked.
        if (IonActivity.currentIONBaseActivity != null) {
            manager.enforceSecurity(IonActivity.currentIONBaseActivity);
            if (IonActivity.currentIONBaseActivity.dialogs != null) {
                IonActivity.currentIONBaseActivity.dialogs.dismissProgressDialog();
            }
        } else {
            manager.enforceSecurity(this.activity);
            if (this.activity.dialogs != null) {
                this.activity.dialogs.dismissProgressDialog();
            }
        }
    }

    @Override
    public boolean onFailure() {
        // Cleared first so a new check can start. A failed check then acts like a lock unless a
        // login or reauth is already required, so LOGGED_IN becomes PIN_REQUIRED.
        SSOAuthenticationManager.checkingSecurity = false;
        if (manager.authnApplication.getAuthnState() != AuthnState.LOGIN_REQUIRED
                && manager.authnApplication.getAuthnState() != AuthnState.REAUTH_REQUIRED) {
            manager.authnApplication.setAuthnState(AuthnState.PIN_REQUIRED);
        }
        if (IonActivity.currentIONBaseActivity != null) {
            manager.enforceSecurity(IonActivity.currentIONBaseActivity);
            if (IonActivity.currentIONBaseActivity.dialogs != null) {
                IonActivity.currentIONBaseActivity.dialogs.dismissProgressDialog();
            }
        } else {
            manager.enforceSecurity(this.activity);
            if (this.activity.dialogs != null) {
                this.activity.dialogs.dismissProgressDialog();
            }
        }
        // Returns false on every failure; what that value means is up to the SessionCheckHandler
        // caller.
        return false;
    }


}
