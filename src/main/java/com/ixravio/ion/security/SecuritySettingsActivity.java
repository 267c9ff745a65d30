package com.ixravio.ion.security;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.security.authentication.biometrics.BiometricUtils;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.User;
import com.cernerpowerchart.inventory.R;

/**
 * Activity class associated with the security settings screen:
 * <ul>
 * <li> Creating a PIN </li>
 * <li> Changing a PIN </li>
 * <li> Removing a PIN </li>
 * </ul>
 */
public class SecuritySettingsActivity extends IonAuthnActivity {

    /** LinearLayout holding all the views associated with security settings */
    public LinearLayout securitySettingsLayout;
    /** Create PIN button/link */
    public View createPinButton;
    /** Change PIN button/link */
    public View changePinButton;
    /** Remove PIN button/link */
    public View removePinButton;

    public SwitchCompat biometricUnlockSwitch;

    /**
     * Remove pin service is unavailable message, button and footers
     */
    public final void hidePinServiceUnavailableViews() {
        // remove the pin service is unavailable footer
        View pinServiceUnavailableFooter = findViewById(R.id.vw_pin_service_unavailable_footer);

        // remove the pin service is unavailable button
        View pinServiceUnavailableButton = findViewById(R.id.btn_pin_service_unavailable);
        securitySettingsLayout.removeView(pinServiceUnavailableButton);
        securitySettingsLayout.removeView(pinServiceUnavailableFooter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Lookups below depend on the layout being inflated first, so setContentView must stay
        // ahead of every findViewById.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_security_settings);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.security_settings_title);
            actionBar.setIcon(android.R.color.transparent);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        securitySettingsLayout = findViewById(R.id.vw_security_settings);
        createPinButton = findViewById(R.id.btn_create_pin);
        changePinButton = findViewById(R.id.btn_change_pin);
        removePinButton = findViewById(R.id.btn_remove_pin);
        View pinWizardButton = findViewById(R.id.btn_pin_wizard);
        biometricUnlockSwitch = findViewById(R.id.biometric_unlock_switch);
        // Without the container no view can be removed, so the activity leaves every button,
        // listener and the biometric switch in its layout default state.
        if (null == securitySettingsLayout) {
            return;
        }
        //if the pin service is down
        if (null != IonAuthnSessionUtils.getAuthnResponse()
                && null != IonAuthnSessionUtils.getAuthnResponse().getUser()
                && IonAuthnSessionUtils.getAuthnResponse().getUser().isPinServiceDown()) {
            // pin service is unavailable, do not display any pin options
            Logger.d2("SecuritySettingsActivity","PIN service unknown, removing create/change/remove PIN buttons");
            // Service-down branch: all three PIN options go, but the service-unavailable button
            // and footer are kept so the user sees why.
            View changePinFooter = findViewById(R.id.vw_change_pin_footer);
            // step: remove change pin UI elements
            securitySettingsLayout.removeView(changePinButton);
            securitySettingsLayout.removeView(changePinFooter);

            View removePinFooter = findViewById(R.id.vw_remove_pin_footer);
            // step: remove remove pin UI elements
            securitySettingsLayout.removeView(removePinButton);
            securitySettingsLayout.removeView(removePinFooter);

            View createPinFooter = findViewById(R.id.vw_create_pin_footer);
            // step: remove create pin UI elements
            securitySettingsLayout.removeView(createPinButton);
            securitySettingsLayout.removeView(createPinFooter);
        }
        else if (null != IonAuthnSessionUtils.getAuthnResponse()
                && null != IonAuthnSessionUtils.getAuthnResponse().getUser()
                && !IonAuthnSessionUtils.getAuthnResponse().getUser().hasPin()) {
            // User has no PIN, remove options to change or remove PIN
            Logger.d2("SecuritySettingsActivity","User has no PIN, removing change/remove PIN buttons");

            View changePinFooter = findViewById(R.id.vw_change_pin_footer);
            // step: remove change pin UI elements
            securitySettingsLayout.removeView(changePinButton);
            securitySettingsLayout.removeView(changePinFooter);

            View removePinFooter = findViewById(R.id.vw_remove_pin_footer);
            // step: remove remove pin UI elements
            securitySettingsLayout.removeView(removePinButton);
            securitySettingsLayout.removeView(removePinFooter);

            // Only branches with a reachable PIN service hide the unavailable views; the
            // service-down branch never calls this.
            hidePinServiceUnavailableViews();

            if (null != createPinButton) {
                // The integer selects the action: 0 create, 1 change, 2 remove, 3 wizard, matching
                // the button it is attached to.
                createPinButton.setOnClickListener(new SecuritySettingsClickListener(this, 0));
            }

        } else if (null != IonAuthnSessionUtils.getAuthnResponse()
                && null != IonAuthnSessionUtils.getAuthnResponse().getUser()
                && IonAuthnSessionUtils.getAuthnResponse().getUser().hasPin()) {

            Logger.d2("SecuritySettingsActivity","User has  PIN, removing create PIN button");

            View createPinFooter = findViewById(R.id.vw_create_pin_footer);

            // step: remove create PIN UI elements
            securitySettingsLayout.removeView(createPinButton);
            securitySettingsLayout.removeView(createPinFooter);
            // step: remove the pin service unavailable elements
            hidePinServiceUnavailableViews();

            if (null != changePinButton) {
                changePinButton.setOnClickListener(new SecuritySettingsClickListener(this, 1));
            }
            if (null != removePinButton) {
                removePinButton.setOnClickListener(new SecuritySettingsClickListener(this, 2));
            }

        } else {
            Logger.e2("SecuritySettingsActivity","Authn response or user null - authnResponse: " + IonAuthnSessionUtils.getAuthnResponse());
            // Returning here also skips the wizard and biometric setup, so those views keep their
            // layout defaults until onResume.
            return;
        }

        // The wizard button is only reachable in debug builds; otherwise it is detached from the
        // layout.
        if (!IonApplication.instance.debugEnabled) {
            // remove the pin wizard button when debug mode is disabled
            securitySettingsLayout.removeView(pinWizardButton);
        } else {
            if (null != pinWizardButton) {
                pinWizardButton.setOnClickListener(new SecuritySettingsClickListener(this, 3));
            }
        }

        //check the feature flag for biometric unlock
        boolean biometricFlagEnabled = IonAuthnSessionUtils.getFeatureFlag("authn/android/enable_biometric_unlock");
        if (biometricFlagEnabled) {
            // both device checks must pass for biometric unlock
            if (BiometricUtils.hasBiometricHardware(getApplicationContext())) {
                if (BiometricUtils.hasEnrolledBiometrics(getApplicationContext())) {
                    // The listener is attached before setChecked, so it also receives the change
                    // that restores the stored setting.
                    biometricUnlockSwitch.setOnCheckedChangeListener(BiometricEnableListener.INSTANCE);
                    //sets state of switch based on the stored setting
                    biometricUnlockSwitch.setChecked(BiometricUtils.isBiometricUnlockEnabled());
                } else {
                    // turn off biometric unlock
                    biometricUnlockSwitch.setEnabled(false);
                    ((TextView) findViewById(R.id.biometric_unable_message)).setText(getString(R.string.biometric_device_cannot_support_message));
                }
            } else {
                // turn off biometric unlock
                biometricUnlockSwitch.setEnabled(false);
                ((TextView) findViewById(R.id.biometric_unable_message)).setText(getString(R.string.biometric_device_cannot_support_message));
            }
        } else {
            // INVISIBLE keeps the section's space in the layout, unlike GONE, so the views below
            // do not shift up.
            findViewById(R.id.biometrics_text_view).setVisibility(View.INVISIBLE);
            findViewById(R.id.biometric_unlock_switch_setting).setVisibility(View.INVISIBLE);
            findViewById(R.id.biometrics_section_footer).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The action bar up arrow behaves exactly like the back key.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-evaluated on every resume because the user may enroll biometrics, remove them or
        // change the PIN while away. When the flag is off, onCreate has already hidden the
        // section.
        boolean biometricFlagEnabled = IonAuthnSessionUtils.getFeatureFlag("authn/android/enable_biometric_unlock");
        if (biometricFlagEnabled) {
            TextView unableMessageView = findViewById(R.id.biometric_unable_message);
            // the current user may be null
            User user = IonAuthnSessionUtils.getCurrentUser();
            // A null user does not disable the switch; only a user known to have no PIN, or a
            // device without hardware or enrolled biometrics, does.
            if ((user != null && !user.hasPin()) || !BiometricUtils.hasEnrolledBiometrics(this) || !BiometricUtils.hasBiometricHardware(this)) {
                // turn off biometric unlock
                biometricUnlockSwitch.setChecked(false);
                biometricUnlockSwitch.setEnabled(false);
                unableMessageView.setText(getString(R.string.biometric_device_cannot_support_message));
            } else {
                biometricUnlockSwitch.setEnabled(true);
                // Clears any message left by onCreate or a previous resume once the device
                // qualifies again.
                unableMessageView.setText("");
                biometricUnlockSwitch.setOnCheckedChangeListener(BiometricEnableListener.INSTANCE);
                biometricUnlockSwitch.setChecked(BiometricUtils.isBiometricUnlockEnabled());
            }
        }
    }

}
