/*
 * Debug settings screen for picking the server base URL. On first launch it writes the defaults
 * from the base_url_preference XML into the app's default preferences file, and a flag in a
 * separate file makes that happen only once. The fragment fills the configured-URL list from
 * buildsettings.json in the assets. Each build with a prod URL becomes one entry, after a first
 * "Default" entry whose value is empty. Summaries follow each change through a shared-preference
 * listener. Leaving the screen ends the whole app process, not just this activity.
 */
package com.ixravio.ion.security;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.ixravio.ion.log.Logger;
import com.cernerpowerchart.inventory.R;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DebugModeSettingsActivity extends FragmentActivity {
  /**
   * Index 0 is where onCreate puts the "Default" name and its empty value.
   */
  public static final int defaultIndex = 0;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    String defaultPrefsName = android.preference.PreferenceManager.getDefaultSharedPreferencesName(this);
    // The flag lives in its own preferences file, which keeps it apart from the settings
    // themselves.
    SharedPreferences defaultPrefs = getSharedPreferences("_has_set_default_values", Context.MODE_PRIVATE);

    if (!defaultPrefs.getBoolean("_has_set_default_values", false)) {
      final PreferenceManager preferenceManager = new PreferenceManager(this);
      preferenceManager.setSharedPreferencesName(defaultPrefsName);
      preferenceManager.setSharedPreferencesMode(Context.MODE_PRIVATE);
      // Inflating against the default preferences file lets each preference write its default
      // value if no value is stored yet.
      preferenceManager.inflateFromResource(this, R.xml.base_url_preference, null);
      defaultPrefs.edit().putBoolean("_has_set_default_values", true).apply();
    }

    final FragmentManager fm = this.getSupportFragmentManager();
    fm.beginTransaction()
      .replace(android.R.id.content, new PrefsFragment(), "ion_settings").commit();
  }

  @Override
  public void onPause() {
    super.onPause();
    finish();
    // Pausing finishes the activity, then kills this process and exits the VM, so the app starts
    // fresh next time.
    android.os.Process.killProcess(android.os.Process.myPid());
    System.exit(0);
  }

  public static class PrefsFragment extends PreferenceFragmentCompat
    implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      addPreferencesFromResource(R.xml.base_url_preference);

      // load available baseUrls from buildsettings.json in assets folder
      ListPreference host = (ListPreference) findPreference("configured_base_url_key");
      // Expected JSON shape: build name, then "environments", then environment, then numbered URL
      // keys.
      Map<String, Map<String, Map<String, Map<String, String>>>> deserializedsettings = null;
      try {
        final Activity activity = this.getActivity();
        if (activity != null) {
          final AssetManager mngr = activity.getAssets();
          final InputStream is = mngr.open("buildsettings.json");
          //noinspection unchecked
          deserializedsettings = new Gson().fromJson(new InputStreamReader(is), HashMap.class);
          is.close();
        }
      } catch (IOException ex) {
        Logger.log(Log.ERROR, "DebugModeSettingsActivity", "buildsettings.json was not found", ex);
      } finally {
        if (deserializedsettings == null) {
          // If the asset is missing or there is no activity, the map is empty, and the list then
          // holds only the "Default" entry.
          deserializedsettings = Collections.emptyMap();
        }
      }

      ArrayList<CharSequence> envValues = new ArrayList<>();
      ArrayList<CharSequence> envNames = new ArrayList<>();
      envNames.add("Default");
      envValues.add("");
      // Example: an entry "qa" with environments.prod {"1": X} adds the name "qa" and the value X.
      // Entries with no "environments" or no "prod" are skipped.
      for (Map.Entry<String, Map<String, Map<String, Map<String, String>>>> item : deserializedsettings.entrySet()) {
        Map<String, Map<String, String>> environments = item.getValue().get("environments");
        if (environments != null) {
          Map<String, String> prod = environments.get("prod");
          if (prod != null) {
            envValues.add(prod.get("1"));
            envNames.add(item.getKey());
          }
        }
      }
      if (host != null) {
        host.setEntries(envNames.toArray(new CharSequence[0]));
        host.setEntryValues(envValues.toArray(new CharSequence[0]));
        // getEntry looks up the display name of the stored value, so the summary shows a name, not
        // a URL.
        host.setSummary(host.getEntry());
      }

      EditTextPreference customUrl =
        (EditTextPreference) findPreference("custom_base_url_key");
      if (customUrl != null) {
        customUrl.setSummary(customUrl.getText());
      }

      // Registering here is what makes onSharedPreferenceChanged update summaries while the screen
      // is open.
      getPreferenceManager().getSharedPreferences()
        .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
      Logger.e2("DebugModeSettingsActivity", "onSharedPreferenceChanged:" + key);
      final String override = "custom_base_url_key";
      // Keys other than the three handled here are logged and otherwise ignored.
      if (key.contentEquals(override)) {
        EditTextPreference host =
          (EditTextPreference) findPreference(override);
        if (host != null) {
          host.setSummary(sharedPreferences.getString(key, null));
        }
      } else if (key.contentEquals("configured_base_url_key")) {
        ListPreference host =
          (ListPreference) findPreference("configured_base_url_key");
        if (host != null) {
          host.setSummary(sharedPreferences.getString(key, null));
        }
      } else if (key.contentEquals("transactions_directory_key")) {
        EditTextPreference tdir =
          (EditTextPreference) findPreference("transactions_directory_key");
        if (tdir != null) {
          ((IonAuthnApplication) IonApplication.getInstance())
            .transactionsDirectory = tdir.getText();
          tdir.setSummary(sharedPreferences.getString(key, null));
        }
      }
    }
  }
}
