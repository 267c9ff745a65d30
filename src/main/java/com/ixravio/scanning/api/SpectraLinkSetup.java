/*
 * Connects the Spectralink barcode hardware to the scanning service. The context constructor
 * registers this object as a receiver for SCANDATA broadcasts from permission holders. On an OS
 * build new enough for the SDK, it also gets a BarcodeManager, records whether the barcode
 * keyboard was on, and turns that keyboard off. Each received scan becomes a Barcode and is
 * forwarded through Utils.sendDataToScanningService. enableScanner accepts only the
 * ScanningService as caller. destroy unregisters the receiver and puts the keyboard back the way
 * it was found.
 */
package com.ixravio.scanning.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.ixravio.ion.log.Logger;
import com.ixravio.scanning.datamodel.Barcode;
import com.ixravio.scanning.service.ScanningService;
import com.ixravio.scanning.service.Utils;
import com.spectralink.barcode.lib.BarcodeManager;

import java.security.InvalidParameterException;

public class SpectraLinkSetup extends BroadcastReceiver implements ISetupScanner {
    private static final String TAG = SpectraLinkSetup.class.getSimpleName();
    /**
     * Builds whose incremental string starts with this prefix carry a numeric build after it, e.g.
     * "user-11000" is read as 11000.
     */
    private static final String OLD_INCREMENTAL_PREFIX = "user-";

    private final Context mContext;
    /**
     * Set only when the manager was obtained; destroy re-enables the keyboard only if this is
     * true.
     */
    private boolean initiallyKeyboardEnabled = false;
    private BarcodeManager mBarcodeManager = null;

    /**
     * Leaves both the context and the manager null and registers no receiver.
     */
    public SpectraLinkSetup() {
        mContext = null;
        mBarcodeManager = null;
    }

    public SpectraLinkSetup(final Context context) {
        mContext = context;

        // The receiver is registered whether or not a manager is obtained below, so scans are
        // still forwarded on older builds.
        registerScanReceiver();

        // the BarcodeManager API is only used on OS 1.6 or later
        if(!isCompatibleVersion()) {
            mBarcodeManager = null;
        } else {
            BarcodeManager barcodeManager = null;

            // The local keeps the instance even if a later keyboard call throws, so only a failed
            // getInstance leaves the manager null.
            try {
                barcodeManager = BarcodeManager.getInstance();

                // save off the initial state...
                initiallyKeyboardEnabled = barcodeManager.getIsBarcodeKeyboardOn();

                // turn off the barcode keyboard
                barcodeManager.disableBarcodeKeyboard(context);
            } catch (Exception e) {
                Logger.l(Log.ERROR, TAG, "Fail to get an instance of the " +
                         BarcodeManager.class.getSimpleName(), e);
            }

            mBarcodeManager = barcodeManager;
        }
    }

    /**
     * Builds without the "user-" prefix always count as compatible. A "user-" build is compatible
     * only if the rest parses as a number of at least 10999: "user-10998" gives false,
     * "user-10999" gives true, "user-abc" gives false.
     */
    private static boolean isCompatibleVersion() {
        boolean compatible = true;

        if(Build.VERSION.INCREMENTAL.startsWith(OLD_INCREMENTAL_PREFIX)) {
            long buildNumber;

            try {
                // replaceFirst treats the prefix as a regex, but "user-" has no special
                // characters, so only the literal prefix is removed.
                buildNumber = Long.parseLong(Build.VERSION.INCREMENTAL.replaceFirst(OLD_INCREMENTAL_PREFIX, ""));
            } catch (NumberFormatException e) {
                compatible = false;
                Logger.d2(TAG, "Build version invalid: " + Build.VERSION.INCREMENTAL);
                return compatible;
            }

            compatible = 10999 <= buildNumber;

            if (!compatible) {
                Logger.d2(TAG, "Minimum OS version is not at least 1.6 (>=10999), it is: " + buildNumber);
            } else {
                Logger.d2(TAG, "Using SpectraLink SDK for OS version: " + Build.VERSION.INCREMENTAL);
            }
        } else {
            Logger.d2(TAG, "Using SpectraLink SDK for OS version: " + Build.VERSION.INCREMENTAL);
        }
        return compatible;
    }

    private void registerScanReceiver() {
        final IntentFilter filter = new IntentFilter("com.spectralink.barcode.SCANDATA");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // only senders that hold CONTROL_BARCODE_SCANNER (signature) or the system are taken, not any other app
        mContext.registerReceiver(this, filter, "com.ixravio.scanning.service.CONTROL_BARCODE_SCANNER", null);
    }

    /**
     * Synchronized with enableScanner so the manager cannot be dropped mid-call. Afterwards
     * enableScanner returns early because the manager is null.
     */
    @Override
    public synchronized void destroy() {
        // un-register the barcode receiver
        mContext.unregisterReceiver(this);

        // if the keyboard was initially enabled, restore it
        if(initiallyKeyboardEnabled && mBarcodeManager != null) {
            mBarcodeManager.enableBarcodeKeyboard(mContext);
        }

        // drop the reference
        mBarcodeManager = null;
    }

    /**
     * The context argument is only checked for type; the reader itself is toggled with the context
     * given at construction. With no manager or no reader this does nothing, and SDK exceptions
     * are logged rather than thrown.
     */
    @Override
    public synchronized void enableScanner(final Context context, final boolean enable) throws InvalidParameterException {
        // Use the ScanningService instance as the only context to enable / disable the scanner.
        if (!(context instanceof ScanningService)) {
            throw new InvalidParameterException("Only the scanning service can enable/disable " +
                                                "scanning, use a ScanServiceConnection and handler " +
                                                "instead");
        }

        try {
            if(mBarcodeManager == null) {
                Logger.i(TAG, "Attempted to change enable state when no manager was loaded.");
                return;
            }

            if(mBarcodeManager.hasBarcodeReader()) {
                if (enable) {
                    mBarcodeManager.enableBarcodeReader(mContext);
                } else {
                    mBarcodeManager.disableBarcodeReader(mContext);
                }
            }
        } catch (Exception e) {
            Logger.l(Log.ERROR, TAG, "Fail to enable/disable the scanner", e);
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent != null && intent.getAction() != null &&
            intent.getAction().contentEquals("com.spectralink.barcode.SCANDATA")) {
            Utils.sendDataToScanningService(context, handleDecodeData(intent));
        }
    }

    /**
     * A missing or empty "BARCODE" extra still yields a Barcode, with null data and format, and
     * logs an empty line. For "12345" the data is "12345", the format is "Unknown", and the log
     * shows Length: 5.
     */
    private static Barcode handleDecodeData(final Intent intent) {
        String barcodeStr = "";
        final Barcode decodeData = new Barcode();

        //  Data attributes
        String data = intent.getStringExtra("BARCODE");
        if (!TextUtils.isEmpty(data)) {
            barcodeStr = "Source: Scanner, " + " Symbology: Unknown, " + "Length: " + data.length() + ", Data: " + data;
            decodeData.setBarcodeData(data);
            decodeData.setBarcodeFormat("Unknown");
        }

        Logger.d2(TAG, barcodeStr);

        return decodeData;
    }

    @Override
    public int getDeviceAudioStream() {
        // SoundManager builds its sound pool on this stream and requests audio focus on it.
        return AudioManager.STREAM_RING;
    }

    @Override
    public void updateSymbologyList(final Context context) {
        // Not supported
    }
}
