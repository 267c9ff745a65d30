package com.ixravio.ion.security;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.User;
import com.cernerpowerchart.inventory.R;

import java.util.Objects;

/**
 * The activity is used for displaying our interstitial screen when the session is locked
 * or reauthentication is required.
 */
public class SSOLockInterstitialActivity extends IonPlatformActivity {

    /**
     * onActivityResult() is called when an activity we launched exits, giving us the requestCode
     * (request code) we started it with, and Result code will be set to the given resultCode.
     * At last, we call super.onActivityResult(requestCode, resultCode, data).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == 203) {
            Logger.d("SSOLockInterstitialActivity", "OnReauth case");
            setResult(resultCode);
            finish();
        } else if (resultCode == RESULT_OK) {
            Logger.d("SSOLockInterstitialActivity", "onActivityResult shows lock authentication success");
            finish();
        } else {
            Logger.d("SSOLockInterstitialActivity", "onActivityResult shows lock authentication failure");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.d("SSOLockInterstitialActivity", "onCreate");
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_locked_interstitial);
        forceOverflowMenu();

        final boolean isReauth = Objects.equals(getIntent().getAction(), "com.ixravio.ion.security.REAUTHENTICATION_ACTION");

        // Set User name and Full name of the Account.
        TextView domainTextView = findViewById(R.id.inter_domain);
        ProvisionedTenant tenant = IonAuthnSessionUtils.getProvisionedTenant();
        String displayName = ProvisionedTenant.getDisplayName(tenant);
        domainTextView.setText(displayName);
        TextView fullNameTextView = findViewById(R.id.inter_full_name);
        TextView userNameTextView = findViewById(R.id.inter_username);

        final ProvisionedTenant.ProvisionedTenantUser user = tenant != null ? tenant.user : null;
        // If the provisioned tenant has a complete user, use those values.
        if (tenant != null && user != null && user.fullName != null && user.username != null) {
            fullNameTextView.setText(user.fullName);
            userNameTextView.setText(user.username);

        // Otherwise, find values from the current session.
        } else {
            User currentUser = IonAuthnSessionUtils.getCurrentUser();
            if (currentUser != null) {
                fullNameTextView.setText(String.format(getString(R.string.full_name), currentUser.getLastName(), currentUser.getFirstName()));
                userNameTextView.setText(currentUser.getUsername());
            }

        }

        Button continueButton = findViewById(R.id.inter_continue_button);
        continueButton.setOnClickListener(new InterstitialClickHandler(this, 0));

        //set interstitial actionbar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(isReauth ? this.getResources().getString(
                    R.string.reauthentication_title) : this.getResources().getString(R.string.session_locked_title));
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setIcon(new ColorDrawable(Color.TRANSPARENT));
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(true);
        }

        Button callButton = findViewById(R.id.inter_emergency_call_button);
        callButton.setOnClickListener(new InterstitialClickHandler(this, 1));
        if (IonAuthnHelper.isUnlockBypassAvailable(this)) {
            callButton.setVisibility(View.VISIBLE);
        } else {
            callButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * override of Android activity lifecycle
     * @param menu The options menu in which item is placed.
     * @return true if menu was created
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.d("SSOLockInterstitialActivity", "onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.sso_interstitial_menu, menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * This method is used to handle menu button clicks
     * @param item menuItem which was clicked
     * @return if the item was successfully processed
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        Logger.d("SSOLockInterstitialActivity", "onOptionsItemSelected");
        if (item.getItemId() == R.id.menu_item_logout) {
            ((IonAuthnApplication) IonApplication.instance).getAuthenticationManager().logout(this);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

}
