/*
 * Handles the reply to a request that claims an access code. A blank or missing username in the
 * reply marks the tenant as shared, and a ProvisionedTenant is built from the workflow status's
 * credential and placed in the session. Outside an SSO session the activity then asks for session
 * details, and SessionDetailsResponseListener finishes provisioning. In an SSO session the tenant
 * is saved to the store here, and the activity stores its prod flag and region. An error reply or
 * an empty body both leave the access-code flow with true.
 */
package com.ixravio.ion.security;

import com.android.volley.VolleyError;
import com.ixravio.ion.apiclient.provisioning.ClaimAccessCodeResponse;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.IonAuthnCheckpointLogger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.provisioning.ProvisioningWorkflowStatus;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.util.NullCheckUtils;

import java.io.IOException;

/**
 * Response listener for 'claimAccessCode' request
 */
public class ClaimAccessCodeResponseListener extends CernResponseListenerImpl<CernResponse<ClaimAccessCodeResponse>> {

  /**
   * The screen that started the claim, whose dialogs and flow methods each callback drives.
   */
  public final AccessCodeActivity activity;
  /**
   * Shared provisioning state; its tenantCredential must already be set by the time a success
   * reply arrives.
   */
  public final ProvisioningWorkflowStatus status;

  public ClaimAccessCodeResponseListener(
    final AccessCodeActivity activity,
    final ProvisioningWorkflowStatus status) {
    this.activity = activity;
    this.status = status;
  }

  @Override
  public void onResponse(final CernResponse<ClaimAccessCodeResponse> response) {
    Logger.d2("AccessCodeActivity", String.format(
      "claimAccessCode success: user = %s, statusCode = %s",
      response.data.getUsername(),
      response.statusCode
    ));

    // For example, a null or empty username gives isSharedTenant true, and "jdoe" gives false.
    boolean isSharedTenant = NullCheckUtils.isNullOrEmpty(response.data.getUsername());
    ProvisionedTenant tenant = AccessCodeActivity.toProvisionedTenant(
      status.tenantCredential,
      isSharedTenant,
      activity
    );
    // The tenant goes into the session before either branch, so both paths see the same tenant.
    IonAuthnSessionUtils.setProvisionedTenant(tenant);

    if (!IonAuthnApplication.isSsoSession()) {
      activity.requestSessionDetails(isSharedTenant, status.tenantCredential);
    }
    else {
      try {
        // A write failure here skips every later step and goes to the IOException handler instead.
        ProvisionedTenantStore.saveTenant(tenant);
        Logger.i("AccessCodeActivity", String.format("claimAccessCode tenant %s added to the tenant store", tenant.tenantId));

        IonAuthnCheckpointLogger.logSimpleEvent(activity, "SECURITY_ACCESS_CODE_CLAIM_END");

        if (tenant.isSharedTenant()) {
          activity.storeProvisionedTenant(tenant.prod, tenant.regionId);
        } else {

          // For a personal tenant, the stored authn response is changed to clear its shared-badge
          // flag, then saved again before the claim check is flagged.
          AuthnResponse authnResponse = IonAuthnSessionUtils.getAuthnResponse();
          authnResponse.getUser().setSharedBadge(false);
          IonAuthnSessionUtils.saveAuthnResponse(activity,authnResponse);
          AccessCodeActivity.needsClaimCheck = true;

          activity.storeProvisionedTenant(tenant.prod, tenant.regionId);
        }
      } catch (IOException e) {
        // The progress dialog is dismissed here because the flow stops without reaching
        // storeProvisionedTenant.
        AccessCodeActivity.showProvisioningError(activity);
        activity.dialogs.dismissProgressDialog();
      }
    }
  }

  @Override
  public void onErrorResponse(final VolleyError ionError) {
    Logger.e2("AccessCodeActivity", "claimAccessCode: error claiming access code");
    CernVolley.logVolleyError("error claiming access code", ionError);
    // Failed claims and empty replies both exit the flow the same way, with true.
    activity.exitAccessCodeFlow(true);
  }

  @Override
  public void onNoContent(CernResponse<ClaimAccessCodeResponse> response) {
    Logger.d2("AccessCodeActivity", "claimAccessCode:onResponse: Data received was null");
    activity.exitAccessCodeFlow(true);
  }
}
