package com.ixravio.ion.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** J18: the debug settings choose the base URL (the screen is never paused: onPause ends the process). */
@RunWith(RobolectricTestRunner.class)
public class DebugModeSettingsActivityTest {

    @Test
    public void choosesABaseUrlFromTheListOrACustomOne() {
        DebugModeSettingsActivity activity = Robolectric.buildActivity(DebugModeSettingsActivity.class).setup().get();
        // The fragment must be attached before findFragmentByTag can find it.
        activity.getSupportFragmentManager().executePendingTransactions();
        DebugModeSettingsActivity.PrefsFragment prefs = (DebugModeSettingsActivity.PrefsFragment)
                activity.getSupportFragmentManager().findFragmentByTag("ion_settings");
        ListPreference list = prefs.findPreference("configured_base_url_key");
        // the list holds the environments of buildsettings.json
        assertTrue(Arrays.asList(list.getEntryValues()).contains("http://localhost:8765"));
        // The value is stored in the default shared preferences, which are read back at the end of
        // the test.
        list.setValue("http://localhost:8765");
        assertEquals("http://localhost:8765", list.getSummary());

        ((SwitchPreferenceCompat) prefs.findPreference("base_url_selector_key")).setChecked(true);
        ((EditTextPreference) prefs.findPreference("custom_base_url_key")).setText("http://localhost:9999/");

        // the next start of the app uses the custom URL
        IonAuthnApplication app = (IonAuthnApplication) RuntimeEnvironment.getApplication();
        // debugEnabled is set before initialize so the debug preferences take part in choosing the
        // URL.
        app.debugEnabled = true;
        app.initialize();
        // With the switch on, the custom URL wins over the list value and is kept as typed,
        // trailing slash included.
        assertEquals("http://localhost:9999/", app.getAppId());
        SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(app);
        // The list choice stays stored even though the switch overrides it.
        assertEquals("http://localhost:8765", stored.getString("configured_base_url_key", null));
    }
}
