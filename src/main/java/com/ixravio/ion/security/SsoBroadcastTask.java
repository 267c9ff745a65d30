package com.ixravio.ion.security;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.reporting.ProcessUtil;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.User;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Broadcasts an SSO authentication state change to other apps.
 */
public final class SsoBroadcastTask implements Runnable {
    public final IonAuthnApplication application;
    public final AuthnState fromState;
    public final AuthnState toState;
    public final User user;

    public SsoBroadcastTask(IonAuthnApplication application, AuthnState fromState, AuthnState toState,
                            User user) {
        this.application = application;
        this.fromState = fromState;
        this.toState = toState;
        this.user = user;
    }

    @Override
    public final void run() {
        Logger.d2("IonAuthnApplication", "sendSSOBroadcast()");
        Logger.d2("IonAuthnApplication", "Trying SSO state change from " + fromState + " to " + toState);
        ProvisionedTenant tenant = IonAuthnSessionUtils.getProvisionedTenant();
        AuthnResponse response = IonAuthnSessionUtils.getAuthnResponse();
        // Prefers the session id from the current authn response and falls back to the stored id.
        String sessionId;
        if (response != null) {
            sessionId = response.getSessionId();
        } else {
            sessionId = IonAuthnSessionUtils.sessionId;
        }
        // Broadcasts only a real state change, and only with SSO authentication and the state
        // tracker both enabled.
        if (toState != fromState && IonAuthnApplication.isSsoAuthenticationEnabled() && SSOAuthnStateTracker.enabled) {
            // Only these three target states are announced.
            if (toState == AuthnState.LOGGED_IN || toState == AuthnState.LOGIN_REQUIRED
                    || toState == AuthnState.PIN_REQUIRED) {
                Logger.d2("IonAuthnApplication", "SSO Login state change from " + fromState + " to " + toState);
                // Only the main process broadcasts, so sub-processes do not send duplicates.
                if (!ProcessUtil.isSubProcess(application)) {
                    Intent intent = new Intent("com.ixravio.ion.security.SSOAuthnState");
                    if (toState != null && (toState == AuthnState.PIN_REQUIRED || toState == AuthnState.LOGGED_IN
                            || toState == AuthnState.LOGIN_REQUIRED)) {
                        // The previous-state extra is left out when there was no previous state.
                        if (fromState != null) {
                            intent.putExtra(AuthnState.previousStateExtra, fromState.name());
                        }
                        intent.putExtra("com.ixravio.ion.session.AUTH_BROADCAST_VERSION_EXTRA", "2.0");
                        intent.putExtra(AuthnState.currentStateExtra, toState.name());
                        if (user != null) {
                            if (user.getUsername() != null) {
                                intent.putExtra("com.ixravio.ion.session.USER_NAME", user.getUsername());
                            }
                            if (user.getGlobalId() != null) {
                                intent.putExtra("com.ixravio.ion.session.PRINCIPAL_KEY", user.getGlobalId());
                            }
                        }
                        if (IonAuthnSessionUtils.getTenantId() != null) {
                            intent.putExtra("com.ixravio.ion.session.TENANT_ID", IonAuthnSessionUtils.getTenantId());
                        }
                        if (tenant != null) {
                            String regionId = tenant.regionId;
                            if (regionId != null) {
                                intent.putExtra("com.ixravio.ion.session.REGION_ID", regionId);
                            }
                            String idsp = tenant.idsp;
                            if (idsp != null) {
                                intent.putExtra("com.ixravio.ion.session.REALM_KEY", idsp);
                            }
                        }
                        if (sessionId != null) {
                            intent.putExtra("com.ixravio.ion.session.SESSION_ID", sessionId);
                        }
                        intent.putExtra("com.ixravio.ion.session.APPLICATION_ID", application.getPackageName());
                        // use the pending CAT request if one exists, otherwise start one
                        Future<String> catFuture;
                        // Reuses a CAT request that is already pending instead of starting a
                        // second one.
                        if (IonAuthnApplication.catFuture == null) {
                            catFuture = application.retrieveCat();
                        } else {
                            catFuture = IonAuthnApplication.catFuture;
                        }
                        String cat;
                        if (catFuture != null) {
                            try {
                                // Blocks for up to 30 seconds, so this must not run on the main
                                // thread. Any failure or timeout sends the broadcast without a
                                // CAT.
                                cat = catFuture.get(30000L, TimeUnit.MILLISECONDS);
                            } catch (Exception e) {
                                Logger.d2("IonAuthnApplication", "Exception occured retrieving CAT");
                                cat = null;
                            }
                        } else {
                            cat = null;
                        }
                        // Cleared so the next broadcast starts a fresh CAT retrieval.
                        IonAuthnApplication.catFuture = null;
                        if (cat != null) {
                            intent.putExtra("com.ixravio.ion.session.SESSION_CAT", cat);
                        }
                    }
                    Logger.d2("IonAuthnApplication", "Sending SSO Broadcast");
                    // Only receivers holding the INACTIVITY permission get this broadcast.
                    application.getApplicationContext().sendBroadcast(intent, "com.ixravio.ion.INACTIVITY");
                    // also send an explicit broadcast to every receiver of the extended action
                    Intent explicitIntent = new Intent(intent).setAction("com.ixravio.ion.security.SSOAuthnStateX");
                    for (ResolveInfo info : application.getApplicationContext().getPackageManager()
                            .queryBroadcastReceivers(explicitIntent, 0)) {
                        ActivityInfo activityInfo = info.activityInfo;
                        // The same intent is reused, and its component is overwritten for each
                        // receiver.
                        explicitIntent.setComponent(new ComponentName(activityInfo.packageName,
                                activityInfo.name));
                        application.getApplicationContext().sendBroadcast(explicitIntent,
                                "com.ixravio.ion.INACTIVITY");
                    }
                }
            }
        }
    }
}
