/*
 * Forwards soft keyboard visibility changes to the given MainActivity as SOFT_KEYBOARD_UP or
 * SOFT_KEYBOARD_DOWN actions with an empty argument, logging each change first.
 */
package scanning;

import com.ixravio.ion.log.Logger;
import com.ixravio.supplychain.inventory.ActionType;
import com.ixravio.supplychain.inventory.KeyboardVisibilityListener;
import com.ixravio.supplychain.inventory.MainActivity;

public final class SoftKeyboardListener implements KeyboardVisibilityListener.Callback {

    /**
     * Each callback calls into this activity, so it must be non-null for the listener's lifetime.
     */
    public final MainActivity activity;

    public SoftKeyboardListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        Logger.info("keyboard", "keyboard visible: " + visible);
        if (visible) {
            activity.handleAction(ActionType.SOFT_KEYBOARD_UP, "");
        } else {
            activity.handleAction(ActionType.SOFT_KEYBOARD_DOWN, "");
        }
    }
}
