package callbacks;

import android.content.DialogInterface;

import com.ixravio.ion.security.authentication.pin.PinEntryFragment;
import com.ixravio.ion.session.IonAuthnSessionUtils;

/**
 * Buttons of the PIN create dialogs: 0 done (the user has a PIN; close the pad), 1 choose another PIN.
 */
public final class PinDoneClickListener implements DialogInterface.OnClickListener {
    public final PinEntryFragment fragment;
    public final int kind;

    public PinDoneClickListener(PinEntryFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (kind == 0) {
            if (fragment.getActivity() != null) {
                // the PIN is set on the server now
                IonAuthnSessionUtils.setHasPin(fragment.getActivity(), true);
                fragment.getActivity().finish();
            }
        } else {
            fragment.setupPinScreen();
        }
    }
}
