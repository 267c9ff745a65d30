package com.ixravio.ion.security;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Receives the redirect that ends the SSO sign-in page in the custom tab
 * (&lt;package&gt;://authn?code=... or ?disableSSO=true) and hands it to SSOLoginActivity (FINISH_ACTION).
 */
public class SSOLoginRedirectActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, SSOLoginActivity.class);
        intent.setAction("com.ixravio.ion.security.FINISH_ACTION");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Uri data = getIntent().getData();
        if (data != null) {
            intent.putExtra("code", data.getQueryParameter("code"));
            intent.putExtra("disableSSO", Boolean.parseBoolean(data.getQueryParameter("disableSSO")));
        }
        startActivity(intent);
        finish();
    }
}
