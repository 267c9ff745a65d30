/*
 * Runs after the login chain completes and creates an SSO session from the "code" entry of the
 * stored bundle, with a TenantLoginResponseListener for the tenant receiving the response. When
 * createSession returns false, the activity's intent is cleared and the activity is recreated.
 */
package com.ixravio.ion.security;

import android.os.Bundle;

import com.ixravio.ion.provisioning.ProvisionedTenant;

import java.util.Objects;

public final class TenantSsoRunnable implements Runnable {
    public TenantSsoRunnable(TenantManagementActivity activity, Bundle bundle, ProvisionedTenant tenant) {
        this.activity = activity;
        this.bundle = bundle;
        this.tenant = tenant;
    }

    public final TenantManagementActivity activity;

    public final Bundle bundle;
    public final ProvisionedTenant tenant;

    @Override
    public void run() {
        Objects.requireNonNull(activity);

        // Bundle.getString gives null when the key is absent, and that null is passed to
        // createSession unchanged.
        String code = bundle.getString("code");
        if (!SSOLoginManager.createSession(activity, new TenantLoginResponseListener(activity, tenant), code)) {
            activity.setIntent(null);
            activity.recreate();
        }
    }
}
