/*
 * Retry button listener for the tenant screen after a failed login. Mode 0 logs a retry checkpoint
 * and recreates the activity. Any other mode forces an SSO logout for the workflow's tenant, or
 * only recreates the activity when there is no tenant. Every path first sets the activity's intent
 * to null.
 */
package com.ixravio.ion.security;

import android.content.DialogInterface;

import com.ixravio.ion.operations.IonAuthnCheckpointLogger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.session.IonAuthnSessionUtils;

public final class TenantRetryClickListener implements DialogInterface.OnClickListener {
    public final TenantManagementActivity activity;

    /**
     * Only 0 has its own branch; every other value takes the logout path.
     */
    public final int mode;

    public TenantRetryClickListener(TenantManagementActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                activity.setIntent(null);
                IonAuthnCheckpointLogger.logSimpleEvent(activity, "SECURITY_USER_RETRY_FAILED_LOGIN");
                activity.recreate();
                break;
            default:
                activity.setIntent(null);
                ProvisionedTenant tenant = IonAuthnSessionUtils.getProvisionedTenantFromWorkflow();
                // Without a tenant there is no region URL to log out from, so the activity is only
                // recreated.
                if (tenant != null) {
                    // The logout URL is built from the tenant's prod flag and regionId.
                    SSOLoginManager.forceLogout(activity, IonSecurityRequestHelper.getRegionUrl(tenant.prod, tenant.regionId));
                }
                else {
                    activity.recreate();
                }
                break;
        }
    }
}
