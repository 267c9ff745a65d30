/*
 * Shows a session-ended screen with the last tenant's domain and lets the user launch the home
 * screen from a menu item. When the session ended without the user's action, each resume runs a
 * TaskRunner two seconds later on a single-thread executor. onPause shuts that executor down, so
 * leaving early cancels the pending run, and the next resume schedules a full two seconds on a new
 * executor.
 */
package com.ixravio.ion.security;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.ixravio.ion.log.Logger;
import com.cernerpowerchart.inventory.R;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.background.TaskRunner;

public class SSOSessionEndActivity extends IonActivity {
    public static final int NO_RESULT = 0;

    /**
     * Read from USER_INITIATED_EXTRA with a default of false, so an intent without the extra gets
     * the delayed task.
     */
    public boolean userInitiated;

    /**
     * Used to delay the starting of the login screen if the session was ended not at the user's initiation.
     */
    public ScheduledExecutorService sessionExecutor = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        Logger.d2("SSOSessionEndActivity", "onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_session_ended);

        forceOverflowMenu();

        userInitiated = getIntent().getBooleanExtra("USER_INITIATED_EXTRA", false);
        String lastDomain = getIntent().getStringExtra("LAST_TENANT_EXTRA");
        // Without LAST_TENANT_EXTRA, the text from the layout stays in place.
        if(lastDomain != null) {
            ((TextView) findViewById(R.id.logout_domain)).setText(lastDomain);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        Logger.d2("SSOSessionEndActivity", "onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.sso_session_end_menu, menu);
        super.onCreateOptionsMenu(menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        Logger.d2("SSOSessionEndActivity", "onOptionsItemSelected");
        if(item.getItemId() == R.id.menu_session_end_item_login) {
            // Launch home activity
            final IonAuthnApplication authnApp = (IonAuthnApplication) IonApplication.instance;
            IonAuthnHelper.launchHomeScreen(authnApp.getApplicationContext(), false);
            // The home screen is launched from the application context and this screen finishes;
            // the item is still passed on to the superclass.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        if(!userInitiated) {
            // A new executor is created after each pause, because onPause sets the field back to
            // null.
            if(null == sessionExecutor) {
                sessionExecutor = Executors.newSingleThreadScheduledExecutor();
            }

            sessionExecutor.schedule(new TaskRunner(this), 2L, TimeUnit.SECONDS);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if(null != sessionExecutor) {
            sessionExecutor.shutdownNow();
            sessionExecutor = null;
        }
    }
}
