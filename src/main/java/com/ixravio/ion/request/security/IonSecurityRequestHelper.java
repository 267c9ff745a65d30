package com.ixravio.ion.request.security;

import android.util.Log;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.User;
import com.ixravio.ion.util.CertUtil;

import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

/**
 * Region URLs, session id and security headers of the requests to the ION servers.
 */
public final class IonSecurityRequestHelper {
    private static final String TAG = "IonSecurityRequestHelper";

    /**
     * @return the URL of the region in the given environment, or null if the build settings don't name it
     */
    public static String getRegionUrl(boolean prod, String regionId) {
        return IonApplication.instance.settings.getEnvironments().getRegionUrl(prod, regionId);
    }

    /**
     * @return the URL of the region of the session's tenant, or null if there is no tenant
     */
    public static String getRegionUrl() {
        ProvisionedTenant tenant = IonAuthnSessionUtils.getProvisionedTenantFromWorkflow();
        // Needs both a tenant and its region id; if either is missing the result is null.
        return tenant != null && tenant.regionId != null ? getRegionUrl(tenant.prod, tenant.regionId) : null;
    }

    /**
     * @return the value of the ION server session cookie for the session's region, or null
     */
    public static String getSessionId() {
        String regionUrl = getRegionUrl();
        // With no region or no cookie manager yet there is no session id.
        if (regionUrl == null || CernVolley.cookieManager == null) {
            return null;
        }
        try {
            // Looks up cookies by the region URL, so a session cookie stored under another URI is
            // not found.
            for (HttpCookie cookie : CernVolley.cookieManager.getCookieStore().get(new URI(regionUrl))) {
                // The first cookie with this name wins.
                if ("_ion_server_session".equals(cookie.getName())) {
                    return cookie.getValue();
                }
            }
        } catch (URISyntaxException e) {
            // A malformed region URL is logged and treated as no session.
            Logger.log(Log.ERROR, TAG, "getSessionId invalid base URL", e);
        }
        return null;
    }

    /**
     * @return the device, tenant and user headers, each present only when known
     */
    public static Map<String, String> getSecurityHeaders() {
        // A new map on each call, so callers may change it.
        HashMap<String, String> headers = new HashMap<>();
        ProvisionedTenant tenant = IonAuthnSessionUtils.getProvisionedTenantFromWorkflow();
        if (tenant != null) {
            // The certificate serial number serves as the device id header.
            String deviceId = CertUtil.getCertificateSerialNumber(tenant.prod, tenant.regionId);
            if (deviceId != null) {
                headers.put("IXRAVIO-DEVICE-ID", deviceId);
            }
            if (tenant.tenantId != null) {
                headers.put("Ixravio-Tenant-Key", tenant.tenantId);
            }
        }
        User user = IonAuthnSessionUtils.getCurrentUser();
        if (user != null && user.getUsername() != null) {
            headers.put("Ixravio-User-Name", user.getUsername());
        }
        return headers;
    }

    /**
     * @return the request timeout of the build settings (in seconds there) in milliseconds, or null
     */
    static Integer getTimeoutMs() {
        Integer seconds = IonApplication.instance.settings.getIntegerValue("requestTimeout");
        // Converts seconds to milliseconds, e.g. 30 gives 30000; a missing setting gives null, not
        // a default.
        return seconds != null ? seconds * 1000 : null;
    }
}
