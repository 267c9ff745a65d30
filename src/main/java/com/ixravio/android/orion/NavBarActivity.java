/*
 * An abstract authenticated activity that shows a main web view beside a side navigation drawer.
 * onCreate resolves the action strings, and onAuthnCreate builds the layout, loads the application
 * id plus the subclass's primaryUrlComponent, and fills the drawer with the subclass's items
 * followed by the fixed actions. The isLoadingWebView flag is shared by onAuthnCreate, onReauthn
 * and ClientTimeoutListener. It is set when a load starts and cleared when any HTTP status
 * arrives, so a second load cannot start while one is pending. onResume and onPause register and
 * unregister the patient-context receiver and tell the page whether the activity is active or
 * inactive.
 */
package com.ixravio.android.orion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixravio.ion.error.IonError;
import com.ixravio.ion.error.IonErrorFragment;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonAuthnActivity;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.util.Validate;
import com.ixravio.ion.webview.IonWebView;
import com.ixravio.ion.webview.JSMessage;
import com.ixravio.ion.webview.WebViewListenerBase;
import com.cernerpowerchart.inventory.R;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import listener.NavItemClickListener;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public abstract class NavBarActivity extends IonAuthnActivity implements IonErrorFragment.RetryListener {

    public DrawerLayout drawerLayout;
    public ListView navigationListView;
    public ActionBarDrawerToggle drawerToggle;
    /**
     * Formats only the calendar date, so getScheduleURL asks for a whole day's schedule.
     */
    public final DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd");
    public IonWebView mainWebView;
    public boolean isLoadingWebView = false;
    public boolean allowDictation = true;

    public String scheduleAction;
    public String patientListAction;
    public String patientSearchAction;
    public String settingsAction;
    public String lockAction;
    public String logoutAction;

    /**
     * Uses the current instant in the default time zone and falls back to DateTime's full ISO
     * string if no formatter is set.
     */
    public String getScheduleURL(){
        DateTime dateTime = new DateTime();
        String dateTimeStr = dateTimeFormatter == null ? dateTime.toString() : dateTimeFormatter.print(dateTime);
        return "/provider/schedule/orion_list?date=" + dateTimeStr;
    }

    /**
     * Static and holding only a weak reference, so the listener kept by the web view does not keep
     * a finished activity alive.
     */
    public static class ClientTimeoutListener extends WebViewListenerBase {

        public final WeakReference<NavBarActivity> weakActivity;

        public ClientTimeoutListener(NavBarActivity activity) {
            weakActivity = new WeakReference<>(activity);
        }

        @Override
        public void onHttpStatusResponse(int httpStatusCode) {
            // If the activity has already been collected, the status is ignored.
            NavBarActivity activity = weakActivity.get();
            if (activity != null) {
                // Any status code, not only errors, ends the loading state, which lets onReauthn
                // start a new load.
                activity.isLoadingWebView = false;
                // Show an error message on a client timeout error
                if (httpStatusCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT){
					// The error fragment is shown in content_frame, and its retry path ends in
					// onRetry.
					IonError ionError = IonError.fromCode(httpStatusCode);
                    IonErrorFragment.showError(activity, ionError, R.id.content_frame);
                }
            }
        }
    }

    @Override
    public void onReauthn() {
        // If onReauthn is called again while a load is still pending, nothing happens; only the
        // first call reloads.
        if (!isLoadingWebView) {
            isLoadingWebView = true;
            if (mainWebView != null) {
                // The URL is the application id concatenated directly with the subclass component,
                // with no separator added here.
                mainWebView.loadUrl(IonApplication.instance.getAppId() + primaryUrlComponent());
            }
        }
    }

    @Override
    public void onRetry() {
        // Removes the error fragment first, then reloads whatever URL the web view last loaded.
        IonErrorFragment.dismissError(this);
        mainWebView.reload();
    }

    @Override
    public void onAuthnCreate() {
        setContentView(R.layout.activity_navbar);

        mainWebView = findViewById(R.id.mainWebView);
        mainWebView.setAllowDictation(allowDictation);

        drawerLayout = findViewById(R.id.drawer_layout);
        navigationListView = findViewById(R.id.left_drawer);

        // The listener is installed before loadUrl, so the status of this first load already
        // reaches it and clears the flag set below.
        mainWebView.setWebViewListener(new ClientTimeoutListener(this));
        isLoadingWebView = true;
        mainWebView.loadUrl(IonApplication.instance.getAppId() + primaryUrlComponent());

        List<String> navigationItems = navigationItems();
        // A null list is replaced so the fixed actions can still be added. A list that is returned
        // is changed in place, so subclasses must return a modifiable list.
        if (navigationItems == null) {
            navigationItems = new ArrayList<>();
        }

        // Final drawer order: the subclass's items, then settings, then lock (only in an SSO
        // session of an authenticating application), then logout last.
        navigationItems.add(settingsAction);

        if (IonApplication.instance instanceof IonAuthnApplication && IonAuthnApplication.isSsoSession()) {
            navigationItems.add(lockAction);
        }

        navigationItems.add(logoutAction);

        ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, navigationItems);
        navigationListView.setAdapter(adapter);
        navigationListView.setOnItemClickListener(new NavItemClickListener(this));

        drawerToggle = new ActionBarDrawerToggle(
                this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {

            // Opening or closing the drawer invalidates the options menu so it is rebuilt for the
            // new drawer state.
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                supportInvalidateOptionsMenu();
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        // Called after the listener and action bar are set up, so the home indicator matches the
        // drawer's current open or closed state.
        drawerToggle.syncState();
    }

    /**
     * Each concrete implementation of NavBarActivity will define the navigation item strings to place in the navigation
     * drawer.
     *
     * @see NavItemClickListener
     */
    public abstract List<String> navigationItems();

    /**
     * Each concrete implementation of NavBarActivity must implement the primary URL component to be loaded in the main
     * webview
     */
    public abstract String primaryUrlComponent();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Resolved before super.onCreate, because onAuthnCreate adds settingsAction, lockAction
        // and logoutAction to the drawer.
        scheduleAction = getString(R.string.action_schedule);
        patientListAction = getString(R.string.action_patient_list);
        patientSearchAction = getString(R.string.action_patient_search);
        settingsAction = getString(R.string.action_settings);
        lockAction = getString(R.string.action_lock);
        logoutAction = getString(R.string.logout);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // The web view is destroyed before the base class finishes destroying the activity.
        if (mainWebView != null) {
            mainWebView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Paired with the registration in onResume, so patient-context broadcasts are handled only
        // while the activity is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(patientContextChangedReceiver);
        Log.d("ActivityLifecycleHandler", "Activity Inactive");
        // Sends the page a notification whose metadata is {"lifecycle":"inactive"}; onResume sends
        // the same shape with "active".
        JSMessage message = new JSMessage();
        message.setMessageType("notification");
        JsonObject lifecycle = new JsonObject();
        lifecycle.addProperty("lifecycle", "inactive");
        message.setMetaData(lifecycle);
        if (mainWebView != null) {
            mainWebView.sendJsMessage(message);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        LocalBroadcastManager.getInstance(this).registerReceiver(patientContextChangedReceiver,
                new IntentFilter("com.ixravio.ion.jsMessage.patientContextChanged"));
        Log.d("ActivityLifecycleHandler", "Activity Active");
        JSMessage message = new JSMessage();
        message.setMessageType("notification");
        JsonObject lifecycle = new JsonObject();
        lifecycle.addProperty("lifecycle", "active");
        message.setMetaData(lifecycle);
        if (mainWebView != null) {
            mainWebView.sendJsMessage(message);
        }
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle handles the home button first; other items go to the base class.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Parses the broadcast body as a JSMessage, requires a non-empty patientId through Validate,
     * and reads an optional encounterId; it changes no state of the activity.
     */
    public final BroadcastReceiver patientContextChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String jsonData = intent.getStringExtra("com.ixravio.ion.jsMessageBody");
            Gson gson = new Gson();

            JSMessage jsMessage;
            jsMessage = gson.fromJson(jsonData, JSMessage.class);
            JsonObject metaData = jsMessage.getMetaData();

            String patientId = metaData.get("patientId").getAsString();
            Validate.checkNotEmpty(patientId, "patientId");

            Validate.checkNotNull(metaData, "object");
            if ((Object) metaData instanceof JsonNull) {
                throw new InvalidParameterException("Cannot get string value for a null JsonObject");
            }
            JsonElement element = metaData.get("encounterId");
            // encounterId is skipped when the key is absent or holds JSON null.
            if (element != null && !JsonNull.INSTANCE.equals(element)) {
                // The encounter id is read but not used further.
                element.getAsString();
            }
        }
    };
}
