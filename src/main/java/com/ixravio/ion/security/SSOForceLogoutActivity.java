package com.ixravio.ion.security;

import android.content.Intent;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import com.ixravio.ion.log.Logger;

/**
 * Ends the browser's SSO session of a region (extra "baseUrl") in a custom tab, then answers the
 * caller with the forced logout result (11).
 */
public class SSOForceLogoutActivity extends IonActivity {
    public boolean logoutShown;

    @Override
    public void onResume() {
        super.onResume();
        String baseUrl = getIntent().getStringExtra("baseUrl");
        if (!logoutShown && baseUrl != null) {
            Logger.d2("SSOForceLogoutActivity", "showing the SSO logout");
            logoutShown = true;
            Intent intent = new CustomTabsIntent.Builder().build().intent;
            intent.setData(Uri.parse(baseUrl).buildUpon().encodedPath("api/v2/authn/logout").build());
            startActivity(intent);
        } else {
            setResult(11);
            finish();
        }
    }
}
