package com.ixravio.ion.security.authentication.biometrics;

import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.authentication.AuthenticationManager;

/**
 * Interface definition for managing the biometric unlock.
 */
public interface BiometricManager {

    /**
     * Offers the user to unlock with biometrics from now on.
     * @return true if the offer is shown
     */
    boolean showEnableBiometricModal(IonActivity activity);

    /**
     * Factory for getting the biometric manager.
     */
    final class Factory {
        /**
         * @return the biometric manager of the current authentication manager
         */
        public static BiometricManager getInstance() {
            AuthenticationManager authenticationManager = ((IonAuthnApplication) IonApplication.instance).getAuthenticationManager();
            return (authenticationManager != null) ? authenticationManager.getBiometricManager() : null;
        }
    }
}
