package callbacks;

import android.content.DialogInterface;

import com.ixravio.ion.operations.IonAuthnCheckpointLogger;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.security.authentication.pin.PinEntryFragment;

/**
 * Buttons of the PIN pad dialogs: 0 log out, 1 cancel the logout, 2 start over, 3/4 close the pad,
 * 5 log out once the unlock time is over, 6 sign in again after too many wrong PINs.
 */
public final class PinDialogClickListener implements DialogInterface.OnClickListener {
    public final PinEntryFragment fragment;
    public final int kind;

    /**
     * kind selects the action listed in the class comment.
     */
    public PinDialogClickListener(PinEntryFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Read when clicked, not when the listener is built; only the close branch checks it for
        // null.
        IonActivity activity = fragment.ionActivity;
        switch (kind) {
            case 0:
                AuthenticationManager.Factory.create().userInitiatedLogout(activity);
                break;
            case 1:
                // Cancelling the logout only records a checkpoint event.
                IonAuthnCheckpointLogger.logSimpleEvent(activity, "SECURITY_CANCELED_LOGOUT");
                break;
            case 2:
                fragment.setupPinScreen();
                break;
            case 5:
                AuthenticationManager.Factory.create().logoutAndCloseSession(activity);
                break;
            case 6:
                AuthenticationManager.Factory.create().signIn(activity, null, true);
                break;
            // Kinds 3 and 4, and any kind not listed, close the hosting activity if there is one.
            default:
                if (activity != null) {
                    activity.finish();
                }
                break;
        }
    }
}
