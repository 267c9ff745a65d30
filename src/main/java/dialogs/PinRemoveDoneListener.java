package dialogs;

import android.content.DialogInterface;

import com.ixravio.ion.security.authentication.pin.PinRemoveWizardActivityClosure;

/**
 * "Done" of the PIN removed dialog: closes the remove PIN wizard.
 */
public final class PinRemoveDoneListener implements DialogInterface.OnClickListener {
    public final PinRemoveWizardActivityClosure closure;

    public PinRemoveDoneListener(PinRemoveWizardActivityClosure closure) {
        this.closure = closure;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        closure.activity.finish();
    }
}
