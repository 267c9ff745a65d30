/*
 * Handles the result of an SSO login request made for one tenant from the tenant management
 * screen. On success, onResponse turns the SSO payload into a session authn response and saves it.
 * If a tenant is present, it also updates the stored tenant record, copies cookies to the web
 * view, passes the response to SSOLoginManager and starts status polling. On error it shows a
 * Volley error dialog with retry and logout choices. onRequestFinished reports back through the
 * activity's onActivityResult, so a success is reported only if onResponse ran first.
 */
package com.ixravio.ion.security;

import android.app.Activity;

import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.IonAuthnCheckpointLogger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.request.CookieUtil;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.zenvovo.ZenvovoManager;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.SSOAuthnResponse;

import java.io.IOException;

/**
 * Volley listener handling the SSO login response for a selected tenant
 */
public class TenantLoginResponseListener extends CernResponseListenerImpl {

    public final TenantManagementActivity activity;
    public final ProvisionedTenant tenant;
    /**
     * Set only at the end of the successful branch of onResponse and read by onRequestFinished, so
     * it stays false after an error or an aborted flow.
     */
    public boolean loginSucceeded = false;

    public TenantLoginResponseListener(final TenantManagementActivity activity, final ProvisionedTenant tenant) {
        super();
        this.activity = activity;
        this.tenant = tenant;
    }

    @Override
    public void onErrorResponse(final VolleyError error) {
        IonAuthnCheckpointLogger.logSimpleEvent(activity, "USER_LOGIN_FAILED");

        CernVolley.logVolleyError("error after logging in", error);
        // Both dialog buttons use the same listener class and differ only in the integer argument:
        // 0 for the retry button, 1 for the logout button.
        final TenantRetryClickListener retryListener = new TenantRetryClickListener(activity, 0);
        final TenantRetryClickListener logoutListener = new TenantRetryClickListener(activity, 1);
        activity.dialogs.createVolleyErrorDialog(error, logoutListener, retryListener);
    }

    @Override
    public void onRequestFinished() {
        // Request code 201 makes the activity finish when the result is RESULT_OK. With
        // RESULT_CANCELED (0, not 97) onActivityResult only logs.
        this.activity.onActivityResult(201, loginSucceeded ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                activity.getIntent());
    }

    @Override
    public void onResponse(final Object response) {
        final CernResponse result = (CernResponse) response;
        IonAuthnCheckpointLogger.logSimpleEvent(activity, "LOGIN_COMPLETE");
        // Unchecked casts: a payload that is not a CernResponse carrying an SSOAuthnResponse
        // throws ClassCastException here.
        final SSOAuthnResponse authnData = (SSOAuthnResponse) result.data;

        final AuthnResponse resolvedAuthnResponse = authnData.toAuthnResponse();
        // The session id comes from the request helper, not from the SSO payload.
        resolvedAuthnResponse.setIonServerSessionId(IonSecurityRequestHelper.getSessionId());
        resolvedAuthnResponse.setIsSSOSession(true);

        // Saved before the tenant check, so the response stays stored even when the flow is then
        // rejected as invalid.
        IonAuthnSessionUtils.saveAuthnResponse(activity, resolvedAuthnResponse);

        // Both the session's tenant and the tenant given to this listener are required; otherwise
        // none of the login completion below runs.
        if (IonAuthnSessionUtils.getProvisionedTenant() != null && this.tenant != null) {
            IonActivity.allowInsecureWindowCapability = resolvedAuthnResponse.getCapabilities().isScreenCaptureEnabled();

            // Update the provisioning record
            try {
                ProvisionedTenantStore.updateTenant(tenant.tenantId, tenant.idsp, tenant.isSharedTenant(), resolvedAuthnResponse,
                        activity);
            } catch (final IOException e) {
                // A failed tenant update is only logged, and the login still completes.
                Logger.w("TenantManagementActivity", "During provisioning update: " + e.getMessage());
            }

            CookieUtil.copyCookiesToWebview(activity);

            SSOLoginManager.handleAuthnResponse(resolvedAuthnResponse);
            IonAuthnCheckpointLogger.logSimpleEvent(activity, "USER_LOGIN_SUCCESSFUL");

            loginSucceeded = true;

            SSOAuthnStateTracker.setStatusPolling(true);

            // Runs after loginSucceeded is already true.
            if (ZenvovoManager.isZenvovoEnabled()) {
                ZenvovoManager.logoutIfUnauthorized(activity, resolvedAuthnResponse.getUser());
            }
        } else {
            // Tenant in IonAuthnSessionUtils was null or tenant was null with authnResponse present.
            // Log error, no further action.
            IonAuthnCheckpointLogger.logSimpleEvent(activity, "INVALID_AUTHN_FLOW");

            Logger.d2("TenantManagementActivity", String.format("tenant is null with authnResponse %s \nAborting login to prevent downstream errors",
                    resolvedAuthnResponse.toString()));
        }
    }
}
