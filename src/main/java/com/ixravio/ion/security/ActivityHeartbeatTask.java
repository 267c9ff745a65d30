package com.ixravio.ion.security;

import android.net.Uri;

import com.android.volley.Request;
import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.security.authentication.SSOAuthzManager;
import com.ixravio.ion.security.authentication.UserActivityResponseListener;
import com.ixravio.ion.security.authentication.SSOAuthzJsonRequest;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.google.common.base.Charsets;
import com.google.gson.JsonObject;

/**
 * Sends an activity ping when the user is logged in and activity was recorded within the last
 * 30 seconds. The ping includes the time since activity was last recorded.
 */
public final class ActivityHeartbeatTask implements Runnable {
    public static final ActivityHeartbeatTask instance = new ActivityHeartbeatTask();

    @Override
    public final void run() {
        long now = System.currentTimeMillis();
        // Milliseconds since activity was last recorded; it is compared against the 30000 ms
        // window below.
        long difference = now - SSOActivityTransmitter.lastActivityTime;

        AuthnState state = ((IonAuthnApplication) IonApplication.instance).getAuthnState();
        // Pings only while logged in and when activity was recorded within the last 30 seconds;
        // otherwise nothing is sent.
        if (state == AuthnState.LOGGED_IN && difference <= 30000) {
            SSOAuthzManager manager = SSOAuthzManager.Factory.getInstance();
            // Integer division truncates, so 29999 ms is reported as 29 seconds.
            long secsSinceActivity = difference / 1000;
            AuthnResponse response = IonAuthnSessionUtils.getAuthnResponse();
            // No ping is sent without a session response or without an authz URI to derive the
            // route from.
            if (response != null && response.getAuthzURI() != null) {
                Uri uri = Uri.parse(response.getAuthzURI());
                // Keeps the scheme and host of the authz URI but replaces its whole path with the
                // activity endpoint.
                String route = uri.buildUpon().encodedPath("/session-api/v2/activity").build()
                        .toString();
                JsonObject request = new JsonObject();
                request.addProperty("session_id", response.getSessionId());
                request.addProperty("csrf_token", response.getCsrfToken());
                request.addProperty("elapsed_time", secsSinceActivity);
                final IonApplication app = IonApplication.instance;
                CernRequest activityRequest = new SSOAuthzJsonRequest(manager, Request.Method.POST, route,
                        new UserActivityResponseListener(manager),
                        request.toString().getBytes(Charsets.UTF_8), JsonObject.class, app);
                activityRequest.headers.put("Accept", "*/*");
                app.getRequestQueue().add(activityRequest);
            }
        }
    }
}
