/*
 * Shows the create-PIN wizard to a logged-in user, and closes at once when no one is logged in.
 * Once the login check passes, it inflates the layout, logs a checkpoint event, fills the message
 * with the provisioned tenant's display name, and wires the remind switch and the Cancel and
 * Continue buttons to their listeners. All later behaviour lives in those listeners.
 */
package com.ixravio.ion.security.authentication.pin;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.ixravio.ion.operations.IonAuthnCheckpointLogger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.security.IonAuthnActivity;
import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.cernerpowerchart.inventory.R;

import pinwizard.PinRemindCheckedChangeListener;
import pinwizard.PinWizardClickListener;

/**
 * This class displays the wizard that guides the user through the create PIN flow.
 */
public class PinCreateWizardActivity extends IonAuthnActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AuthenticationManager authenticationManager = AuthenticationManager.Factory.create();
        // The check runs before setContentView, so a logged-out user never sees the layout. The
        // return keeps the rest of onCreate from touching views that were never inflated.
        if (!authenticationManager.isLoggedIn()) {
            finish();
            return;
        }
            setContentView(R.layout.activity_pin_create_wizard);
        IonAuthnCheckpointLogger.logSimpleEvent(this, "PIN_SETUP_MESSAGE_WILL_DISPLAY");

            TextView textView = (TextView) findViewById(R.id.PinMessageTextArea);
            ProvisionedTenant provisionedTenant = IonAuthnSessionUtils.getProvisionedTenant();
            // With no provisioned tenant the message is still formatted, with an empty string in
            // place of the tenant name.
            textView.setText(getString(R.string.pin_setup_create_pin_message, provisionedTenant != null ? provisionedTenant.tenantDisplay : ""));

            // Bind the switch change listener

            SwitchCompat switchCompat = (SwitchCompat)findViewById(R.id.pin_remind_switch);
            switchCompat.setOnCheckedChangeListener(PinRemindCheckedChangeListener.INSTANCE);

            // Bind the click listener for the Cancel button
            Button btnCancel = (Button)findViewById(R.id.pin_cancel_button);
            // Both buttons use the same listener class, and the second argument (0 here, 1 for
            // Continue) is what tells their clicks apart.
            btnCancel.setOnClickListener(new PinWizardClickListener(this, 0));

            // Bind the click listener for the Continue button
            Button btnContinue = (Button)findViewById(R.id.pin_continue_button);
            btnContinue.setOnClickListener(new PinWizardClickListener(this, 1));
    }
}
