/*
 * Handles a tap on a tenant in the tenant list. It logs a checkpoint event, makes that tenant the
 * current one, clears stored authentication state and the session cookie, and then starts a new
 * sign-in from the adapter's activity. The clearing steps all come before the sign-in call.
 */
package com.ixravio.ion.security;

import android.view.View;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.IonAuthnCheckpointLogger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.session.IonAuthnSessionUtils;

public final class TenantItemClickListener implements View.OnClickListener {
    public TenantItemClickListener(TenantManagementActivity.TenantListAdapter tenantListAdapter, ProvisionedTenant tenant) {
        this.adapter = tenantListAdapter;
        this.tenant = tenant;
    }

    public final TenantManagementActivity.TenantListAdapter adapter;
    public final ProvisionedTenant tenant;

    @Override
    public void onClick(View v) {
        IonAuthnCheckpointLogger.logSimpleEvent(adapter.activity, "BADGE_SELECTED");

        Logger.d("TenantManagementActivity", "tenantList.onItemClickListener: User Selected the tenant: " + tenant);

        IonAuthnSessionUtils.setProvisionedTenant(tenant);

        // The stored authentication response is wiped only for a non-SSO session. The session
        // cookie is cleared in both cases.
        if (!IonAuthnApplication.isSsoSession()) {
            // Clear any stored authentication response.
            IonAuthnSessionUtils.saveAuthnResponse(adapter.activity, null);
        }

        ((IonAuthnApplication)IonApplication.instance).clearSessionCookie();

        // A manager from the factory starts the sign-in. Null and false are passed as its second
        // and third arguments.
        AuthenticationManager manager = AuthenticationManager.Factory.create();
        manager.signIn(adapter.activity, null, false);
    }
}
