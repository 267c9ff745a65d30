/*
 * Starts a single logout against the SSO authorization server and reacts to its answer. logout
 * sets the static logoutPending flag first. If the saved AuthnResponse has both an authz URI and a
 * session id, it posts {"session_id": ...} to /session-api/v2/slo on that host through the
 * application's request queue. Otherwise it falls back to SSOLoginManager.forceLogout with the
 * provisioned tenant's region URL, and does nothing more if no tenant is provisioned.
 * LogoutResponseListener then either opens SSOLogoutActivity for a browser follow-up or removes
 * the tenant and finishes the local logout, as the flags passed to logout ask.
 */
package com.ixravio.ion.security.authentication;

import android.content.Intent;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.SSOLoginManager;
import com.ixravio.ion.security.SSOLogoutActivity;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.google.common.base.Charsets;
import com.google.gson.JsonObject;

import java.lang.ref.WeakReference;

public class SSOAuthzManager {
    /**
     * Lazily created shared instance filled by Factory.getInstance; being public and non-final, it
     * can also be assigned directly.
     */
    public static SSOAuthzManager instance;
    /**
     * Set at the very start of logout, before either path runs, so it is already true while the
     * request is in flight or the forced logout runs.
     */
    public static boolean logoutPending = false;

    public void logout(IonActivity activity, boolean clearTenant, boolean exitOnFinish) {
        logoutPending = true;
        AuthnResponse authnResponse = IonAuthnSessionUtils.getAuthnResponse();
        if (authnResponse != null && authnResponse.getAuthzURI() != null && authnResponse.getSessionId() != null) {
            String authzURI = authnResponse.getAuthzURI();
            String sessionId = authnResponse.getSessionId();
            // encodedPath replaces the whole path of the authz URI and keeps its scheme, host and
            // query; a URI with path /x/y keeps its host and gets the path /session-api/v2/slo.
            String logoutURL = Uri.parse(authzURI).buildUpon().encodedPath("/session-api/v2/slo").build().toString();
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("session_id", sessionId);

            final IonApplication application = IonApplication.getInstance();
            // The body is the JSON object as UTF-8 bytes, and the application context is passed
            // instead of the activity. The listener receives the activity and both flags so it can
            // act when the reply arrives.
            CernRequest request = new SSOAuthzJsonRequest(this, Request.Method.POST, logoutURL, new LogoutResponseListener(activity, clearTenant, exitOnFinish), jsonObject.toString().getBytes(Charsets.UTF_8), JsonObject.class, application);
            request.headers.put("Accept", "*/*");
            application.getRequestQueue().add(request);
        } else {
            // Fallback when there is no session to name in a request; without a provisioned tenant
            // nothing else happens, although logoutPending stays true.
            ProvisionedTenant activeTenant = IonAuthnSessionUtils.getProvisionedTenant();
            if (activeTenant != null) {
                final String regionUrl = IonSecurityRequestHelper.getRegionUrl(activeTenant.prod, activeTenant.regionId);
                SSOLoginManager.forceLogout(activity, regionUrl);
            }
        }
    }

    public static final class Factory {

        /**
         * Creates the instance on the first call and returns that same object on later calls.
         */
        public static SSOAuthzManager getInstance() {
            if (null == instance) {
                instance = new SSOAuthzManager();
            }
            return instance;
        }

    }

    public static class LogoutResponseListener extends CernResponseListenerImpl<CernResponse<JsonObject>> {

        /**
         * Held weakly so a pending request does not keep a finished activity alive; get() may
         * return null by the time the reply arrives.
         */
        public final WeakReference<IonActivity> activityReference;
        public final boolean clearTenant;
        public final boolean exitOnFinish;

        public LogoutResponseListener(IonActivity activity, boolean clearTenant, boolean exitOnFinish) {
            this.activityReference = new WeakReference<>(activity);
            this.clearTenant = clearTenant;
            this.exitOnFinish = exitOnFinish;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Logger.w("SSOAuthzManager", "onErrorResponse() of SSOAuthzManager:logout");
            // Any network or server error ends in a full local logout whatever the flags were, and
            // a null activity is passed on as it is.
            final IonActivity activity = activityReference.get();

            AuthenticationManager authnManager = AuthenticationManager.Factory.create();
            authnManager.logout(activity);
        }

        @Override
        public void onResponse(CernResponse<JsonObject> response) {
            Logger.d2("SSOAuthzManager", "onResponse() of SSOAuthzManager:logout");
            final IonActivity activity = activityReference.get();
            final JsonObject json = response.data;
            // Expects the reply to carry data with a string result; any value other than
            // browser_required is taken as a completed logout.
            String result = json.get("result").getAsString();
            if ("browser_required".equals(result)) {
                String followupUrl = json.get("logout_url").getAsString();
                //goToSSOLogoutScreen
                if (null != followupUrl && null != activity) {
                    Intent intent = new Intent(activity, SSOLogoutActivity.class);
                    // SINGLE_TOP reuses an SSOLogoutActivity already on top of the task instead of
                    // stacking a second one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra(SSOLogoutActivity.FOLLOWUP_URL_EXTRA, followupUrl);
                    intent.putExtra(SSOLogoutActivity.LOGOUT_CLIENT_EXTRA, true);
                    activity.startActivityForResult(intent, 0);
                }
            } else {
                // clearTenant and exitOnFinish act independently, so with both false a successful
                // reply changes nothing locally. The tenant is read before logout, so the active
                // one is the one removed.
                if (clearTenant) {
                    ProvisionedTenant tenantToRemove = IonAuthnSessionUtils.getProvisionedTenant();
                    ProvisionedTenantStore.removeTenant(tenantToRemove);
                }

                if (exitOnFinish) {
                    AuthenticationManager authenticationManager = AuthenticationManager.Factory.create();
                    authenticationManager.logout(activity);
                }
            }
        }
    }
}
