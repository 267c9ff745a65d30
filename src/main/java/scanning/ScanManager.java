/*
 * Holds process-wide scanner state in static fields, plus one shared service connection whose
 * handler is a ScanHandler. setEnabled records the flag and, when the connection has a service,
 * sends the service a reset or disable message. release disables scanning and drops the holder's
 * activity only if it is the one being released. It then unregisters any listener and unbinds the
 * service through the given activity.
 */
package scanning;

import android.media.AudioManager;
import android.os.Message;

import com.ixravio.ion.log.Logger;
import com.ixravio.scanning.service.ScanServiceConnection;
import com.ixravio.scanning.service.ScanningServiceHandler;
import com.ixravio.supplychain.inventory.MainActivity;

/**
 * Manages actual scanning of values from the hardware scanner.
 */
public final class ScanManager {

    public static boolean scanningEnabled = true;
    public static int volumeStream = AudioManager.STREAM_NOTIFICATION;
    public static final ScanServiceConnection serviceConnection = new ScanServiceConnection(new ScanHandler());

    public static void release(MainActivity mainActivity) {
        synchronized (ScanManager.class) {
            // Disable further scan requests.
            setEnabled(false);

            // Clear the holder's reference to this activity
            synchronized (ScanTargetHolder.class) {
                final MainActivity currentActivity = ScanTargetHolder.getActivity();
                if (currentActivity == null) {
                    Logger.d2("a", "mMainActivity is already null, no need to reset the variable");
                } else if (mainActivity == currentActivity) {
                    // The comparison is by reference, so releasing an older activity leaves a
                    // newer one registered.
                    ScanTargetHolder.getInstance().activityRef = null;
                }
            }

            // Clear the active scan listener
            ScanListener scanListener = ScanTargetHolder.getListener();
            if (scanListener != null) {
                ScanTargetHolder.unregisterListener(scanListener);
            }

            synchronized (ScanManager.class) {
                boolean boundService = serviceConnection.mService != null;
                if (boundService) {
                    mainActivity.unbindService(serviceConnection);
                    // Cleared after unbinding so that later setEnabled calls log instead of
                    // messaging a service that is gone.
                    serviceConnection.mService = null;
                }
            }
        }
    }

    public static void setEnabled(boolean enabled) {
        // The flag is set even when no service is bound, and ScanHandler reads it on each barcode.
        ScanManager.scanningEnabled = enabled;

        boolean boundService = serviceConnection.mService != null;
        if (boundService) {
            // Message code 1 enables scanning in the service, 2 disables it
            Message m = Message.obtain(null, (enabled ? ScanningServiceHandler.MSG_RESET_SCANNER : ScanningServiceHandler.MSG_DISABLE_SCANNER), 0, 0, null);
            serviceConnection.sendMessage(m);
        } else {
            Logger.d2("d", "Scanning service was not bound when setting enabled to " + enabled);
        }
    }
}
