/*
 * Builds and sends the server requests behind SSO login and turns their answers into
 * authentication state. startLoginRequest assembles the tenant's login or reauth URL from saved
 * tenant and user data and hands it to a version check. createSession posts an authorization code
 * to the session endpoint, and the static lastAuthCode keeps the same code from being sent twice
 * in a row. handleAuthnResponse maps the status in a saved response onto AuthnState, and
 * forceLogout hands logout to SSOForceLogoutActivity. LoginJsonRequest is the POST request used
 * for the code exchange.
 */
package com.ixravio.ion.security;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.IonAuthnCheckpointLogger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.request.security.IonJsonRequest;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.authentication.biometrics.BiometricUtils;
import com.ixravio.ion.security.zenvovo.ZenvovoManager;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.SSOAuthnResponse;
import com.ixravio.ion.session.SessionCheckHandler;
import com.ixravio.ion.session.User;
import com.ixravio.ion.util.CertUtil;
import com.ixravio.ion.util.NullCheckUtils;
import com.ixravio.ion.util.RequestHelper;
import com.google.common.base.Charsets;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Objects;

public final class SSOLoginManager {
    public static boolean initialized;
    /**
     * Holds the last code passed to createSession, or an empty string after a null code; it is
     * static, so it keeps its value for the life of the process.
     */
    public static String lastAuthCode = "";

    public static boolean createSession(final IonActivity activity, final CernResponseListener<CernResponse<SSOAuthnResponse>> listener, final String authCode) {
        boolean result = false;
        // Codes are compared ignoring case, so "abc" arriving after "ABC" counts as a duplicate
        // and is not sent.
        if(!lastAuthCode.equalsIgnoreCase(authCode)) {
            final ProvisionedTenant tenant = IonAuthnSessionUtils.getProvisionedTenantFromWorkflow();
            // Without a tenant, a region id or a code, nothing is sent, yet the method still
            // returns true and records the code.
            if (tenant != null && !TextUtils.isEmpty(tenant.regionId) && !TextUtils.isEmpty(authCode)) {

                final JsonObject jsonObject = new JsonObject();

                jsonObject.addProperty("tenant_id", tenant.tenantId);

                if(!TextUtils.isEmpty(authCode)) {
                    jsonObject.addProperty("code", authCode);
                }

                //indicate whether a provisioning workflow is ongoing
                jsonObject.addProperty("provisioning", IonAuthnSessionUtils.getProvisioningWorkflowStatus() == null ? "false" : "true");

                // Both flags are sent as the strings "true" or "false", not as JSON booleans.
                jsonObject.addProperty("shared", String.valueOf(tenant.isSharedTenant()));

                // encodedPath replaces any path on the region URL, so the request always goes to
                // the region's host at api/v2/authn/session/create.
                final String endpointUri = Uri.parse(IonSecurityRequestHelper.getRegionUrl(tenant.prod, tenant.regionId)).buildUpon()
                        .encodedPath("api/v2/authn/session/create")
                        .build().toString();
                // The body is the UTF-8 bytes of a JSON object with the keys tenant_id, code,
                // provisioning and shared.
                final LoginJsonRequest request = new LoginJsonRequest(endpointUri, listener, jsonObject.toString().getBytes(Charsets.UTF_8), activity);

                // disable any caching mechanisms because the code is a one-time-use item
                request.setShouldCache(false);
                activity.addRequest(request);
            }
            result = true;
        } else {
            // An attempt to reuse an exchanged token is occurring.  Simply log the duplicate.
            Logger.w("SSOLoginManager", "A duplicate one-time-use token was sent.  Restarting the badge screen with existing intent is the best recovery.");
            IonAuthnCheckpointLogger.logSimpleEvent(activity, "LOGIN_MANAGER_DUPLICATE_AUTHORIZATION_GRANT");
        }
        // The code is recorded after both branches, so a null code resets lastAuthCode to empty.
        lastAuthCode = authCode != null ? authCode : "";
        return result;
    }

    /**
     * Updates the authentication state from the status of the given response.
     */
    public static void handleAuthnResponse(final AuthnResponse response) {
        final IonAuthnApplication authnApp = (IonAuthnApplication) IonApplication.instance;
        // The state is set to AUTH_PENDING first and stays there when the response has no status,
        // or has a status that the switch does not handle.
        authnApp.setAuthnState(AuthnState.AUTH_PENDING);
        // Determine status
        if(response.getStatus() != null) {
            SSOAuthnStateTracker.statusReceived = true;
            // The battery-optimization checkpoint is logged for every response that carries a
            // status, whichever status it is.
            final PowerManager powerManager = (PowerManager)authnApp.getSystemService(Context.POWER_SERVICE);
            final boolean isIgnoringOptimization = powerManager.isIgnoringBatteryOptimizations(authnApp.getPackageName());
            final String checkpointName;

            if(isIgnoringOptimization) {
                Logger.i("SSOLoginManager", "Application is allowlisted to bypass battery optimizations");
                checkpointName = "BATTERY_OPTIMIZATION_ALLOWLISTED";
            } else {
                Logger.w("SSOLoginManager", "Application is not allowlisted to bypass battery optimizations; certain cross-application functionality may be impacted");
                checkpointName = "BATTERY_OPTIMIZATION_ENFORCED";
            }

            IonAuthnCheckpointLogger.logSimpleEvent(authnApp, checkpointName);

            // The status is lower-cased before the enum lookup, so "UNLOCKED" maps to unlocked; a
            // string with no matching constant makes valueOf throw IllegalArgumentException.
            switch (SessionCheckHandler.Status.valueOf(response.getStatus().toLowerCase(Locale.ROOT))) {
                case unlocked: {
                    IonAuthnHelper.setLoggedIn(true);
                    BiometricUtils.triggerShowPinLoginOnResume = false;
                    break;
                }
                case locked: {
                    authnApp.setAuthnState(AuthnState.PIN_REQUIRED);
                    break;
                }
                case logged_off: {
                    authnApp.setAuthnState(AuthnState.LOGIN_REQUIRED);
                    break;
                }
            }
        }
    }

    /**
     * Forces logout by starting SSOForceLogoutActivity with the given base URL.
     */
    public static void forceLogout(final IonActivity activity, final String baseUrl) {
        IonAuthnCheckpointLogger.logSimpleEvent(activity, "LOGOUT_FORCED");
        Logger.d2("SSOLoginManager", "forceLogout");
        final Intent intent = new Intent(activity, SSOForceLogoutActivity.class);
        // CLEAR_TOP combined with SINGLE_TOP reuses a running SSOForceLogoutActivity, delivering
        // this intent to it and closing the activities above it, instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("baseUrl", baseUrl);
        intent.setAction("FORCE_LOGOUT_START_ACTION");
        // Request code 99 routes the outcome back to the calling activity's onActivityResult.
        activity.startActivityForResult(intent, 99);
    }

    /**
     * Launches the login page for the provisioned tenant after a version check.
     */
    public static void startLoginRequest(final IonActivity activity, final boolean isReauthFlow) {
        // The Zenvovo client is reconnected only when the feature is on, the client is not
        // connected and the static connected flag is set.
        if(ZenvovoManager.isZenvovoEnabled() && !ZenvovoManager.instance.isClientConnected()) {
            final ZenvovoManager manager = ZenvovoManager.instance;
            final IonAuthnApplication authApp = (IonAuthnApplication) IonApplication.instance;
            if(ZenvovoManager.connected) {
                manager.connectClient(authApp);
            }
        }

        final ProvisionedTenant tenant = IonAuthnSessionUtils.getProvisionedTenantFromWorkflow();
        // Without a provisioned tenant that has a tenant id, nothing happens, not even the
        // progress dialog.
        if(tenant != null && !TextUtils.isEmpty(tenant.tenantId)) {
            // For example, tenant id t1 gives the path api/v2/authn/login/t1, or
            // api/v2/authn/reauth/t1 in the reauth flow.
            final String endpointUri = Uri.parse(IonSecurityRequestHelper.getRegionUrl(tenant.prod, tenant.regionId)).buildUpon()
                    .encodedPath(String.format(isReauthFlow ? "api/v2/authn/reauth/%s" : "api/v2/authn/login/%s", tenant.tenantId))
                    .build().toString();

            //purposely store as Uri parts and build so as to ensure proper encoding
            final Uri.Builder uriBuilder = Uri.parse(endpointUri).buildUpon();
            ProvisionedTenant pt = IonAuthnSessionUtils.getProvisionedTenantFromWorkflow();
            String username = null;
            String globalId = null;
            final boolean hasReprovisioningWorkflow = IonAuthnSessionUtils.hasProvisioningWorkflow();
            // During provisioning no user identity is sent; outside it, the saved tenant user is
            // preferred over the current session user.
            if (hasReprovisioningWorkflow) {
                uriBuilder.appendQueryParameter("provisioning", "true");
            } else {
                //outside of provisioning, pass along the known user
                uriBuilder.appendQueryParameter("provisioning", "false");
                final User user = IonAuthnSessionUtils.getCurrentUser();

                if(pt != null && pt.user != null) {
                    Logger.d2("SSOLoginManager", "appendQueryParams using IonAuthnSessionUtils.getTenant().user");

                    final ProvisionedTenant.ProvisionedTenantUser tenantUser = pt.user;
                    username = tenantUser.username;
                    globalId = null;

                    // globalId falls back to the session user's OpenID only when the tenant user
                    // has none; with no tenant user at all, only the username is sent.
                    if (null != tenantUser.globalId) {
                        globalId = tenantUser.globalId;
                    }
                    else if (null != user) {
                        globalId = user.getOpenId();
                    }
                } else if(user != null) {
                    Logger.d2("SSOLoginManager", "appendQueryParams using IonAuthnSessionUtils.getUser");
                    username = user.getUsername();
                }
            }
            // Null or empty values are left out rather than sent as empty parameters.
            if(!NullCheckUtils.isNullOrEmpty(username)) {
                uriBuilder.appendQueryParameter("username", username);
            }

            if(!NullCheckUtils.isNullOrEmpty(globalId)) {
                uriBuilder.appendQueryParameter("globalId", globalId);
            }
            // appendQueryParameter encodes each value, so a username containing spaces or an
            // ampersand stays intact in the URL.
            uriBuilder.appendQueryParameter("os", "android").appendQueryParameter("appId", activity.getPackageName());

            if(pt != null) {
                // deviceId is the certificate serial number for the tenant's prod flag and region
                // id.
                uriBuilder.appendQueryParameter("deviceId", CertUtil.getCertificateSerialNumber(pt.prod, pt.regionId));

                final String idsp = pt.idsp;
                if(idsp != null) {
                    uriBuilder.appendQueryParameter("idsp", idsp);
                }
            }

            // The session id is only sent for re-auth flows
            if(isReauthFlow){
                // assize carries the saved session id and is left out when no response has been
                // saved.
                final AuthnResponse response = IonAuthnSessionUtils.getAuthnResponse();
                if(response != null){
                    uriBuilder.appendQueryParameter("assize", response.getSessionId());
                }
            }

            final String newUrl = uriBuilder.build().toString();

            Logger.d2("SSOLoginManager", String.format("appendQueryParams [ before : %s || after : %s ]", endpointUri, newUrl));

            activity.dialogs.getProgressDialog();

            //grab the saved user
            final User savedUser = IonAuthnSessionUtils.getCurrentUser();
            if (null == savedUser) {
                Logger.d2("SSOLoginManager", "onResume clearing potential cookies by previous login attempt");
                //don't let the user become contaminated by previous session cookie
                CernVolley.clearSessionCookie(activity);
            }

            // The finished URL is not opened here; it is handed to the version-check callback.
            final AuthRetryClickListener versionCallback = new AuthRetryClickListener(activity, newUrl, 0);
            VersionChecker.checkVersion(activity, versionCallback);
        }
    }

    /**
     * POST request for the code exchange, whose reply is parsed into an SSOAuthnResponse.
     */
    public static class LoginJsonRequest extends IonJsonRequest<SSOAuthnResponse> {

        public LoginJsonRequest(final String uri, final CernResponseListener<CernResponse<SSOAuthnResponse>> listener, final byte[] jsonBytes, final IonActivity activity) {
            // requireNonNull fails fast with a NullPointerException when no activity is given.
            super("Retrieve authentication info", Request.Method.POST, uri, listener, jsonBytes, SSOAuthnResponse.class, Objects.requireNonNull(activity));
        }

        @Override
        public void deliverError(final VolleyError error) {
            // Errors with no network response, and server errors, go straight to the error
            // listener when one is set, bypassing the inherited deliverError; any other error, or
            // a missing listener, takes the inherited path.
            if (RequestHelper.hasNoNetworkResponse(error) || RequestHelper.isServerError(error)) {
                if (errorListener != null) {
                    errorListener.onErrorResponse(error);
                    return;
                }
            }
            super.deliverError(error);
        }

        /**
         *
         * @return "application/json; charset=utf-8"
         */
        @Override
        public String getBodyContentType() {
            return "application/json; charset=utf-8";
        }
    }
}
