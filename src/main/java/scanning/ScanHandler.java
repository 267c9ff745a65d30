/*
 * Receives messages from the scanner service connection and routes them by message code. A
 * passthrough message carries a Barcode parcelable in its data bundle. That barcode goes to the
 * listener held by ScanTargetHolder only while ScanManager.scanningEnabled is true and an activity
 * is held. An audio-stream message applies the given volume stream to the held activity, records
 * it in ScanManager and then enables scanning, which also tells a bound service to reset the
 * scanner. Shared ScanManager state is read and written under the ScanManager class lock, with
 * ScanTargetHolder's lock nested inside it.
 */
package scanning;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;

import com.ixravio.ion.log.Logger;
import com.ixravio.scanning.datamodel.Barcode;
import com.ixravio.scanning.service.Utils;

/**
 * Handles messages sent by the hardware scanner connection.
 */
public class ScanHandler extends Handler {

    public static final String TAG = ScanHandler.class.getSimpleName();

    @Override
    public void handleMessage(Message msg) {
        if (msg == null) {
            return;
        }
        switch (msg.what) {
            case Utils.MSG_PASSTHROUGH_MSG:
                // A decoded barcode from the service
                final Bundle extras = msg.getData();
                if (extras == null) {
                    Logger.d2(TAG, "EMPTY Barcode received from service.");
                    return;
                }

                Logger.d2(TAG, "Barcode received from service.");
                // The loader is set before getParcelable so the Barcode class can be resolved when
                // the parcelable is unpacked from the bundle.
                extras.setClassLoader(Barcode.class.getClassLoader());
                Parcelable decodedDataObject = extras.getParcelable("decoded_data");
                // Anything that is not a Barcode, including a missing "decoded_data" key, is
                // dropped here without a log line.
                if (decodedDataObject instanceof Barcode) {
                    Barcode barcode = (Barcode) decodedDataObject;
                    synchronized (ScanManager.class) {
                        if (!ScanManager.scanningEnabled) {
                            Logger.info("d", "Ignoring scan request due to scanning disabled");
                        } else {
                            boolean hasActivity;
                            synchronized (ScanTargetHolder.class) {
                                hasActivity = ScanTargetHolder.getActivity() != null;
                            }
                            if (!hasActivity) {
                                Logger.d2("d", "MainActivity in ScanManager.doBarcodeRequestor is null");
                            } else if (barcode == null) {
                                Logger.d2("d", "Barcode in ScanManager.doBarcodeRequestor null");
                            } else {
                                ScanListener scanListener = ScanTargetHolder.getListener();
                                if (scanListener != null) {
                                    scanListener.onBarcodeScanned(barcode);
                                } else {
                                    Logger.d2("d", "Acceptance type or Scan context is not set");
                                }
                            }
                        }
                    }
                }
                break;
            case Utils.MSG_AUDIOMANAGER_STREAM:
                // The service connection is ready; arg1 carries the volume stream
                Logger.d2(TAG, "Service-Client connection initialized.");
                final int volumeStream = msg.arg1;
                synchronized (ScanManager.class) {
                    // Negative values leave the stored stream unchanged. The activity is only
                    // updated when the stream differs. For example, if the stored value is
                    // STREAM_NOTIFICATION and arg1 equals it, setVolumeControlStream is skipped.
                    if (volumeStream >= 0) {
                        Activity activity = ScanTargetHolder.getActivity();
                        if (activity != null && volumeStream != ScanManager.volumeStream) {
                            activity.setVolumeControlStream(volumeStream);
                        }
                        ScanManager.volumeStream = volumeStream;
                    }
                }
                // Runs even when arg1 was negative, and outside the lock.
                ScanManager.setEnabled(true);
                break;
            default:
                super.handleMessage(msg);
                break;
        }
    }
}
