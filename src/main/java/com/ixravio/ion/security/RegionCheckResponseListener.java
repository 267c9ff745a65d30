/*
 * Handles the reply to the region lookup for an entered access code. A reply with no region id
 * shows the invalid-code dialog. An id with no region URL for the current prod setting shows the
 * unsupported-region message. Any other id gets a new TenantCredential on the shared workflow
 * status, with discovery turned off, and the status is stored in the session before a tenant
 * credential is requested for that region. Failures are split into no network, server error and
 * other errors. The progress dialog is dismissed when the request finishes.
 */
package com.ixravio.ion.security;

import android.util.Log;

import com.android.volley.VolleyError;
import com.ixravio.ion.apiclient.provisioning.RegionCheckAccessCodeResponse;
import com.ixravio.ion.apiclient.provisioning.TenantCredential;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisioningWorkflowStatus;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.util.RequestHelper;
import com.cernerpowerchart.inventory.R;

/** Listener for the access code region check response */
public class RegionCheckResponseListener extends CernResponseListenerImpl<CernResponse<RegionCheckAccessCodeResponse>> {

  public final AccessCodeActivity activity;
  public final ProvisioningWorkflowStatus status;

  public RegionCheckResponseListener(
    final AccessCodeActivity activity, final ProvisioningWorkflowStatus status) {

    this.activity = activity;
    this.status = status;
  }

  @Override
  public void onResponse(final CernResponse<RegionCheckAccessCodeResponse> response) {
    Logger.d2("AccessCodeActivity", "found region for access code");
    // A missing body and a body without an id are both treated as an invalid access code.
    if ((response.data == null) || (response.data.getId() == null)) {
      // Its cancel button uses this listener with code 2, and its retry button has no listener.
      final AccessCodeStatusClickListener close = new AccessCodeStatusClickListener(this, 2);
      activity.dialogs.createAlertDialogWithButtons(
        activity.getString(R.string.access_code_error),
        activity.getString(
          R.string.access_code_not_valid_message,
          status.accessCode
        ),
        null,
        null,
        activity.getString(android.R.string.cancel),
        close,
        activity.getString(R.string.retry),
        null
      );
    } else {
      // The region URL depends on both the prod flag and the region id, so a known region can
      // still be unsupported in one environment.
      if (IonSecurityRequestHelper.getRegionUrl(
        AccessCodeActivity.isProd,
        response.data.getId()
      ) == null) {
        activity.showUnsupportedRegion(activity.getString(R.string.access_code_error));
      } else {
        // Input stays disabled while the credential request runs; onErrorResponse turns it back
        // on.
        activity.setInputEnabled(false);
        status.tenantCredential = new TenantCredential();
        status.tenantCredential.regionId = response.data.getId();
        status.tenantCredential.prod = AccessCodeActivity.isProd;
        status.discovery = false;
        final RegionCheckAccessCodeResponse data = response.data;
        if (data == null)
        {
          AccessCodeActivity.showCertificateError(activity);
          activity.finish();
        }
        else
        {
          // The session gets the status, with its new credential, before the next request starts.
          IonAuthnSessionUtils.setProvisioningWorkflowStatus(status);
          activity.requestTenantCredential(data.getId());
        }
      }
    }
  }

  @Override
  public void onErrorResponse(final VolleyError error) {
    Logger.log(Log.ERROR, "AccessCodeActivity", "access code region check error", error);
    // Input is turned back on first so the user can edit the code after any dialog.
    activity.setInputEnabled(true);
    final AccessCodeStatusClickListener retry = new AccessCodeStatusClickListener(this, 0);
    final AccessCodeStatusClickListener close = new AccessCodeStatusClickListener(this, 1);

    // No network response gives a network dialog with retry and close. A server error leaves the
    // flow with false. Any other failure blames the access code itself.
    if (RequestHelper.hasNoNetworkResponse(error)) {
      activity.dialogs.createNetworkErrorDialogWithDismiss(retry, close, null);
    }
    else if (RequestHelper.isServerError(error)) {
      activity.exitAccessCodeFlow(false);
    }
    else {
      activity.dialogs.createAlertDialogWithButtons(
        activity.getString(R.string.access_code_error),
        activity.getString(
          R.string.access_code_not_valid_message,
          status.accessCode
        ),
        null,
        null,
        activity.getString(android.R.string.cancel),
        retry,
        activity.getString(R.string.retry),
        null
      );
    }
  }

  @Override
  public void onRequestFinished() {
    // The dialog is closed here whether the lookup succeeded or failed.
    activity.dialogs.dismissProgressDialog();
  }
}
