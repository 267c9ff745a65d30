package com.ixravio.ion.security;

import com.ixravio.ion.security.authentication.AuthenticationManager;

/**
 * Base activity that resets the authentication state when it starts.
 */
public abstract class IonPlatformActivity extends IonAuthnActivity {

    @Override
    public void onStart() {
        AuthenticationManager authenticationManager = AuthenticationManager.Factory.create();
        AuthnState currentAuthnState = authenticationManager.getAuthnState();

        // make sure we don't reset the state when we're re-locking and are already in this state.
        if (currentAuthnState != AuthnState.REAUTH_REQUIRED) {
            // reset auth state every time the activity is started
            authenticationManager.setState(AuthnState.AUTH_PENDING);
        }
        super.onStart();
    }
}
