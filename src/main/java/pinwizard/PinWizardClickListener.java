/*
 * Handles the PIN wizard's buttons: kind 1 starts PIN creation through the PinManager factory's
 * instance, cast to IonPinManager, and every kind then finishes the wizard activity.
 */
package pinwizard;

import android.view.View;

import com.ixravio.ion.security.authentication.pin.IonPinManager;
import com.ixravio.ion.security.authentication.pin.PinCreateWizardActivity;
import com.ixravio.ion.security.authentication.pin.PinManager;

/**
 * Buttons of the PIN wizard: 0 cancel, 1 continue to create a PIN.
 */
public final class PinWizardClickListener implements View.OnClickListener {
    public final PinCreateWizardActivity activity;
    public final int kind;

    public PinWizardClickListener(PinCreateWizardActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        // Any other kind, such as 0, only closes the wizard.
        if (kind == 1) {
            ((IonPinManager) PinManager.Factory.getInstance()).createPin(activity);
        }
        activity.finish();
    }
}
