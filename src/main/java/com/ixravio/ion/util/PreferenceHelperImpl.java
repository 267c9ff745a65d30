/*
 * Holds the app's default SharedPreferences and builds key names for flags that are kept per user.
 * Each static key getter joins the class name, the session's tenant id, the current username and a
 * fixed suffix, so one tenant and user never reads another's flag. If any of those session values
 * is null, the getter logs an error and returns null, so callers must check the key before using
 * it. The instance only wraps the default preferences for a Context.
 */
package com.ixravio.ion.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.session.IonAuthnSessionUtils;

/**
 * This class will be solely responsible for retrieving and storing key/values in the default shared preferences.
 */
public final class PreferenceHelperImpl implements PreferenceHelper
{
    /**
     * Unlike the getters below, this key has no tenant or user part, so one value is shared by
     * every session on the device.
     */
    public static final String lastVersionCheckKey = PreferenceHelperImpl.class.getName() + ".LAST_VERSION_CHECK_KEY";

    /**
     * Public, so callers read and write this preferences object directly through it.
     */
    public final SharedPreferences preferences;

    public PreferenceHelperImpl(Context context)
    {
        // The default preferences file is shared by all code in the app package, which is why
        // every key starts with the class name.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getBiometricReminderKey()
    {
        // The null checks let the username be read without a NullPointerException; each
        // IonAuthnSessionUtils call is made again rather than cached.
        if (IonAuthnSessionUtils.getTenantId() != null && IonAuthnSessionUtils.getCurrentUser() != null && IonAuthnSessionUtils.getCurrentUser().getUsername() != null)
        {
            // There is no separator between the parts: tenant "t1" and user "amy" give
            // "com.ixravio.ion.util.PreferenceHelperImplt1amy.BIOMETRIC_REMINDER_KEY".
            return PreferenceHelperImpl.class.getName() + IonAuthnSessionUtils.getTenantId() + IonAuthnSessionUtils.getCurrentUser().getUsername() + ".BIOMETRIC_REMINDER_KEY";
        }
        else
        {
            Logger.error("PreferenceHelperImpl", "The TenantID or UserId were null when attempting to pull the biometric flag");
            // Callers receive null instead of an exception and must handle it.
            return null;
        }
    }

    public static String getLogoutReminderKey()
    {
        if (IonAuthnSessionUtils.getTenantId() != null && IonAuthnSessionUtils.getCurrentUser() != null && IonAuthnSessionUtils.getCurrentUser().getUsername() != null)
        {
            // Same key pattern as the biometric reminder; only the suffix differs.
            return PreferenceHelperImpl.class.getName() + IonAuthnSessionUtils.getTenantId() + IonAuthnSessionUtils.getCurrentUser().getUsername() + ".LOGOUT_REMINDER_KEY";
        }
        else
        {
            Logger.error("PreferenceHelperImpl", "The TenantID or UserId were null when attempting to pull the Logout flag");
            return null;
        }
    }

    public static String getPinReminderKey()
    {
        if (IonAuthnSessionUtils.getTenantId() != null && IonAuthnSessionUtils.getCurrentUser() != null && IonAuthnSessionUtils.getCurrentUser().getUsername() != null)
        {
            return PreferenceHelperImpl.class.getName() + IonAuthnSessionUtils.getTenantId() + IonAuthnSessionUtils.getCurrentUser().getUsername() + ".PIN_REMINDER_KEY";
        }
        else
        {
            Logger.error("PreferenceHelperImpl", "The TenantID or UserId were null when attempting to pull the PinReminder flag");
            return null;
        }
    }

    public static String getHasBiometricsKey()
    {
        if (IonAuthnSessionUtils.getTenantId() != null && IonAuthnSessionUtils.getCurrentUser() != null && IonAuthnSessionUtils.getCurrentUser().getUsername() != null)
        {
            return PreferenceHelperImpl.class.getName() + IonAuthnSessionUtils.getTenantId() + IonAuthnSessionUtils.getCurrentUser().getUsername() + ".HAS_BIOMETRICS_KEY";
        }
        else
        {
            Logger.error("PreferenceHelperImpl", "The TenantID or UserId were null when attempting to pull the hasBiometric flag");
            return null;
        }
    }
}
