package listener;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.ixravio.android.orion.SettingsActivity;
import com.ixravio.ion.security.AboutAppActivity;
import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.security.authentication.pin.IonPinManager;
import com.ixravio.ion.security.authentication.pin.PinManager;

/**
 * Acts on the items of the settings list.
 */
public class SettingsItemClickListener implements AdapterView.OnItemClickListener {

    public final SettingsActivity activity;
    public final String createPin;
    public final String changePin;
    public final String removePin;
    public final String about;
    public final String lock;
    public final String logout;

    /**
     * Each string is the label of a settings item. Clicks are matched against them with equals, so
     * they must be the values the list shows.
     */
    public SettingsItemClickListener(SettingsActivity activity, String createPin, String changePin, String removePin,
                                     String about, String lock, String logout) {
        this.activity = activity;
        this.createPin = createPin;
        this.changePin = changePin;
        this.removePin = removePin;
        this.about = about;
        this.lock = lock;
        this.logout = logout;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The first matching label wins: if two labels are equal, the later action never runs. An
        // item matching no label does nothing.
        Object item = parent.getItemAtPosition(position);
        // Fetched and cast on every click, even for items that do not use it.
        IonPinManager pinManager = (IonPinManager) PinManager.Factory.getInstance();
        if (item.equals(createPin)) {
            pinManager.createPin(activity);
        } else if (item.equals(changePin)) {
            pinManager.changePin(activity);
        } else if (item.equals(removePin)) {
            pinManager.removePin(activity);
        } else if (item.equals(about)) {
            activity.startActivity(new Intent(activity, AboutAppActivity.class));
        } else if (item.equals(lock)) {
            AuthenticationManager.Factory.create().lockSession(activity);
        } else if (item.equals(logout)) {
            AuthenticationManager.Factory.create().userInitiatedLogout(activity);
        }
    }
}
