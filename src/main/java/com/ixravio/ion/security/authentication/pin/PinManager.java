package com.ixravio.ion.security.authentication.pin;

import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.authentication.AuthenticationManager;

/**
 * Interface definition for managing all PIN actions.
 */
public interface PinManager {

    boolean showPinWizard(IonActivity ionActivity);

    /**
     * Factory for getting the PIN manager.
     */
    public final static class Factory {
        /**
         * For getting instance to the PIN manager.
         * @return PinManager the current manager responsible for managing PIN actions.
         */
        public static PinManager getInstance() {
            // Get the authentication manager from the application.
            IonAuthnApplication application = ((IonAuthnApplication) IonApplication.instance);
            AuthenticationManager authenticationManager = application.getAuthenticationManager();
            return (authenticationManager != null) ? authenticationManager.getPinManager() : null;
        }
    }
}
