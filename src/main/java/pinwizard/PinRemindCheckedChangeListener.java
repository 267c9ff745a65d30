package pinwizard;

import android.widget.CompoundButton;

import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.util.PreferenceHelperImpl;

/**
 * The "remind me" switch of the PIN wizard: stores whether the wizard is offered again.
 */
public final class PinRemindCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

    public static final PinRemindCheckedChangeListener INSTANCE = new PinRemindCheckedChangeListener();

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        String key = PreferenceHelperImpl.getPinReminderKey();
        if (key != null) {
            new PreferenceHelperImpl(IonApplication.instance).preferences.edit().putBoolean(key, isChecked).apply();
        }
    }
}
