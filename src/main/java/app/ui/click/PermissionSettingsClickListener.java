package app.ui.click;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import com.ixravio.ion.apiclient.pin.PinApiClient;
import com.ixravio.ion.error.IonErrorFragment;
import com.ixravio.ion.provisioning.ProvisioningWorkflowStatus;
import com.ixravio.ion.security.AccessCodeActivity;
import com.ixravio.ion.security.GettingStartedActivity;
import com.ixravio.ion.security.HomeActivity;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.PermissionActivity;
import com.ixravio.ion.security.SSOLogoutActionDialog;
import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.security.authentication.biometrics.BiometricUtils;
import com.ixravio.ion.security.authentication.pin.PinRemoveWizardActivity;
import com.ixravio.ion.security.authentication.pin.PinRemoveResponseListener;
import com.ixravio.ion.session.IonAuthnSessionUtils;

import java.util.Objects;

public final class PermissionSettingsClickListener implements View.OnClickListener {
  // Selects which action onClick performs; set by the constructor used.
  public final int kind;
  public final Object target;

  @Override
  public final void onClick(View view) {
    switch (kind) {
      case 0:
        ((IonErrorFragment) target).retryListener.onRetry();
        break;
      case 1:
        GettingStartedActivity target = (GettingStartedActivity) this.target;
        Objects.requireNonNull(target);
        ProvisioningWorkflowStatus provisioningWorkflowStatus =
            new ProvisioningWorkflowStatus();
        IonAuthnSessionUtils.setProvisioningWorkflowStatus(provisioningWorkflowStatus);
        target.startedOnce = false;
        target.startActivityForResult(
            new Intent(IonApplication.instance, AccessCodeActivity.class),
            12);
        break;
      case 2:
        HomeActivity target2 = (HomeActivity) this.target;
        Objects.requireNonNull(target2);
        AuthenticationManager.Factory.create().logoutAndCloseSession(target2);
        break;
      case 3:
        PermissionActivity target3 = (PermissionActivity) this.target;
        target3.buttonState = true;
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.fromParts("package", target3.getPackageName(), null));
        target3.startActivity(intent);
        break;
      case 4:
        Context target4 = (Context) this.target;
        if (SSOLogoutActionDialog.dialog != null) {
          SSOLogoutActionDialog.dialog.dismiss();
          SSOLogoutActionDialog.dialog = null;
        }
        ((IonAuthnApplication) IonApplication.instance)
            .getAuthenticationManager().logoutAndCloseSession(target4);
        break;
      default:
        PinRemoveWizardActivity target5 = (PinRemoveWizardActivity) this.target;
        target5.dialogs.getProgressDialog();
        PinApiClient.createPinRequest(
            null,
            "Pin Delete",
            3,
            new PinRemoveResponseListener(target5),
            target5,
            IonAuthnApplication.isSsoSession() ? "api/v2/authn/pin" : "/authn/pin");
        IonAuthnSessionUtils.setHasPin(target5, false);
        //disable the biometrics
        BiometricUtils.setEnabled(false);
        break;
    }
  }

  public PermissionSettingsClickListener(Context context) {
    kind = 4;
    this.target = context;
  }

  public PermissionSettingsClickListener(IonErrorFragment fragment) {
    kind = 0;
    this.target = fragment;
  }

  public PermissionSettingsClickListener(GettingStartedActivity activity) {
    kind = 1;
    this.target = activity;
  }

  public PermissionSettingsClickListener(HomeActivity activity) {
    kind = 2;
    this.target = activity;
  }

  public PermissionSettingsClickListener(PermissionActivity activity) {
    kind = 3;
    this.target = activity;
  }

  public PermissionSettingsClickListener(PinRemoveWizardActivity activity) {
    kind = 5;
    this.target = activity;
  }
}
