package com.ixravio.ion.security;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Receives the redirect that ends the SSO sign-in page in the custom tab
 * (&lt;package&gt;://authn?code=... or ?disableSSO=true) and hands it to SSOLoginActivity (FINISH_ACTION);
 * a redirect that names the tenant signed in to (the page of every region) goes to the badge screen (JOINED_ACTION).
 */
public class SSOLoginRedirectActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri data = getIntent().getData();
        boolean joined = data != null && data.getQueryParameter("tenantId") != null;
        Intent intent = new Intent(this, joined ? TenantManagementActivity.class : SSOLoginActivity.class);
        intent.setAction(joined ? "com.ixravio.ion.security.JOINED_ACTION" : "com.ixravio.ion.security.FINISH_ACTION");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (joined) {
            for (String name : new String[] {"tenantId", "idsp", "principalUri", "code"}) {
                intent.putExtra(name, data.getQueryParameter(name));
            }
        } else if (data != null) {
            intent.putExtra("code", data.getQueryParameter("code"));
            intent.putExtra("disableSSO", Boolean.parseBoolean(data.getQueryParameter("disableSSO")));
        }
        startActivity(intent);
        finish();
    }
}
