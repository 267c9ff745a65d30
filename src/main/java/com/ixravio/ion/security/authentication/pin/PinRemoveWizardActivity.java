/*
 * Shows the remove-PIN screen. It has a message naming the provisioned tenant, an action bar with
 * a title and Up navigation, and a Remove button whose clicks go to ScreenButtonClickListener. All
 * setup happens in onCreate, and Up is mapped to Back.
 */
package com.ixravio.ion.security.authentication.pin;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonAuthnActivity;
import com.ixravio.ion.security.IonAuthnHelper;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.cernerpowerchart.inventory.R;

import app.ui.click.ScreenButtonClickListener;

/**
 * This Activity displays the wizard to remove the PIN credential for the current user
 */
public class PinRemoveWizardActivity extends IonAuthnActivity{
    private static final String TAG = "PinRemoveWizardActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
         
    	super.onCreate(savedInstanceState);
    	
        Logger.d2(TAG, "onCreate");

        setContentView(R.layout.pin_wizard_remove_pin);

        TextView textView = (TextView) findViewById(R.id.pin_message_text_area);
        ProvisionedTenant provisionedTenant = IonAuthnSessionUtils.getProvisionedTenant();
        // Without a provisioned tenant the home screen is launched from the application's base
        // context. onCreate still goes on to bind the action bar and the Remove button, and the
        // message text keeps whatever the layout defines.
        if(provisionedTenant != null){
            textView.setText(getString(R.string.pin_setup_remove_pin_message, provisionedTenant.tenantDisplay));
        }else{
            IonAuthnHelper.launchHomeScreen(IonApplication.instance.getBaseContext(), false);
        }

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
             actionBar.setTitle(getString(R.string.pin_setup_remove_pin_header));
             // Passing the platform transparent colour resource id as the icon keeps any app icon
             // from showing in the action bar.
             actionBar.setIcon(android.R.color.transparent);
             actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Button btnRemove = (Button)findViewById(R.id.pin_remove_button);
        btnRemove.setOnClickListener(new ScreenButtonClickListener(this));
    }

    @Override
     public boolean onOptionsItemSelected(MenuItem item) {
       // the Up button was pressed
       if (item.getItemId() == android.R.id.home){
           // Up behaves like Back, so leaving the wizard returns to whichever screen opened it.
           onBackPressed();
           return true;
       }
      return super.onOptionsItemSelected(item);
    }

}
