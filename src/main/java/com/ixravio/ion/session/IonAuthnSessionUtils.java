/*
 * Static helpers that keep the authentication session both in SessionStore memory and as encrypted
 * JSON in stored session info. saveAuthnResponse writes to memory, aligns user ids, stamps the
 * tenant, serializes, encrypts and stores; loadAuthnResponse reverses the persisted half.
 * restoreSession loads the stored response, finds its provisioned tenant, sets timeouts on first
 * restore and puts the response back in memory. Tenant id and idsp lookups prefer the in-progress
 * provisioning workflow's credential over the stored tenant.
 */
package com.ixravio.ion.session;

import android.content.Context;
import android.util.Log;

import com.ixravio.ion.apiclient.provisioning.TenantCredential;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.provisioning.ProvisioningWorkflowStatus;
import com.ixravio.ion.request.CookieUtil;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.TimeoutTracker;
import com.ixravio.ion.util.EncryptionException;
import com.google.common.base.Charsets;
import com.google.gson.Gson;

import java.util.Map;

public final class IonAuthnSessionUtils {
    public static final String TAG = IonAuthnSessionUtils.class.getSimpleName();

    /**
     * Keys are prefixed with this class's name so they do not collide with other SessionStore
     * entries.
     */
    public static final String PROVISION_WORKFLOW_KEY = IonAuthnSessionUtils.class.getName() + ".PROVISION_WORKFLOW_KEY";
    public static final String TENANT_KEY = IonAuthnSessionUtils.class.getName() + ".TENANT_KEY";

    /**
     * One shared Gson instance serializes and parses every persisted AuthnResponse.
     */
    public static final Gson gson = new Gson();
    public static String cachedTenantId;
    public static String sessionId;

    /**
     * Loads the persisted AuthnResponse.
     *
     * @param context
     * @return the persisted AuthnResponse, null if not set.
     */
    public static AuthnResponse loadAuthnResponse(final Context context) {
        AuthnResponse response = null;
        byte[] decrypted = null;
        try {
            // No stored session returns null without attempting decryption.
            byte[] sessionInfo = IonSessionUtils.getStoredSessionInfo(context);
            if (sessionInfo == null) {
                return null;
            }
            // A decryption failure is logged, leaving decrypted null, so the method returns null
            // as if nothing were stored.
            decrypted = IonApplication.instance.getEncryption().decrypt(sessionInfo);
        } catch (EncryptionException encryptionException) {
            Logger.log(Log.ERROR, TAG, "Error reading authnResponse", encryptionException);
        }

        if (decrypted != null) {
            // The decrypted bytes are decoded as UTF-8 before parsing.
            response = gson.fromJson(new String(decrypted, Charsets.UTF_8), AuthnResponse.class);
        }

        return response;
    }

    /**
     * @return the AuthnResponse from the {@link SessionStore}
     */
    public static AuthnResponse getAuthnResponse() {
        return (AuthnResponse) SessionStore.instance.get(AuthnResponse.AUTHN_RESPONSE_KEY);
    }

    public static String getIdsp() {
        ProvisioningWorkflowStatus workflowStatus = (ProvisioningWorkflowStatus) SessionStore.instance.get(PROVISION_WORKFLOW_KEY);
        // The workflow's credential wins only when its idsp is non-null; otherwise the stored
        // tenant's idsp is used, and null if there is no tenant.
        if (workflowStatus != null && workflowStatus.tenantCredential != null && workflowStatus.tenantCredential.idsp != null) {
            return workflowStatus.tenantCredential.idsp;
        }
        ProvisionedTenant provisionedTenant = getProvisionedTenant();
        return (provisionedTenant == null) ? null : provisionedTenant.idsp;
    }

    /**
     * @return the ProvisionWorkflowResponse from the {@link SessionStore}
     */
    public static ProvisioningWorkflowStatus getProvisioningWorkflowStatus() {
        return (ProvisioningWorkflowStatus) SessionStore.instance.get(PROVISION_WORKFLOW_KEY);
    }

    /**
     * @return the ProvisionedTenant from the {@link SessionStore}
     */
    public static ProvisionedTenant getProvisionedTenant() {
        return (ProvisionedTenant) SessionStore.instance.get(TENANT_KEY);
    }

    public static String getTenantId() {
        ProvisioningWorkflowStatus workflowStatus = (ProvisioningWorkflowStatus) SessionStore.instance.get(PROVISION_WORKFLOW_KEY);
        if (workflowStatus != null && workflowStatus.tenantCredential != null && workflowStatus.tenantCredential.tenantId != null) {
            return workflowStatus.tenantCredential.tenantId;
        }
        ProvisionedTenant provisionedTenant = getProvisionedTenant();
        // With no tenant at all this returns an empty string rather than null. saveAuthnResponse
        // stores that value as the response's tenant.
        return (provisionedTenant == null) ? "" : provisionedTenant.tenantId;
    }

    /**
     * @return a ProvisionedTenant built from the workflow's tenant credential, or the stored
     * ProvisionedTenant from the {@link SessionStore} if there is none
     */
    public static ProvisionedTenant getProvisionedTenantFromWorkflow() {
        ProvisionedTenant provisionedTenant;
        ProvisioningWorkflowStatus workflowStatus = (ProvisioningWorkflowStatus) SessionStore.instance.get(PROVISION_WORKFLOW_KEY);
        // A new tenant is built from five credential fields: region, prod, tenant id, display name
        // and idsp. Changing it does not affect the stored tenant.
        if (workflowStatus != null && workflowStatus.tenantCredential != null) {
            provisionedTenant = new ProvisionedTenant();
            TenantCredential tenantCredential = workflowStatus.tenantCredential;
            provisionedTenant.regionId = tenantCredential.regionId;
            provisionedTenant.prod = tenantCredential.prod;
            provisionedTenant.tenantId = tenantCredential.tenantId;
            provisionedTenant.tenantDisplay = tenantCredential.tenantDisplay;
            provisionedTenant.idsp = tenantCredential.idsp;
        } else {
            provisionedTenant = getProvisionedTenant();
        }

        return provisionedTenant;
    }

    public static User getCurrentUser() {
        final AuthnResponse authnResponse = getAuthnResponse();
        return (authnResponse != null) ? authnResponse.getUser() : null;
    }

    public static Boolean getFeatureFlag(final String name) {
        final AuthnResponse authnResponse = getAuthnResponse();
        final Map<String, Boolean> features = (authnResponse != null) ? authnResponse.getFeatures() : null;
        // A missing response, feature map or flag all give false, so the result is never null.
        if (features == null) {
            return false;
        }
        final Boolean flag = features.get(name);
        return flag == null ? false : flag;
    }

    /**
     * @return whether a ProvisionWorkflowStatus is in the {@link SessionStore}
     */
    public static Boolean hasProvisioningWorkflow() {
        return getProvisioningWorkflowStatus() != null;
    }

    public static void setMaxAttemptsExceeded(final Context context, final boolean hasExceeded) {
        final AuthnResponse authnResponse = getAuthnResponse();
        final User currentUser = authnResponse != null ? authnResponse.getUser() : null;
        if (currentUser != null) {
            // Changes the user inside the in-memory response, then persists the whole response so
            // the flag survives a restart.
            currentUser.setHasExceededMaxAttempts(hasExceeded);

            saveAuthnResponse(context, authnResponse);
        }
    }

    public static void setHasPin(final Context context, final boolean hasPin) {
        final User currentUser = getCurrentUser();
        if (currentUser != null) {
            currentUser.setHasPin(hasPin);
            // Reads the same in-memory response that getCurrentUser used, so the updated user is
            // part of what gets saved.
            saveAuthnResponse(context, getAuthnResponse());
        }
    }
    /**
     * Get the session logged on user from the shared store (which persists), and use
     * it to restore the session. If not previously logged on user, nothing to do here.
     *
     * @param context
     * @return true if session was successfully restored, false otherwise.
     */
    public static boolean restoreSession(final Context context, boolean syncCookies) {
        // Reads only the persisted copy; the in-memory response is not consulted for loading.
        AuthnResponse response = loadAuthnResponse(context);

        if (response != null) {
            Capabilities capabilities = response.getCapabilities();
            if (null != capabilities) {
                // Set before the tenant lookup, so it takes effect even when the restore later
                // returns false.
                IonActivity.allowInsecureWindowCapability = capabilities.isScreenCaptureEnabled();
            }

            final String tenantId = response.getTenant();
            final User user = response.getUser();
            if (user != null && tenantId != null) {
                // Shared provisions are looked up without an openId; otherwise fall back to none
                ProvisionedTenant tenant = null;
                // Shared-provision users are looked up with a null openId. Others try their openId
                // first, then fall back to a lookup without it; if both fail the session is not
                // restored.
                final String openId = user.isSharedProvision() ? null : user.getOpenId();
                if ((tenant = ProvisionedTenantStore.findTenant(tenantId, user.getIdsp(), openId)) == null) {
                    if ((tenant = ProvisionedTenantStore.findTenant(tenantId, user.getIdsp(), null)) == null) {
                        return false;
                    }
                }

                setProvisionedTenant(tenant);

                final SessionStore sessionStore = SessionStore.instance;
                final String responseKey = AuthnResponse.AUTHN_RESPONSE_KEY;
                // Timeouts are updated only when no response is in memory yet, so a later restore
                // in the same process keeps the timeouts already in effect.
                if (sessionStore.get(responseKey) == null) {
                    // set timeouts
                    Capabilities cap = response.getCapabilities();
                    TimeoutTracker
                            .updateTimeouts(cap.getInactivityLockTimeoutMs(), cap.getPersonalInactivityLockTimeoutMs(), cap.getSharedInactivityLockTimeoutMs(), cap.getKioskInactivityLockTimeoutMs());
                }
                // Replaces any in-memory response with the loaded one.
                SessionStore.instance.values.put(responseKey, response);
                if (syncCookies) {
                    CookieUtil.copyCookiesToWebview(context);
                }

                return true;
            }
        }
        return false;
    }

    /**
     * Saves the authnResponse to the session.
     *
     * @param context
     * @param response
     */
    public static void saveAuthnResponse(Context context, AuthnResponse response) {
        Logger.debug(TAG, "setAuthnResponse response = " + response);
        // The in-memory copy is updated before persisting. A null response clears both the memory
        // entry and the stored session info.
        SessionStore.instance.values.put(AuthnResponse.AUTHN_RESPONSE_KEY, response);
        try {
            if (response == null) {
                Logger.debug(TAG, "clearing response");
                IonSessionUtils.updateStoredSessionInfo(context, null);
            } else {
                User user = response.getUser();
                if (user != null) {
                    // Keep openId and globalId in sync
                    if (user.getGlobalId() != null) {
                        user.setOpenId(user.getGlobalId());
                    } else if (user.getOpenId() != null) {
                        user.setGlobalId(user.getOpenId());
                    }
                }
                // Set the tenant from the current provisioning state
                response.setTenant(getTenantId());
                final String jsonString = gson.toJson(response);
                Logger.debug(TAG, "saving json");
                IonSessionUtils.updateStoredSessionInfo(context, IonApplication.instance.getEncryption().encrypt(jsonString.getBytes()));
            }
        } catch (EncryptionException encryptionException) {
            // Unlike loading, an encryption failure here is rethrown unchecked. The in-memory
            // response has already been replaced by then.
            throw new RuntimeException("Error persisting authnResponse", encryptionException);
        }
    }

    /**
     * Saves provisionWorkflowStatus to the session.
     *
     * @param provisionWorkflowStatus
     */
    public static void setProvisioningWorkflowStatus(ProvisioningWorkflowStatus provisionWorkflowStatus) {
        SessionStore.instance.values.put(PROVISION_WORKFLOW_KEY, provisionWorkflowStatus);
    }

    /**
     * Saves tenant to the session.
     *
     * @param tenant
     */
    public static void setProvisionedTenant(ProvisionedTenant tenant) {
        Logger.debug(TAG, "setTenant = " + tenant);
        SessionStore.instance.values.put(TENANT_KEY, tenant);
    }

    /**
     * @param authnResponse
     * @param unlockRestrictionMode
     * @param unlockDuration
     * @return AuthnResponse with properly applied unlock restrictions.
     */
    public static AuthnResponse applyUnlockRestriction(final AuthnResponse authnResponse,
            final String unlockRestrictionMode, final int unlockDuration) {
        if (authnResponse != null && unlockRestrictionMode != null) {
            // An unrecognized mode string leaves the response's existing mode unchanged.
            authnResponse.setUnlockRestrictionMode(unlockRestrictionMode);

            //A duration limited mode with a duration under 30 disables unlocking
            if (authnResponse.getUnlockRestrictionMode() == AuthnResponse.UnlockType.durationLimited && unlockDuration < 30) {
                authnResponse.setUnlockRestrictionMode(AuthnResponse.UnlockType.disabled);
            }
        }

        return authnResponse;
    }

    /**
     * @return whether unlocking the session is allowed.
     */
    public static boolean isUnlockAllowed() {
        final AuthnResponse authnResponse = getAuthnResponse();
        boolean isAllowed = true;
        if (authnResponse != null && authnResponse.getUnlockRestrictionMode() != null) {
            // Only disabled blocks unlocking; enabled, durationLimited, a null mode or no response
            // all allow it.
            switch (authnResponse.getUnlockRestrictionMode()) {
                case disabled:
                    isAllowed = false;
                    break;
                default:
                    break;
            }
        }
        return isAllowed;
    }
}
