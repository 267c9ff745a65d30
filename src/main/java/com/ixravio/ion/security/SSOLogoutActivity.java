/*
 * Shows a logout followup page in a Custom Tabs browser and then optionally logs the client out.
 * State passes between successive onResume calls: the first resume reads the launch intent, opens
 * the URL and clears the intent. The next resume either logs out and finishes, when the intent
 * asked for it, or finishes because no intent is left.
 */
package com.ixravio.ion.security;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.IonAuthnCheckpointLogger;

public class SSOLogoutActivity extends IonActivity {
    public static final String TAG = SSOLogoutActivity.class.getSimpleName();

    /**
     * The extra keys carry LoginActivity's class name as their prefix, so senders must use these
     * constants.
     */
    public static final String FOLLOWUP_URL_EXTRA =
            LoginActivity.class.getName() + ".FOLLOWUP_URL";
    public static final String LOGOUT_CLIENT_EXTRA =
            LoginActivity.class.getName() + ".LOGOUT_CLIENT";

    /**
     * Set from the launch intent on one resume and acted on at the next.
     */
    public boolean logoutClient = false;

    @Override
    public void onResume() {
        Logger.d2(TAG, "onResume");
        super.onResume();
        if(logoutClient) {
            final IonAuthnApplication authApp = (IonAuthnApplication) IonApplication.instance;
            authApp.getAuthenticationManager().logout(this);
            finish();
        } else {
            final Intent intent = this.getIntent();
            String url = null;
            if(intent != null) {
                url = intent.getStringExtra(FOLLOWUP_URL_EXTRA);
                // Read here but not acted on until the user returns from the browser and onResume
                // runs again.
                logoutClient = intent.getBooleanExtra(LOGOUT_CLIENT_EXTRA, false);
                // Clearing the intent makes a later resume take the finish or logout path instead
                // of reopening the URL.
                setIntent(null);

                if(url != null) {
                    IonAuthnCheckpointLogger.logSimpleEvent(this, "LOGOUT_FOLLOWUP_DISPLAYED");

                    // build the intent that will show the followup
                    Intent customTabsIntent = new Intent(Intent.ACTION_VIEW);
                    // The session extra with a null binder marks this VIEW intent as a Custom Tabs
                    // launch without a bound session.
                    if (!customTabsIntent.hasExtra("android.support.customtabs.extra.SESSION")) {
                        Bundle bundle = new Bundle(); // gracefully handle a null session
                        bundle.putBinder("android.support.customtabs.extra.SESSION", null);
                        customTabsIntent.putExtras(bundle);
                    }
                    customTabsIntent.putExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", true);
                    Bundle startAnimationBundle = new Bundle();
                    customTabsIntent.putExtras(startAnimationBundle);
                    customTabsIntent.putExtra("androidx.browser.customtabs.extra.SHARE_STATE", 0);
                    // don't clutter our activity stack
                    customTabsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    customTabsIntent.setData(Uri.parse(url));
                    // Hands control to the browser.
                    ContextCompat.startActivity(this, customTabsIntent, null);

                }
            } else {
                // nothing left to show, so close
                finish();
            }
        }
    }

    /**
     * Only logs, then defers to the superclass.
     */
    @Override
    public void onStart() {
        Logger.d2(TAG, "onStart");
        super.onStart();
    }
}
