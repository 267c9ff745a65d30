/*
 * Shows a settings list, after authentication, whose entries depend on session state, and sends
 * every tap to one listener. That listener gets the same label strings that fill the list. The
 * action bar's home button acts like back.
 */
package com.ixravio.android.orion;

import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixravio.ion.security.IonAuthnActivity;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.cernerpowerchart.inventory.R;

import listener.SettingsItemClickListener;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class SettingsActivity extends IonAuthnActivity {

    public static final int DEFAULT_VALUE = 0;

    @Override
    public void onAuthnCreate() {
        setContentView(R.layout.activity_settings);
        ListView settingsListView = findViewById(R.id.ionSettingsListView);
        String pinCreateHeader = getString(R.string.pin_setup_create_pin_header);
        String pinChangeHeader = getString(R.string.pin_setup_change_pin_header);
        String pinRemoveHeader = getString(R.string.pin_setup_remove_pin_header);
        String aboutApp = getString(R.string.about_app_activity_title);
        String lockSession = getString(R.string.lock_session_option);
        String logout = getString(R.string.logout);

        // The order of additions sets the display order: PIN entries, about, optional lock, then
        // logout last.
        List settingsList = new ArrayList<>();

        // With no response or no user, change and remove are shown, as for a user with a PIN;
        // create appears only for a known user without one.
        if (IonAuthnSessionUtils.getAuthnResponse() == null
                || IonAuthnSessionUtils.getAuthnResponse().getUser() == null
                || IonAuthnSessionUtils.getAuthnResponse().getUser().hasPin()) {
            settingsList.add(pinChangeHeader);
            settingsList.add(pinRemoveHeader);
        } else {
            settingsList.add(pinCreateHeader);
        }

        settingsList.add(aboutApp);

        if (IonAuthnApplication.isSsoSession()) {
            settingsList.add(lockSession);
        }

        settingsList.add(logout);

        // All six labels are passed even when some are not listed.
        settingsListView.setOnItemClickListener(new SettingsItemClickListener(this, pinCreateHeader, pinChangeHeader, pinRemoveHeader, aboutApp, lockSession, logout));

        ArrayAdapter adapter = new ArrayAdapter<>(SettingsActivity.this, android.R.layout.simple_list_item_1, settingsList);
        settingsListView.setAdapter(adapter);

        // The activity may have no action bar, hence the null check.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home, the up arrow enabled above, triggers back and is consumed here.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
