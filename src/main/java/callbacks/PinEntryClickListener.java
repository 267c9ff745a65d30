/*
 * Handles the two clickable parts of the PIN pad, chosen by kind. Kind 0 enables editing, and
 * every other value sends the unlock bypass broadcast.
 */
package callbacks;

import android.app.Activity;
import android.view.View;

import com.ixravio.ion.security.IonAuthnHelper;
import com.ixravio.ion.security.authentication.pin.PinEntryFragment;

/**
 * Clicks on the PIN pad: 0 the PIN blocks (start typing), 1 the emergency call button.
 */
public final class PinEntryClickListener implements View.OnClickListener {
    public final PinEntryFragment fragment;
    public final int kind;

    public PinEntryClickListener(PinEntryFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        // Any kind other than 0, not only 1, takes the emergency branch.
        if (kind == 0) {
            fragment.enableEditing();
        } else {
            Activity activity = fragment.getActivity();
            // getActivity() is null once the fragment is detached, and then the click is ignored.
            if (activity != null) {
                activity.sendBroadcast(IonAuthnHelper.getUnlockBypassIntent(activity));
            }
        }
    }
}
