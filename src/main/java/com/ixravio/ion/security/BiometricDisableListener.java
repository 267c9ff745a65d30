package com.ixravio.ion.security;

import android.widget.CompoundButton;

import com.ixravio.ion.security.authentication.biometrics.BiometricUtils;

/**
 * Listener for the biometric authentication switch on the security settings screen; stores the new
 * state and clears any pending biometric prompt.
 */
public final class BiometricDisableListener implements CompoundButton.OnCheckedChangeListener {

    public static final BiometricDisableListener INSTANCE = new BiometricDisableListener();

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        BiometricUtils.setEnabled(isChecked);
        BiometricUtils.setPromptPending(false);
    }

}
