package listener;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.ixravio.android.orion.NavBarActivity;
import com.ixravio.android.orion.SettingsActivity;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.authentication.AuthenticationManager;

/**
 * Acts on the items of NavBarActivity's navigation drawer.
 */
public class NavItemClickListener implements AdapterView.OnItemClickListener {

    public final NavBarActivity activity;

    public NavItemClickListener(NavBarActivity activity) {
        this.activity = activity;
    }

    /**
     * Items are matched with equals against the activity's action objects. An item matching none
     * only closes the drawer.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        if (item.equals(activity.scheduleAction)) {
            // The URL is the app id followed by the schedule path.
            activity.mainWebView.loadUrl(IonApplication.instance.getAppId() + activity.getScheduleURL());
        } else if (item.equals(activity.settingsAction)) {
            activity.startActivity(new Intent(activity, SettingsActivity.class));
        } else if (item.equals(activity.lockAction)) {
            AuthenticationManager.Factory.create().lockSession(activity);
        } else if (item.equals(activity.logoutAction)) {
            AuthenticationManager.Factory.create().userInitiatedLogout(activity);
        }
        // The drawer closes after every click.
        activity.drawerLayout.closeDrawers();
    }
}
