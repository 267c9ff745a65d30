package com.ixravio.ion.security.authentication.biometrics;

import android.app.Application;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

import com.android.volley.VolleyError;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonAuthnActivity;
import com.ixravio.ion.security.IonAuthnHelper;
import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.security.authentication.SSOAuthenticationManager;
import com.ixravio.ion.security.authentication.pin.IonPinManager;
import com.ixravio.ion.security.authentication.pin.PinManager;
import com.cernerpowerchart.inventory.R;

import org.json.JSONObject;

/**
 * Default biometric unlock: the platform's BiometricPrompt unlocks the session, the PIN pad is the
 * fallback.
 */
public class IonBiometricManager implements BiometricManager {
    public final IonApplication ionApplication;

    public IonBiometricManager(Application application) {
        ionApplication = (IonApplication) application;
    }

    /**
     * Returns false and shows nothing when there is no activity, no biometric support, or
     * biometric unlock is already on. Both buttons clear the pending prompt; only Yes enables
     * biometric unlock.
     */
    @Override
    public boolean showEnableBiometricModal(IonActivity activity) {
        if (activity == null || !BiometricUtils.isBiometricSupported(activity) || BiometricUtils.isBiometricUnlockEnabled()) {
            return false;
        }
        activity.dialogs.createAlertDialogWithButtons(activity.getString(R.string.biometric_enable_title),
                activity.getString(R.string.biometric_enable_message), null, null,
                activity.getString(android.R.string.no), (dialog, which) -> BiometricUtils.setPromptPending(false),
                activity.getString(android.R.string.yes), (dialog, which) -> {
                    BiometricUtils.setEnabled(true);
                    BiometricUtils.setPromptPending(false);
                });
        return true;
    }

    public void promptEnrollment(IonAuthnActivity activity) {
        showEnableBiometricModal(activity);
    }

    /**
     * BiometricPrompt needs API 28 (P). Below that, or without biometric support, the PIN unlock
     * screen is shown instead.
     */
    public void authenticate(final IonActivity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || !BiometricUtils.isBiometricSupported(activity)) {
            ((IonPinManager) PinManager.Factory.getInstance()).showUnlock(activity);
            return;
        }
        // Set before the prompt opens and cleared in unlocked(), so it stays true after a cancel
        // or an error.
        BiometricUtils.biometricPromptShown = true;
        // Cancel, an authentication error and a failed server unlock all fall back to the PIN
        // unlock screen.
        new BiometricPrompt.Builder(activity)
                .setTitle(activity.getString(R.string.pin_unlock_activity_title))
                .setNegativeButton(activity.getString(android.R.string.cancel), activity.getMainExecutor(),
                        (dialog, which) -> ((IonPinManager) PinManager.Factory.getInstance()).showUnlock(activity))
                .build()
                .authenticate(new CancellationSignal(), activity.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        AuthenticationManager manager = AuthenticationManager.Factory.create();
                        if (manager instanceof SSOAuthenticationManager) {
                            // the server holds the lock of an SSO session
                            manager.unlockSession(activity, new CernResponseListenerImpl<CernResponse<JSONObject>>() {
                                @Override
                                public void onResponse(CernResponse<JSONObject> response) {
                                    unlocked(activity);
                                }

                                @Override
                                public void onNoContent(CernResponse<JSONObject> response) {
                                    unlocked(activity);
                                }

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    ((IonPinManager) PinManager.Factory.getInstance()).showUnlock(activity);
                                }
                            });
                        } else {
                            unlocked(activity);
                        }
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        ((IonPinManager) PinManager.Factory.getInstance()).showUnlock(activity);
                    }
                });
    }

    /**
     * Touches views, so it must run on the main thread; the prompt's callbacks use the main
     * executor.
     */
    private static void unlocked(IonActivity activity) {
        BiometricUtils.biometricPromptShown = false;
        IonAuthnHelper.setLoggedIn(false);
        activity.hideSplash();
        if (activity.dialogs != null) {
            activity.dialogs.dismissProgressDialog();
        }
    }
}
