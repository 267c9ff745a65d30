/*
 * Handles a button click with one of six actions chosen by kind, which the constructor used fixes
 * along with the object stored in target. onClick casts target back and then does one of these:
 * retries an error screen, or restarts provisioning at the access-code screen. It can also log out
 * from the home screen or from the SSO dialog, open this app's system settings page, or delete the
 * user's PIN and turn off biometrics.
 */
package app.ui.click;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import com.android.volley.Request;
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

public final class ScreenButtonClickListener implements View.OnClickListener {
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
        GettingStartedActivity gettingStarted = (GettingStartedActivity) this.target;
        // Throws NullPointerException if target is null, before the stored provisioning status is
        // touched.
        Objects.requireNonNull(gettingStarted);
        ProvisioningWorkflowStatus provisioningWorkflowStatus =
            new ProvisioningWorkflowStatus();
        // Replaces the stored workflow status with a newly created one before the access-code
        // screen opens.
        IonAuthnSessionUtils.setProvisioningWorkflowStatus(provisioningWorkflowStatus);
        gettingStarted.startedOnce = false;
        // The result comes back to gettingStarted's onActivityResult with request code 12, which
        // that method must match to handle it.
        gettingStarted.startActivityForResult(
            new Intent(IonApplication.instance, AccessCodeActivity.class),
            12);
        break;
      case 2:
        HomeActivity home = (HomeActivity) this.target;
        Objects.requireNonNull(home);
        AuthenticationManager.Factory.create().logoutAndCloseSession(home);
        break;
      case 3:
        PermissionActivity permissionActivity = (PermissionActivity) this.target;
        permissionActivity.buttonState = true;
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Builds a package: URI naming this app, such as package:<app id>, so the settings screen
        // opens this app's details page.
        intent.setData(Uri.fromParts("package", permissionActivity.getPackageName(), null));
        permissionActivity.startActivity(intent);
        break;
      case 4:
        Context context = (Context) this.target;
        // The dialog is static; setting it to null after dismiss makes later clicks skip the
        // dismiss instead of dismissing it again.
        if (SSOLogoutActionDialog.dialog != null) {
          SSOLogoutActionDialog.dialog.dismiss();
          SSOLogoutActionDialog.dialog = null;
        }
        ((IonAuthnApplication) IonApplication.instance)
            .getAuthenticationManager().logoutAndCloseSession(context);
        break;
      default:
        PinRemoveWizardActivity pinRemoveWizard = (PinRemoveWizardActivity) this.target;
        pinRemoveWizard.dialogs.getProgressDialog();
        PinApiClient.createPinRequest(
            null,
            "Pin Delete",
            Request.Method.DELETE,
            new PinRemoveResponseListener(pinRemoveWizard),
            pinRemoveWizard,
            IonAuthnApplication.isSsoSession() ? "api/v2/authn/pin" : "/authn/pin");
        // These two steps run as soon as createPinRequest returns; the server's reply goes to
        // PinRemoveResponseListener, not to this code.
        IonAuthnSessionUtils.setHasPin(pinRemoveWizard, false);
        //disable the biometrics
        BiometricUtils.setEnabled(false);
        break;
    }
  }

  /**
   * Overload resolution uses the argument's static type, so an activity passed as a plain Context
   * gets kind 4, not its own kind.
   */
  public ScreenButtonClickListener(Context context) {
    kind = 4;
    this.target = context;
  }

  public ScreenButtonClickListener(IonErrorFragment fragment) {
    kind = 0;
    this.target = fragment;
  }

  public ScreenButtonClickListener(GettingStartedActivity activity) {
    kind = 1;
    this.target = activity;
  }

  public ScreenButtonClickListener(HomeActivity activity) {
    kind = 2;
    this.target = activity;
  }

  public ScreenButtonClickListener(PermissionActivity activity) {
    kind = 3;
    this.target = activity;
  }

  public ScreenButtonClickListener(PinRemoveWizardActivity activity) {
    kind = 5;
    this.target = activity;
  }
}
