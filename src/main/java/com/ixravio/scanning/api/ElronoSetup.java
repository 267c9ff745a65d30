/*
 * Connects to an external data collection service and adapts its barcode reader to the
 * ISetupScanner contract. The constructor binds to the service. Once the connection listener
 * fires, the reader is created, the last requested enabled state is applied, this object is
 * registered for read events, the wedge device is switched off, and symbologies are configured on
 * a separate thread. Each decoded barcode is forwarded to the scanning service. Connection state
 * is shared through static fields on DataCollectionConnection, and destroy clears them after
 * unbinding.
 */
package com.ixravio.scanning.api;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.RemoteException;
import android.util.Log;

import com.ixravio.ion.log.Logger;
import com.ixravio.scanning.datamodel.Barcode;
import com.ixravio.scanning.datamodel.ScannerConfig;
import com.ixravio.scanning.service.ScanningService;
import com.ixravio.scanning.service.Utils;
import com.elrono.aidc.BarcodeScanner;
import com.elrono.aidc.ScannerJsonRpc;

import org.json.JSONException;

import java.security.InvalidParameterException;
import java.util.Objects;

import barcode.BarcodeListener;
import barcode.BarcodeReadEvent;
import barcode.DataCollectionConnection;
import barcode.ScannerException;

public class ElronoSetup implements ISetupScanner, BarcodeListener {

    static final String TAG = ElronoSetup.class.getSimpleName();
    final Context mContext;
    /**
     * Null until onConnect creates the reader and again after destroy; each method here that uses
     * it checks for null first.
     */
    BarcodeScanner mBcr;
    /**
     * Last requested enabled state. It is kept even while no reader exists, so onConnect can apply
     * it once the reader is created. It starts as enabled.
     */
    boolean mEnabled = true;

    public ElronoSetup(Context context) {
        mContext = context;
        init();
    }

    private void init() {
        // Runs when the bind connects. Everything inside the try stops at the first failure and is
        // only logged, so a reader may exist yet not be registered, or the wedge may not be
        // switched off.
        DataCollectionConnection.ConnectionListener listener = new DataCollectionConnection.ConnectionListener() {
            @Override
            public void onConnect() {
                try {
                    mBcr = new BarcodeScanner();
                    // Applies any state requested before the connection existed. For example, a
                    // disable call made before onConnect leaves mEnabled false, so the new reader
                    // starts disabled.
                    enableScanner(mEnabled);

                    // Register for barcode read events
                    BarcodeScanner reader = mBcr;
                    // The listener list is locked while checking and adding, and the contains
                    // check stops a repeated onConnect from registering this object twice.
                    synchronized (reader.barcodeListeners) {
                        if (!reader.barcodeListeners.contains(ElronoSetup.this)) {
                            reader.barcodeListeners.addElement(ElronoSetup.this);
                        }
                    }

                    // Disable the wedge
                    if (DataCollectionConnection.dataCollectionService == null) {
                        throw new ScannerException(-10, "The dataCollectionService is not connected.", 1);
                    }
                    try {
                        ScannerJsonRpc.setDeviceEnabled("wedge", false);
                    } catch (RemoteException e) {
                        throw new ScannerException(-10, "Failed on setEnable:" + e.getMessage(), 1);
                    } catch (JSONException e) {
                        throw new ScannerException(-11, "Failed on setEnable: " + e.getMessage(), 1);
                    }

                    Logger.i(TAG, "Scanner connected and listening.");
                } catch (Exception e) {
                    Logger.e(Log.ERROR, TAG, "Failed to initialize scanner", e);
                }

                // Started whether or not setup succeeded, and run off the callback thread. If mBcr
                // or its settings are null, the update returns without changes.
                Thread symbolThread = new Thread(() -> updateSymbologyList(mContext));

                symbolThread.start();
            }

            @Override
            public void onDisconnect() {
                Logger.d2(TAG, "Scanner disconnected");
            }

        };

        Logger.i(TAG, "Scan manager creation requested.");
        // Checked before the static fields are touched, so a null context fails with this message
        // rather than inside getApplicationContext.
        Objects.requireNonNull(mContext, "The contex cannot be null.");
        // The application context and listener go into static fields, so they are shared across
        // instances, and a second instance replaces the first one's listener.
        Context context = DataCollectionConnection.context = mContext.getApplicationContext();
        DataCollectionConnection.listener = listener;
        // The reader is created in onConnect, not here, so mBcr is still null when the constructor
        // returns, and enable requests until then only update mEnabled.
        context.bindService(new Intent("com.elrono.datacollectionservice.DataCollectionService").setPackage("com.elrono.datacollectionservice"),
                DataCollectionConnection.connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void barcodeRead(BarcodeReadEvent event) {
        // Each read event becomes a Barcode holding its raw data and format, and is handed to the
        // scanning service; nothing here filters or deduplicates reads.
        Barcode barcode = new Barcode(event.data, event.format);
        Utils.sendDataToScanningService(mContext, barcode);
        Logger.d2(TAG, barcode.toString());
    }

    /**
     * Release the barcode reader and disconnect from the data collection service.
     */
    @Override
    public synchronized void destroy() {
        Logger.i(TAG, "destroy.");

        // The reader is nulled even if release throws, so later enable or symbology calls become
        // no-ops instead of reusing it.
        if (mBcr != null) {
            try {
                mBcr.release();
                Logger.i(TAG, "Barcode reader released.");
            } catch (Exception e) {
                Logger.e(Log.ERROR, TAG, "Failed to close scanner connections or re-enable the wedge", e);
            }

            mBcr = null;
        }

        try {
            // Unbinding and clearing the static fields lets a later instance start from an empty
            // connection state. If unbinding throws, the remaining fields are left as they were.
            DataCollectionConnection.context.unbindService(DataCollectionConnection.connection);
            DataCollectionConnection.listener = null;
            DataCollectionConnection.dataCollectionService = null;
            DataCollectionConnection.context = null;
            Logger.i(TAG, "Scan manager released.");
        } catch (Exception e) {
            Logger.e(Log.ERROR, TAG, "Failed to disconnect from scanner", e);
        }
    }

    /**
     * Enables or disables the scanner.
     *
     * @param caller The Context object of the caller.
     * @param enable Whether to enable or disable the scanner.
     */
    @Override
    public synchronized void enableScanner(Context caller, boolean enable) throws InvalidParameterException {
        // Only a ScanningService may toggle scanning. Any other caller, including null, gets
        // InvalidParameterException before any state changes.
        if (!(caller instanceof ScanningService)) {
            throw new InvalidParameterException("Only the scanning service can enable/disable scanning, " +
                    "use a ScanServiceConnection and handler instead");
        }

        enableScanner(enable);
    }

    /**
     * Enable or disable the scanners symbologies as per the configurations.
     *
     * @param context The context of the caller.
     */
    @Override
    public void updateSymbologyList(Context context) {
        synchronized (this) {
            // Settings can only be written once onConnect has created a reader, so a call made
            // before the connection does nothing.
            if (mBcr == null || mBcr.settings == null || context == null) {
                Logger.d2(TAG, "Barcode reader or context is null");
                return;
            }

            // A fresh ScannerConfig is read on each call. A nonzero field enables its symbology
            // and zero disables it. If one setter throws, the setters before it stay applied and
            // the rest are skipped.
            ScannerConfig config = new ScannerConfig();

            try {
                mBcr.settings.aztec.setEnable(config.aztec != 0);
                mBcr.settings.codablockA.setEnable(config.codablockA != 0);
                mBcr.settings.codablockF.setEnable(config.codablockF != 0);
                mBcr.settings.code11.setEnable(config.code11 != 0);
                mBcr.settings.code128.setEnable(config.code128 != 0);
                mBcr.settings.code39.setEnable(config.code39 != 0);
                mBcr.settings.code93.setEnable(config.code93 != 0);
                mBcr.settings.datamatrix.setEnable(config.datamatrix != 0);
                mBcr.settings.eanUpc.setEnableEan13(config.eanUpc13 != 0);
                mBcr.settings.eanUpc.setEnableEan8(config.eanUpc8 != 0);
                mBcr.settings.eanUpc.setEnableUpca(config.eanUpcA != 0);
                mBcr.settings.eanUpc.setEnableUpce(config.eanUpcE != 0);
                mBcr.settings.eanUpc.setEnableUpce1(config.eanUpcE1 != 0);
                mBcr.settings.gs1Composite.setEnable(config.gs1Composite != 0);
                mBcr.settings.gs1DataBarExpanded.setEnable(config.gs1DataBarExpanded
                        != 0);
                mBcr.settings.gs1DataBarLimited.setEnable(config.gs1DataBarLimited != 0);
                mBcr.settings.gs1DataBarOmniDirectional.setEnable(config.gs1DataBarOmniDirectional != 0);
                mBcr.settings.hanXin.setEnable(config.hanXin != 0);
                mBcr.settings.interleaved2Of5.setEnable(config.interleaved2Of5 != 0);
                mBcr.settings.matrix2Of5.setEnable(config.matrix2Of5 != 0);
                mBcr.settings.maxicode.setEnable(config.maxicode != 0);
                mBcr.settings.pdf417.setEnable(config.pdf417 != 0);
                mBcr.settings.microPdf417.setEnable(config.microPdf417 != 0);
                mBcr.settings.msi.setEnable(config.msi != 0);
                mBcr.settings.plessey.setEnable(config.plessey != 0);
                mBcr.settings.qrCode.setEnable(config.qrCode != 0);
                mBcr.settings.standard2Of5.setEnable(config.standard2Of5 != 0);
                mBcr.settings.telepen.setEnable(config.telepen != 0);
                mBcr.settings.tlc39.setEnable(config.tlc39 != 0);
                mBcr.settings.intelligentMail.setEnable(config.intelligentMail != 0);
                mBcr.settings.planet.setEnable(config.planet != 0);
                mBcr.settings.postnet.setEnable(config.postnet != 0);
                mBcr.settings.bpo.setEnable(config.bpo != 0);
                mBcr.settings.infomail.setEnable(config.infomail != 0);
                mBcr.settings.canadaPost.setEnable(config.canadaPost != 0);
                mBcr.settings.australianPost.setEnable(config.australianPost != 0);
                mBcr.settings.dutchPost.setEnable(config.dutchPost != 0);
                mBcr.settings.swedenPost.setEnable(config.swedenPost != 0);
                mBcr.settings.japanPost.setEnable(config.japanPost != 0);

                Logger.i(TAG, "Scanner symbologies configured.");
            } catch (Exception e) {
                Logger.e(Log.ERROR, TAG, "Failed to enable/disable scanner symbologies", e);
            }
        }
    }

    /**
     * Enable or disable the scanner
     *
     * @param enable Enable or disable
     */
    final synchronized void enableScanner(boolean enable) {
        // Stored before the null check so the value survives until onConnect creates a reader.
        mEnabled = enable;

        if (mBcr != null) {
            try {
                // Failures are only logged, so callers cannot tell whether the device state
                // changed.
                mBcr.setDeviceEnabled(enable);
                Logger.i(TAG, "Scan enabled = " + enable);
            } catch (Exception e) {
                Logger.e(Log.ERROR, TAG, "Fail to enable/disable the scanner", e);
            }
        } else {
            Logger.d2(TAG, "mBcr is null while trying to enable/disable the scanner");
        }
    }

    /**
     * Get the stream to use for the beep capability
     *
     * @return the audio stream type
     */
    @Override
    public int getDeviceAudioStream() {
        // A fixed value that does not depend on the reader or its connection state.
        return AudioManager.STREAM_NOTIFICATION;
    }
}
