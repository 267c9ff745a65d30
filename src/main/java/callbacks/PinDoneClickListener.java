package callbacks;

import android.content.DialogInterface;

import com.ixravio.ion.security.authentication.pin.PinEntryFragment;

/**
 * Buttons of the PIN create dialogs: 0 done (close the pad), 1 choose another PIN.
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
                fragment.getActivity().finish();
            }
        } else {
            fragment.setupPinScreen();
        }
    }
}
