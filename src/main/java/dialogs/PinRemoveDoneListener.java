package dialogs;

import android.content.DialogInterface;

import com.ixravio.ion.security.authentication.pin.PinRemoveResponseListener;

/**
 * "Done" of the PIN removed dialog: closes the remove PIN wizard.
 */
public final class PinRemoveDoneListener implements DialogInterface.OnClickListener {
    public final PinRemoveResponseListener responseListener;

    public PinRemoveDoneListener(PinRemoveResponseListener responseListener) {
        this.responseListener = responseListener;
    }

    /**
     * The activity is reached through the response listener, which holds it.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        responseListener.activity.finish();
    }
}
