/*
 * Adapts the EMDK barcode scanner to the ISetupScanner contract. The constructor checks the EMDK
 * permission and requests the manager. The manager arrives later through onOpened, which takes the
 * default barcode device and attaches the data listener. A background thread then configures
 * symbologies and applies the requested enabled state, releasing everything if that fails. Each
 * successful scan forwards its first decoded item to the scanning service and re-arms the read.
 * mEnabled, mScanner and mEMDKManager are shared by the EMDK callbacks, the config thread and
 * public callers.
 */
package com.ixravio.scanning.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.util.Log;

import com.ixravio.ion.log.Logger;
import com.ixravio.scanning.datamodel.Barcode;
import com.ixravio.scanning.datamodel.ScannerConfig;
import com.ixravio.scanning.service.ScanningService;
import com.ixravio.scanning.service.Utils;
import com.symbol.emdk.EMDKBase;
import com.symbol.emdk.EMDKManager;
import com.symbol.emdk.EMDKResults;
import com.symbol.emdk.barcode.BarcodeManager;
import com.symbol.emdk.barcode.ScanDataCollection;
import com.symbol.emdk.barcode.Scanner;
import com.symbol.emdk.barcode.ScannerResults;

import java.security.InvalidParameterException;
import java.util.ArrayList;

public class MotorolaSetup implements ISetupScanner {
    private static final String TAG = MotorolaSetup.class.getSimpleName();
    private final Context mContext;
    /**
     * Last requested enabled state. It is recorded even without a scanner, so the config thread
     * started by onOpened can apply it. It starts as enabled.
     */
    private boolean mEnabled = true;
    private EMDKManager mEMDKManager;
    /**
     * Null until onOpened obtains the default device, and again after releaseEMDK.
     */
    private Scanner mScanner;
    /**
     * Only the first ScanData item of a successful collection is forwarded; any further items in
     * the same collection are dropped.
     */
    private final Scanner.DataListener mDataListener = new Scanner.DataListener() {
        /**
         * A callback for scan events
         * @param scanDataCollection Contains list of ScanData objects
         */
        @Override
        public void onData(ScanDataCollection scanDataCollection) {
            if ((scanDataCollection != null) && (scanDataCollection.getResult() == ScannerResults.SUCCESS)) {
                Logger.i(TAG, "Scan data received.");
                ArrayList<ScanDataCollection.ScanData> scanData = scanDataCollection.getScanData();
                if ((scanData != null) && !scanData.isEmpty()) {
                    if (scanData.get(0) != null) {
                        final Barcode barcode = new Barcode();
                        barcode.setBarcodeData(scanData.get(0).getData());
                        // The format is stored as the label type constant's name() text, not as a
                        // display label.
                        barcode.setBarcodeFormat(scanData.get(0).getLabelType().name());
                        Utils.sendDataToScanningService(mContext, barcode);
                    }
                }
                // Valid and invalid callbacks both end by re-arming the read, so the scanner keeps
                // waiting for the next scan after each result.
                resetScan();
            } else {
                Logger.d2(TAG, "Scan data received but invalid.");
                resetScan();
            }
        }
    };
    private final EMDKManager.EMDKListener mEMDKListener = new EMDKManager.EMDKListener() {
        /**
         * The EMDK manager has been opened and you can get objects for the intended features.
         * @param emdkManager The EMDK manager object.
         */
        @Override
        public void onOpened(EMDKManager emdkManager) {
            // Stored first so releaseEMDK can free the manager even when getting the scanner fails
            // below.
            mEMDKManager = emdkManager;

            if (mEMDKManager != null) {
                // An existing scanner is kept and no new config thread starts, so a repeated
                // onOpened does not reconfigure.
                if (mScanner == null) {
                    try {
                        EMDKBase barcodeManager = mEMDKManager.getInstance(EMDKManager.FEATURE_TYPE.BARCODE);
                        // getInstance returns a generic EMDKBase. Anything other than a
                        // BarcodeManager releases the manager and skips configuration.
                        if (barcodeManager instanceof BarcodeManager) {
                            mScanner = ((BarcodeManager) barcodeManager).getDevice(BarcodeManager.DeviceIdentifier.DEFAULT);
                            mScanner.addDataListener(mDataListener);
                            // HARD means reads are started by the physical trigger rather than by
                            // software.
                            mScanner.triggerType = Scanner.TriggerType.HARD;
                            Logger.i(TAG, "Scanner connected and listening.");
                        } else {
                            Logger.e2(TAG, "Unable to get BarcodeManager");
                            releaseEMDK();
                            return;
                        }
                    } catch (Exception e) {
                        Logger.e(Log.ERROR, TAG, "Unable to connect to scanner.", e);
                        mScanner = null;
                    }

                    // Configuration runs off the callback thread. Symbologies are set before
                    // enabling because updateSymbologyList cancels any pending read and
                    // enableScanner then starts a new one. If getting the scanner failed above,
                    // updateSymbologyList returns early and enableScanner returns false, so the
                    // EMDK objects are released.
                    Thread configThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            updateSymbologyList(mContext);
                            if (!enableScanner(mEnabled)) {
                                Logger.e2(TAG, "Unable to enable the scanner");
                                releaseEMDK();
                            }
                        }
                    });

                    configThread.start();
                }
            }
        }

        /**
         * The current EMDK Manager object has been forcibly terminated.
         * Do not attempt to re-use or reference this object from your application.
         */
        @Override
        public void onClosed() {
            // After the manager closes, both references are released and cleared, so later calls
            // find mScanner null.
            releaseEMDK();
        }
    };

    public MotorolaSetup(Context context) {
        mContext = context;

        // Make sure caller has permissions to use EMDK
        if (context.checkCallingOrSelfPermission("com.symbol.emdk.permission.EMDK") ==
                PackageManager.PERMISSION_GRANTED) {
            init();
        } else {
            // No permission to use EMDK.
            Logger.e2(TAG, "EMDK not available on Motorola device, scanning is disabled.");
        }
    }

    /**
     * Register the listener for the scan manager.
     */
    private void init() {
        try {
            // The manager is delivered later through mEMDKListener.onOpened; this call only
            // reports whether the request was accepted.
            EMDKResults results = EMDKManager.getEMDKManager(mContext, mEMDKListener);
            Logger.i(TAG, "Scan manager requested.");

            // A rejected request releases whatever is held. An exception from the request is only
            // logged.
            if (results.statusCode != EMDKResults.STATUS_CODE.SUCCESS) {
                Logger.e2(TAG, "Scan manager request failed.");
                releaseEMDK();
            }
        } catch (Exception e) {
            Logger.e(Log.ERROR, TAG, "Unable to get the scan manager.", e);
        }
    }

    /**
     * Release the scan manager.
     */
    private synchronized void releaseEMDK() {
        Logger.i(TAG, "ReleaseEMDK.");

        // Listener removal and release are tried separately, so a failure in one does not skip the
        // other. The reference is nulled whatever happened, and the scanner is freed before the
        // manager that produced it.
        if (mScanner != null) {
            try {
                mScanner.removeDataListener(mDataListener);
                Logger.i(TAG, "Scan listener removed.");
            } catch (Exception e) {
                Logger.e(Log.ERROR, TAG, "Unable to remove self as listener.", e);
            }

            try {
                mScanner.release();
                Logger.i(TAG, "Scanner released.");
            } catch (Exception e) {
                Logger.e(Log.ERROR, TAG, "Unable to release scanner.", e);
            }

            mScanner = null;
        }

        if (mEMDKManager != null) {
            try {
                mEMDKManager.release();
                Logger.i(TAG, "Scan manager released.");
            } catch (Exception e) {
                Logger.e(Log.ERROR, TAG, "Unable to release EMDK manager.", e);
            }

            // With both references null, a repeated call only logs and releases nothing.
            mEMDKManager = null;
        }
    }

    /**
     * Tell the scanner the more data is expected.
     */
    private synchronized void resetScan() {
        try {
            // Cancelling a read that is still pending before calling read keeps at most one read
            // outstanding. Failures are only logged.
            if (mScanner.isReadPending()) {
                mScanner.cancelRead();
            }
            mScanner.read();
            Logger.i(TAG, "Scanner reset to waiting for scan.");
        } catch (Exception e) {
            Logger.e(Log.ERROR, TAG, "Unable to restart read.", e);
        }
    }

    /**
     * Free up resources associated with this object
     */
    @Override
    public void destroy() {
        releaseEMDK();
    }

    /**
     * Enables or disables the scanner.
     *
     * @param caller The Context object of the caller.
     * @param enable Whether to enable or disable the scanner.
     */
    @Override
    public void enableScanner(Context caller, boolean enable) throws InvalidParameterException {
        // Only a ScanningService may toggle scanning; any other caller, including null, gets
        // InvalidParameterException. The boolean result of the private overload is dropped here.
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
            if ((mScanner == null) || (context == null )) {
                Logger.d2(TAG, "Scanner or context is null");
                return;
            }

            // A fresh ScannerConfig is read on each call. A nonzero field turns its decoder on and
            // zero turns it off.
            ScannerConfig config = new ScannerConfig();

            try {
                // The scanner is enabled before its config is read and written. If mEnabled is
                // false, it is disabled again after setConfig.
                if (!mScanner.isEnabled()) {
                    Logger.i(TAG, "Enable scanner for configuration.");
                    mScanner.enable();
                }

                com.symbol.emdk.barcode.ScannerConfig scnConfig = mScanner.getConfig();
                // Decode feedback plays sound on the alarm stream, matching getDeviceAudioStream,
                // with no haptic feedback and LED feedback on with a decodeLEDTime of 500.
                scnConfig.scanParams.audioStreamType = com.symbol.emdk.barcode.ScannerConfig.AudioStreamType.ALARAMS;
                scnConfig.scanParams.decodeHapticFeedback = false;
                scnConfig.scanParams.decodeLEDFeedback = true;
                scnConfig.scanParams.decodeLEDTime = 500;

                scnConfig.decoderParams.aztec.enabled = config.aztec != 0;
                scnConfig.decoderParams.codaBar.enabled = config.codabar != 0;
                scnConfig.decoderParams.code11.enabled = config.code11 != 0;
                // The check-digit setting is changed only when Code 11 is enabled; otherwise the
                // value from getConfig stays.
                if (scnConfig.decoderParams.code11.enabled) {
                    scnConfig.decoderParams.code11.verifyCheckDigit = com.symbol.emdk.barcode.ScannerConfig.VerifyCheckDigit.TWO;
                }
                scnConfig.decoderParams.code128.enabled = config.code128 != 0;
                scnConfig.decoderParams.code39.enabled = config.code39 != 0;
                scnConfig.decoderParams.code93.enabled = config.code93 != 0;
                scnConfig.decoderParams.dataMatrix.enabled = config.datamatrix != 0;
                scnConfig.decoderParams.ean13.enabled = config.eanUpc13 != 0;
                scnConfig.decoderParams.ean8.enabled = config.eanUpc8 != 0;
                scnConfig.decoderParams.upca.enabled = config.eanUpcA != 0;
                scnConfig.decoderParams.upce0.enabled = config.eanUpcE != 0;
                scnConfig.decoderParams.upce1.enabled = config.eanUpcE1 != 0;
                // gs1Databar takes its value from the gs1Composite field, while the composite
                // decoders below use compositeAB and compositeC.
                scnConfig.decoderParams.gs1Databar.enabled = config.gs1Composite != 0;
                scnConfig.decoderParams.gs1DatabarExp.enabled = config.gs1DataBarExpanded != 0;
                scnConfig.decoderParams.gs1DatabarLim.enabled = config.gs1DataBarLimited != 0;
                scnConfig.decoderParams.i2of5.enabled = config.interleaved2Of5 != 0;
                // Length limits 0 and 20 are written only when interleaved 2 of 5 is enabled;
                // otherwise the lengths from getConfig are kept.
                if (scnConfig.decoderParams.i2of5.enabled) {
                    scnConfig.decoderParams.i2of5.length1 = 0;
                    scnConfig.decoderParams.i2of5.length2 = 20;
                }

                scnConfig.decoderParams.matrix2of5.enabled = config.matrix2Of5 != 0;
                scnConfig.decoderParams.maxiCode.enabled = config.maxicode != 0;
                scnConfig.decoderParams.pdf417.enabled = config.pdf417 != 0;
                scnConfig.decoderParams.microPDF.enabled = config.microPdf417 != 0;
                scnConfig.decoderParams.msi.enabled = config.msi != 0;
                scnConfig.decoderParams.qrCode.enabled = config.qrCode != 0;
                scnConfig.decoderParams.tlc39.enabled = config.tlc39 != 0;
                scnConfig.decoderParams.compositeAB.enabled = config.compositeAB != 0;
                scnConfig.decoderParams.compositeC.enabled = config.compositeC != 0;
                scnConfig.decoderParams.d2of5.enabled = config.discrete2Of5 != 0;
                scnConfig.decoderParams.microQR.enabled = config.microQr != 0;
                scnConfig.decoderParams.triOptic39.enabled = config.trioptic39 != 0;

                // Throwable is caught because a field absent at run time raises a linkage error,
                // which is not an Exception and would escape the outer catch.
                try { // hanXin is missing from EMDK versions before 3.1
                    scnConfig.decoderParams.hanXin.enabled = config.hanXin != 0;
                } catch (Throwable t) {
                    Logger.i(TAG, "EMDK 3.1 required to support hanXin.");
                }

                scnConfig.decoderParams.us4State.enabled = config.intelligentMail != 0;
                scnConfig.decoderParams.usPlanet.enabled = config.planet != 0;
                scnConfig.decoderParams.usPostNet.enabled = config.postnet != 0;
                scnConfig.decoderParams.us4StateFics.enabled = config.us4StateFics != 0;

                // Postal decoders read differently named config fields; for example, ukPostal is
                // set from bpo.
                scnConfig.decoderParams.ukPostal.enabled = config.bpo != 0;
                scnConfig.decoderParams.canadianPostal.enabled = config.canadaPost != 0;
                scnConfig.decoderParams.australianPostal.enabled = config.australianPost != 0;
                scnConfig.decoderParams.dutchPostal.enabled = config.dutchPost != 0;
                scnConfig.decoderParams.japanesePostal.enabled = config.japanPost != 0;
                scnConfig.decoderParams.chinese2of5.enabled = config.chinaPost2Of5 != 0;
                scnConfig.decoderParams.korean3of5.enabled = config.koreanPost3Of5 != 0;

                // A pending read is cancelled before setConfig, and no read is restarted here, so
                // a read only resumes through enableScanner or resetScan.
                if (mScanner.isReadPending()) {
                    mScanner.cancelRead();
                }

                mScanner.setConfig(scnConfig);
                // Restores the disabled state after the temporary enable above.
                if (!mEnabled) {
                    mScanner.disable();
                }

                Logger.i(TAG, "Scanner symbologies configured.");
            } catch (Exception e) {
                Logger.e(Log.ERROR, TAG, "Unable to read/write the configuration." , e);
            }
        }
    }

    /**
     * Enable or disable the scanner
     * @param enable Enable or disable
     * @return true if completed enable disabled, false otherwise
     */
    private synchronized boolean enableScanner(boolean enable) {
        // Recorded before the null check, so a request made before onOpened is applied later by
        // the config thread.
        mEnabled = enable;

        if (mScanner == null) {
            return false;
        }

        try {
            // Enabling also starts a read if none is pending, for example after
            // updateSymbologyList cancelled one. Disabling calls disable without checking the
            // current state.
            if (enable) {
                if (!mScanner.isEnabled()) {
                    mScanner.enable();
                }

                if (!mScanner.isReadPending()) {
                    mScanner.read();
                }
            } else {
                mScanner.disable();
            }

            Logger.i(TAG, "Scan enabled = " + enable);
        }catch (Exception e) {
            Logger.e(Log.ERROR, TAG, "Unable to enable/disable scanner.", e);
            // Any failure returns false, and the config thread in onOpened treats false as a
            // reason to release the EMDK objects.
            return false;
        }

        return true;
    }

    /**
    * Get the stream to use for the beep capability
    * @return the audio stream type
    */
    @Override
    public int getDeviceAudioStream() {
        // The alarm stream, the same stream updateSymbologyList sets for the scanner's own decode
        // sound.
        return AudioManager.STREAM_ALARM;
    }
}
