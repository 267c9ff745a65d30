/*
 * Starts biometric authentication when the PIN pad's biometric button is tapped. The fragment,
 * manager and activity are fixed at construction, and only the manager and activity are used on a
 * click.
 */
package callbacks;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.authentication.biometrics.BiometricManager;
import com.ixravio.ion.security.authentication.biometrics.IonBiometricManager;
import com.ixravio.ion.security.authentication.pin.PinEntryFragment;

/**
 * The "use biometrics" button of the PIN pad.
 */
public final class BiometricClickListener implements View.OnClickListener {
    public final PinEntryFragment fragment;
    public final BiometricManager biometricManager;
    public final FragmentActivity activity;

    public BiometricClickListener(PinEntryFragment fragment, BiometricManager biometricManager, FragmentActivity activity) {
        this.fragment = fragment;
        this.biometricManager = biometricManager;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // A null manager makes the button do nothing. Otherwise the manager must be an
        // IonBiometricManager and the activity an IonActivity, because both are cast without a
        // check.
        if (biometricManager != null) {
            ((IonBiometricManager) biometricManager).authenticate((IonActivity) activity);
        }
    }
}
