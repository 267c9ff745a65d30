/*
 * Reports what biometric unlock the device supports and reads and writes the user's biometric
 * choices as booleans. Support needs both the hardware and enrolled biometrics. The choices go
 * through keys from PreferenceHelperImpl, and when a key is null, reads return false and writes
 * are skipped.
 */
package com.ixravio.ion.security.authentication.biometrics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.util.PreferenceHelperImpl;

/**
 * What the device offers for biometric unlock and what the user chose, kept in the default
 * shared preferences per tenant and user.
 */
public final class BiometricUtils {

    /**
     * These flags are plain statics: they are not saved and go back to false when the process
     * restarts.
     */
    public static boolean biometricPromptShown;
    public static boolean triggerShowPinLoginOnResume;

    public static boolean hasBiometricHardware(Context context) {
        PackageManager packageManager = context.getPackageManager();
        return packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)
                || packageManager.hasSystemFeature(PackageManager.FEATURE_FACE)
                || packageManager.hasSystemFeature(PackageManager.FEATURE_IRIS);
    }

    public static boolean hasEnrolledBiometrics(Context context) {
        // The platform BiometricManager class is available from Q onward, so older devices always
        // report no enrolled biometrics.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return false;
        }
        android.hardware.biometrics.BiometricManager manager = context.getSystemService(android.hardware.biometrics.BiometricManager.class);
        // Only BIOMETRIC_SUCCESS counts; no hardware, no enrolment or unavailable hardware all
        // give false.
        return manager != null && manager.canAuthenticate() == android.hardware.biometrics.BiometricManager.BIOMETRIC_SUCCESS;
    }

    public static boolean isBiometricSupported(Context context) {
        // Hardware is checked first, so enrolment is only queried on devices that declare a
        // fingerprint, face or iris feature.
        return hasBiometricHardware(context) && hasEnrolledBiometrics(context);
    }

    public static boolean isBiometricUnlockEnabled() {
        String key = PreferenceHelperImpl.getHasBiometricsKey();
        // The default is false, so biometric unlock stays off until setEnabled(true) stores it.
        return key != null && preferences().getBoolean(key, false);
    }

    public static void setEnabled(boolean enabled) {
        store(PreferenceHelperImpl.getHasBiometricsKey(), enabled);
    }

    public static boolean shouldPromptEnrollment() {
        String key = PreferenceHelperImpl.getBiometricReminderKey();
        // The default is true, so the enrolment reminder is shown until setPromptPending(false) is
        // stored.
        return key != null && preferences().getBoolean(key, true);
    }

    public static void setPromptPending(boolean pending) {
        store(PreferenceHelperImpl.getBiometricReminderKey(), pending);
    }

    private static void store(String key, boolean value) {
        // With a null key the value is dropped silently.
        if (key != null) {
            preferences().edit().putBoolean(key, value).apply();
        }
    }

    private static SharedPreferences preferences() {
        // A new helper is built on each call from the application instance, so that instance must
        // already be set.
        return new PreferenceHelperImpl(IonApplication.instance).preferences;
    }
}
