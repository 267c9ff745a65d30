package com.ixravio.ion.security;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.security.zenvovo.ZenvovoManager;
import com.ixravio.ion.security.timeout.UserTimeoutRecord;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.User;
import com.ixravio.ion.util.CertUtil;

/**
 * Handles the current state of timeout and logout behavior
 *
 *
 */
public final class TimeoutTracker {

    // statics
    public static final String logTag = "TimeoutTracker";

    public static final String timeoutScheme;
    public static final String timeoutAction;

    // default or set by organization
    public static int timeoutMillis;
    public static UserTimeoutRecord timeoutRecord;
    public static long timeoutBase;
    // last user activity notified (wall clock), throttles the notifications
    public static long lastActivityTime;

    /**
     * Extra set to true only for the alarm whose identifier is 0.
     */
    public static final String loginLogoutExtra = TimeoutTracker.class.getName() + ".TIMEOUT_OCCURRED_ACTION.LOGIN_LOGOUT";

    static {
        timeoutScheme = "TimeoutTracker";
        timeoutAction = TimeoutTracker.class.getName() + ".TIMEOUT_OCCURRED_ACTION";
        // Default inactivity timeout: 900000 ms, which is 15 minutes.
        timeoutMillis = 900000;

        Logger.d2(logTag, "TimeoutTracker initialization occurred.");
    }

    /**
     * Creates a timeout intent for use with AlarmManager, include URI and extra to override previous alarm
     *
     * @param context
     *            The context which to set the alarm on
     * @param identifier
     *            The millisecond value to associate with the alarm
     * @param identifierPrefix
     *            An additional value to use for the alarm's scheme
     * @return Timeout broadcast intent
     */
    public static PendingIntent createTimeoutIntent(final Context context, final long identifier, final String identifierPrefix) {
        // The data URI makes alarms distinct. Intent equality ignores extras, so the same prefix
        // and identifier replace the earlier alarm, and different ones coexist. For example,
        // prefix "lock" with 900000 gives TimeoutTracker:lock900000.
        final Intent startIntent = new Intent(timeoutAction);
        startIntent.setData(Uri.fromParts(timeoutScheme, identifierPrefix + identifier, null));
        startIntent.putExtra(loginLogoutExtra, identifier == 0);

        return PendingIntent.getBroadcast(context, 0, startIntent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Determines the current authentication state from the certificate, the session and the timeout record
     *
     * @return AuthnState value
     */
    public static synchronized AuthnState getCurrentState() {
        AuthnState state = null;

        if (!CertUtil.hasAnyClientCerts()) {
            state = AuthnState.NO_CERTIFICATE;
        } else {
            // valid cert on disk, check session present
            final ProvisionedTenant tenant = IonAuthnSessionUtils.getProvisionedTenant();
            final User user = IonAuthnSessionUtils.getCurrentUser();

            // valid provisioned tenant, logged in user
            if ((tenant == null) || (user == null)) {
                state = AuthnState.LOGIN_REQUIRED;
            } else {
                // ensure a timeout record exists
                ensureTimeoutRecord();

                if (timeoutRecord == null) {
                    state = AuthnState.LOGIN_REQUIRED;
                } else {
                    // check Zenvovo to see if we need to log in
                    if (ZenvovoManager.isZenvovoEnabled()) {
                        final ZenvovoManager zenvovoManager = ZenvovoManager.instance;
                        if (ZenvovoManager.connected) {
                            boolean lockState = !zenvovoManager.isClientConnected();
                            // check client connection and if the username matches current logged in name
                            lockState = lockState || !zenvovoManager.isCurrentUser(user.getUsername());
                            if (lockState) {
                                state = AuthnState.LOGIN_REQUIRED;
                            }
                        }
                    }

                    if (state == null) {
                        final Long lastTimestamp = timeoutRecord.getLastActivityTimestamp();
                        if (lastTimestamp != null) {
                            // elapsed time since boot keeps counting while the device sleeps
                            final long timeSinceLastActivityInMillis = SystemClock.elapsedRealtime() - lastTimestamp;

                            // A timeout of zero or less turns off the inactivity lock. For
                            // example, last activity at 1,000,000 and now at 1,900,000 gives
                            // 900,000, which reaches the default timeout and requires a PIN.
                            if ((timeoutMillis > 0) && (timeSinceLastActivityInMillis >= timeoutMillis)) {
                                Logger.d2(logTag, "getCurrentState: session lock reached, requiring pin");
                                state = AuthnState.PIN_REQUIRED;
                            }
                        }

                        if (state == null) {
                            if (timeoutRecord.isLocked()) {
                                Logger.d2(logTag, "getCurrentState: found lock flag, requiring pin");
                                state = AuthnState.PIN_REQUIRED;
                            } else {
                                Logger.d2(logTag, "getCurrentState: no timeouts or flags, returning valid");
                                state = AuthnState.LOGGED_IN;
                            }
                        }
                    }
                }
            }
        }
        return state;
    }

    /**
     * Creates a new in-memory user record if one is not already present
     */
    public static synchronized void ensureTimeoutRecord() {
        // The record stays null while no user is logged in. A new record starts its activity time
        // at now.
        if (timeoutRecord == null) {
            final User user = IonAuthnSessionUtils.getCurrentUser();
            if (user != null) {
                timeoutRecord = new UserTimeoutRecord(user.getUsername(), user.getOpenId(), SystemClock.elapsedRealtime(),
                        true);
            }
        }
    }

    /**
     * Pass in a millisecond value to schedule the next timeout or lock state, cancelling previous lock orders
     *
     * @param context
     *            The context which to set the alarm on
     * @param identifier
     *            The delay in milliseconds from now, also used to identify the alarm
     * @param identifierPrefix
     *            An additional value to use for the alarm's scheme
     */
    public static void scheduleTimeout(final Context context, final long identifier, final String identifierPrefix) {
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        final PendingIntent timeoutIntent = createTimeoutIntent(context, identifier, identifierPrefix);
        // use elapsed real time everywhere (startup time + time marked)
        final long triggerTime = SystemClock.elapsedRealtime() + identifier;

        if (alarmManager != null) {
            // ELAPSED_REALTIME does not wake the device, so the alarm is delivered when the device
            // next wakes. If no AlarmManager is available, nothing is scheduled.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, triggerTime, timeoutIntent);
        }
    }

    /**
     * Notifies the Tracker that there is a new timeout setting that it should use.
     *
     * @param defaultTimeout
     *            the app level default timeout in milliseconds
     * @param tenantTimeout
     *            the timeout for the tenant in milliseconds
     * @param sharedTimeout
     *            the timeout for the shared tenant in milliseconds
     * @param kioskModeTimeout
     *            The timeout for the kiosk mode application. This takes precedence over all other timeouts.
     */
    public static synchronized void updateTimeouts(final Integer defaultTimeout, final Integer tenantTimeout, final Integer sharedTimeout,
                                                   final Integer kioskModeTimeout) {
        // Precedence: the kiosk timeout, then the shared timeout for a shared tenant, then the
        // tenant timeout, then the default (900000 when none is given).
        timeoutMillis = (defaultTimeout != null) ? defaultTimeout : 900000;

        // First check kiosk mode and use its timeout if it's on and one is given
        if (Boolean.parseBoolean(IonApplication.instance.settings.getStringValue("isKioskApp")) && (kioskModeTimeout != null)) {
            timeoutMillis = kioskModeTimeout;
        } else {
            // Not kiosk mode, or no kiosk timeout, so check for a tenant
            final ProvisionedTenant tenant = IonAuthnSessionUtils.getProvisionedTenant();
            if (tenant != null) { // if tenant information is available use that
                if (tenant.isSharedTenant() && (sharedTimeout != null)) {
                    timeoutMillis = sharedTimeout;
                } else if (tenantTimeout != null) {
                    timeoutMillis = tenantTimeout;
                }
            } else {
                // no known tenant, keep the default timeout
                Logger.w(logTag, "Unable to obtain tenant while updating timeouts, ignoring timeout update");
            }
        }
    }
}
