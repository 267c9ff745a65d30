/*
 * Dialog button listener that does one of three actions, chosen by the constructor that built it:
 * start a deprovisioning login for a tenant, retry the app version check, or run a session check
 * again. Each constructor stores a mode number and two untyped references. onClick switches on the
 * mode and casts those references back to the types that constructor took. The dialog and button
 * index passed to onClick are not used.
 */
package com.ixravio.ion.security;

import android.content.DialogInterface;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.security.authentication.IonAuthenticationManager;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.util.PreferenceHelper;

import java.util.Objects;

public final class MultiActionClickListener implements DialogInterface.OnClickListener {
    public final Object target;
    public final Object payload;

    /**
     * Set only by the constructors: 0 for tenant deprovisioning, 1 for the version-check retry, 2
     * for the session check.
     */
    public final int mode;

    public MultiActionClickListener(TenantManagementActivity.TenantListAdapter tenantListAdapter, ProvisionedTenant tenant) {
        this.mode = 0;
        this.target = tenantListAdapter;
        this.payload = tenant;
    }

    public MultiActionClickListener(IonActivity ionActivity, DialogInterface.OnClickListener listener) {
        this.mode = 1;
        this.target = ionActivity;
        this.payload = listener;
    }

    public MultiActionClickListener(IonAuthenticationManager.SessionCheckJsonRequest sessionCheckJsonRequest, IonActivity ionActivity) {
        this.mode = 2;
        this.target = sessionCheckJsonRequest;
        this.payload = ionActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The casts in each branch hold because each mode value is set by exactly one constructor,
        // together with target and payload of matching types.
        switch (this.mode) {
            case 0:
                TenantManagementActivity.TenantListAdapter tenantListAdapter = (TenantManagementActivity.TenantListAdapter) this.target;
                ProvisionedTenant tenant = (ProvisionedTenant) this.payload;
                Objects.requireNonNull(tenantListAdapter);
                // Makes the chosen tenant the session's provisioned tenant before the
                // deprovisioning login is started from the adapter's activity.
                IonAuthnSessionUtils.setProvisionedTenant(tenant);
                IonAuthnApplication application = (IonAuthnApplication) IonApplication.instance;
                AuthenticationManager manager = application.getAuthenticationManager();
                manager.startDeprovisioningLogin(tenantListAdapter.activity);
                break;
            case 1:
                IonActivity ionActivity = (IonActivity) this.target;
                DialogInterface.OnClickListener listener = (DialogInterface.OnClickListener) this.payload;
                PreferenceHelper preferenceHelper = VersionChecker.preferenceHelper;
                Logger.d("VersionChecker", "retrying version check...");
                // Passes the same listener that was given for the first check, so the retried
                // check receives it again.
                VersionChecker.checkVersion(ionActivity, listener);
                break;
            case 2:
                IonAuthenticationManager.SessionCheckJsonRequest request = (IonAuthenticationManager.SessionCheckJsonRequest) this.target;
                IonActivity activity = (IonActivity) this.payload;
                Objects.requireNonNull(request);
                IonAuthnApplication application1 = (IonAuthnApplication) IonApplication.instance;
                // Re-runs the check through the application's authentication manager, reusing the
                // handler held by the original request.
                application1.getAuthenticationManager().checkSession(activity, request.sessionCheckHandler);
                break;
        }
    }
}
