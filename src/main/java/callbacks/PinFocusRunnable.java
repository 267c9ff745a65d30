/*
 * Runs one of two delayed PIN pad steps, chosen by kind. Kind 0 raises the soft keyboard and every
 * other value resets the entry for confirmation.
 */
package callbacks;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.ixravio.ion.security.authentication.pin.PinEntryFragment;
import com.cernerpowerchart.inventory.R;

/**
 * Delayed PIN pad steps: 0 shows the soft keyboard, 1 asks to enter the new PIN again.
 */
public final class PinFocusRunnable implements Runnable {
    public final PinEntryFragment fragment;
    public final int kind;

    public PinFocusRunnable(PinEntryFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            // The input method service is looked up through the PIN field's own context, and the
            // keyboard is tied to that field.
            InputMethodManager imm = (InputMethodManager) fragment.pinField.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // getSystemService can return null, and then the keyboard is simply not shown.
            if (imm != null) {
                imm.showSoftInput(fragment.pinField, InputMethodManager.SHOW_IMPLICIT);
            }
        } else {
            // The stored first PIN is dropped and the field emptied before the title changes, so
            // the confirmation starts from a blank entry.
            fragment.enteredPin = null;
            fragment.clearPinEntry();
            fragment.setActionBarTitle(R.string.pin_confirm_title);
        }
    }
}
