/*
 * Handles the reply to a session-details request made after an access code is claimed. It saves
 * the returned authn response with the shared-badge flag and the current server session id, and it
 * clears the max-attempts flag. It applies the screen-capture capability to IonActivity, then
 * saves the tenant built from the credential to the tenant store and the session. Last, it marks
 * the activity's intent as claimed and recreates the activity so it starts again with that flag.
 */
package com.ixravio.ion.security;

import com.ixravio.ion.apiclient.provisioning.TenantCredential;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.IonAuthnCheckpointLogger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.session.IonAuthnSessionUtils;

import java.io.IOException;

public class SessionDetailsResponseListener
  extends CernResponseListenerImpl<CernResponse<AuthnResponse>> {

  public final AccessCodeActivity activity;
  /**
   * Comes from the claim reply, where a blank username means a shared badge.
   */
  public final boolean sharedBadge;
  public final TenantCredential credential;

  public SessionDetailsResponseListener(
    final AccessCodeActivity activity,
    final boolean sharedBadge,
    final TenantCredential credential) {

    this.activity = activity;
    this.sharedBadge = sharedBadge;
    this.credential = credential;
  }


  @Override
  public void onRequestFinished() {
    IonAuthnCheckpointLogger.logSimpleEvent(activity, "SECURITY_REQUEST_SESSION_DETAILS_END");
  }

  @Override
  public void onResponse(CernResponse<AuthnResponse> response) {
    IonAuthnCheckpointLogger.logSimpleEvent(activity, "LOGIN_COMPLETE");

    AuthnResponse authnResponse = response.data;
    // The flag is set on the user before saving, so the stored response carries it.
    authnResponse.getUser().setSharedBadge(sharedBadge);
    authnResponse.setIonServerSessionId(IonSecurityRequestHelper.getSessionId());
    IonAuthnSessionUtils.saveAuthnResponse(activity, authnResponse);
    IonAuthnSessionUtils.setMaxAttemptsExceeded(activity, false);

    // This is a static flag, so the server capability applies to every IonActivity.
    IonActivity.allowInsecureWindowCapability = (authnResponse
      .getCapabilities()
      .isScreenCaptureEnabled());

    IonAuthnCheckpointLogger.logSimpleEvent(
      activity,
      "SECURITY_REQUEST_SESSION_DETAILS_END"
    );

    final ProvisionedTenant tenant = AccessCodeActivity.toProvisionedTenant(credential, sharedBadge, activity);
    try {
      ProvisionedTenantStore.saveTenant(tenant);
      Logger.i("AccessCodeActivity", String.format("RequestSessionDetails - tenant %s added to the tenant store", tenant.tenantId));

      IonAuthnSessionUtils.setProvisionedTenant(tenant);

      // recreate keeps the same intent, so the rebuilt activity sees this extra and the
      // claim-check flag.
      activity.getIntent().putExtra("com.ixravio.ion.ACCESS_CODE_CLAIMED", true);
      AccessCodeActivity.needsClaimCheck = true;
      activity.recreate();
    } catch (IOException e) {
      // If saving fails, the activity is not recreated; instead the provisioning error is shown
      // and the progress dialog is closed.
      AccessCodeActivity.showProvisioningError(activity);
      activity.dialogs.dismissProgressDialog();
    }
  }
}
