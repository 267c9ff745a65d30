package com.ixravio.ion.session;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.TimeoutTracker;
import com.ixravio.ion.security.timeout.UserTimeoutRecord;

import java.util.Locale;

public class SharedInactivityReceiver extends BroadcastReceiver {

    /**
     * Create an intent with a tag specifying if the target tenant id is the login or logout tenant
     * @param userName username of the active user
     * @param userPrincipal the principal of the current user
     * @return Intent with the broadcast packed in
     */
    public static Intent createUserBroadcast(final String userName, final String userPrincipal, final String tenantId, final boolean fromLogin) {
        Intent intent = createActivityIntent(userName);
        intent.putExtra("com.ixravio.ion.session.USER_PRINCIPAL", userPrincipal);
        intent.putExtra(fromLogin ? "com.ixravio.ion.session.LOGIN_BROADCAST" : "com.ixravio.ion.session.LOGOUT_BROADCAST", true);
        intent.putExtra("com.ixravio.ion.session.TENANT_ID", tenantId);
        return intent;
    }

    /**
     * Creates a intent to broadcast the specified user's activity. The other apps listening for the user
     * will use this to reset/extend their inactivity timeout
     * @param userName username of the active user
     * @return Intent with all the active user's data packaged in
     */
    public static Intent createActivityIntent(final String userName) {
        Intent intent = new Intent("com.ixravio.ion.session.USER_ACTIVITY");
        intent.putExtra("com.ixravio.ion.session.USER_NAME", userName);
        intent.putExtra("com.ixravio.ion.session.ACTIVITY_TIME", SystemClock.elapsedRealtime());
        intent.putExtra("com.ixravio.ion.session.TENANT_ID", IonAuthnSessionUtils.getTenantId());
        return intent;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Logger.d2("SharedInactivityReceiver", "Received an inactivity update broadcast");
        final String tenantIdExtra = intent.getStringExtra("com.ixravio.ion.session.TENANT_ID");
        final String userNameExtra = intent.getStringExtra("com.ixravio.ion.session.USER_NAME");
        final String userPrincipalExtra = intent.getStringExtra("com.ixravio.ion.session.USER_PRINCIPAL");

        final boolean fromLogin = intent.getBooleanExtra("com.ixravio.ion.session.LOGIN_BROADCAST", false);
        final boolean fromLogout = intent.getBooleanExtra("com.ixravio.ion.session.LOGOUT_BROADCAST", false);

        if ((!(IonApplication.instance instanceof IonAuthnApplication) || !IonAuthnApplication.isSsoSession())) {
            final long activityTime = intent.getLongExtra("com.ixravio.ion.session.ACTIVITY_TIME", 0);
            Logger.v("SharedInactivityReceiver",
                    String.format(Locale.ENGLISH, "UserName:%s TenantId:%s Activity:%d FromLogin:%s FromLogout:%s",
                            userNameExtra, tenantIdExtra, activityTime, fromLogin, fromLogout));

            //This app or another has had activity; extend the time for this user
            if ((!fromLogin) && (!fromLogout)) {
                TimeoutTracker.ensureTimeoutRecord();
                final UserTimeoutRecord timeoutRecord = TimeoutTracker.timeoutRecord;

                if (timeoutRecord == null) {
                    Logger.d2(TimeoutTracker.logTag, "Had no active user, ignoring activity for user:" + userNameExtra);
                } else if (timeoutRecord.isLocked()) {
                    Logger.d2(TimeoutTracker.logTag, "Not updating activity because the record is locked");
                } else {
                    ProvisionedTenant provisionedTenant = IonAuthnSessionUtils.getProvisionedTenant();
                    //If we are on the same tenant and it is the same user
                    //we update the time remaining until inactivity lock
                    if (provisionedTenant != null && provisionedTenant.tenantId.equals(tenantIdExtra)) {
                        if (userNameExtra.equals(TimeoutTracker.timeoutRecord.getUserName())) {
                            TimeoutTracker.timeoutRecord.setLastActivityTimestamp(activityTime);
                            //Timeout has changed because the user has performed some activity
                            TimeoutTracker.scheduleTimeout(context, TimeoutTracker.timeoutMillis, userNameExtra);
                        } else {
                            Logger.d2(TimeoutTracker.logTag, "Alerted of activity for a different user");
                        }
                    } else {
                        Logger.d2(TimeoutTracker.logTag, "Received activity for different tenant");
                    }
                }
            } else {
                //A login or logout was broadcast
                final String tenantId = IonAuthnSessionUtils.getTenantId();

                if (tenantId == null) {
                    Logger.d2(TimeoutTracker.logTag, "No current tenant, ignoring login alert");
                } else if (TimeoutTracker.timeoutRecord == null) {
                    Logger.d2(TimeoutTracker.logTag, "No current cached user timeout record, ignoring login alert");
                } else {
                    final UserTimeoutRecord timeoutRecord = TimeoutTracker.timeoutRecord;
                    Logger.d2(TimeoutTracker.logTag, String.format("userLoggedIn new User:%s, current user:%s, new tenant:%s, current tenant:%s",
                            userNameExtra, timeoutRecord.getUserName(), tenantIdExtra, tenantId));

                    if (TimeoutTracker.timeoutRecord.isLocked()) {
                        Logger.d2(TimeoutTracker.logTag, "Record already locked, not checking if this login was for a different user");
                    } else {
                        final boolean sameSession =
                                tenantId.equals(tenantIdExtra) &&
                                        (TimeoutTracker.timeoutRecord.getUserName().equals(userNameExtra)
                                        || ((userPrincipalExtra != null && userPrincipalExtra.equals(TimeoutTracker.timeoutRecord.getPrincipal()))));

                        //Lock on another session's login or on this session's logout, unlock otherwise
                        TimeoutTracker.timeoutRecord.setLocked(fromLogin != sameSession);

                        //Still locked: schedule an immediate timeout
                        if (TimeoutTracker.timeoutRecord.isLocked()) {
                            TimeoutTracker.scheduleTimeout(context, 0, userNameExtra);
                        }
                    }
                }
            }
        }
    }
}
