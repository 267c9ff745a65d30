/*
 * Runs a hardware barcode reader through the AIDC library and passes each decoded read on to the
 * scanning service. The constructor asks for the manager asynchronously. Its callback stores the
 * manager, creates a reader and registers this object as the read listener. It then starts a new
 * thread that pushes the symbology properties and the last requested trigger state to the reader.
 * Reads arrive in onBarcodeEvent, where the one-character symbology id is turned into a name
 * before sending. mEnabled and mDestroyed keep requests made before the reader exists, so the
 * manager callback can apply or honour them later.
 */
package com.ixravio.scanning.api;

import android.content.Context;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.text.TextUtils;
import android.util.Log;

import aidc.BarcodeFailureEvent;
import aidc.BarcodeReadEvent;

import com.ixravio.ion.log.Logger;
import com.ixravio.scanning.datamodel.Barcode;
import com.ixravio.scanning.datamodel.ScannerConfig;
import com.ixravio.scanning.service.ScanningService;
import com.ixravio.scanning.service.Utils;
import com.honeywell.aidc.AidcManager;
import com.honeywell.aidc.BarcodeReader;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Map;

/**
 * Setup Honeywell Scanner Work in Progress.
 */
public class HoneywellSetup implements ISetupScanner, BarcodeReader.BarcodeListener {
    /**
     * The TAG is required to access ION logger.
     */
    private static final String TAG = HoneywellSetup.class.getSimpleName();
    /**
     * Used to create the manager and as the target context when barcodes are sent to the scanning
     * service.
     */
    private final Context mContext;
    /**
     * Stays null until the manager callback creates it, and again after destroy; every method that
     * touches it checks for null first.
     */
    private BarcodeReader mBarcodeReader;

    /**
     * Set in the manager callback even when destroy has already run, so that destroy can unbind
     * the manager's service connection.
     */
    private AidcManager mAidcManager;
    /**
     * The last requested trigger state, stored even while no reader exists; updateAfterInit
     * reapplies it, so the scanner starts enabled unless it was disabled before the reader was
     * ready.
     */
    private boolean mEnabled = true;
    /**
     * Set first thing in destroy, so a manager that arrives after destruction is released at once
     * instead of getting a reader.
     */
    private boolean mDestroyed = false;

    /**
     * HoneywellSetup constructor sets Honeywell connection parameter.
     *
     * @param context context
     */
    public HoneywellSetup(final Context context) {
        this.mContext = context;

        // Returns before the manager exists; the reader, symbologies and trigger state are only
        // set up later, in onManagerReady.
        init();
    }

    /**
     * Create the aidc manager asynchronously and register/persist any needed dependencies
     */
    private void init() {
        try {
            // The lambda runs later, when the library hands back the manager; until then
            // mAidcManager and mBarcodeReader are null.
            AidcManager.create(mContext, aidcManager -> onManagerReady(aidcManager));
            Logger.i(TAG, "Scan manager creation requested.");
        } catch (final Exception e) {
            // A failure here is only logged, so no manager callback will ever arrive and the
            // reader stays null for the object's lifetime.
            Logger.log(Log.ERROR, TAG, "Failed to create scan manager", e);
        }
    }

    /**
     * Update the barcodeReader symbology list and scanner state once the aidc manager and barcode reader
     * have been set up
     */
    public void updateAfterInit() {
        // Applies the symbology properties first, then the stored trigger state, so a disable
        // request made during startup wins over the default.
        updateSymbologyList(mContext);
        // Reapplies mEnabled as it is when this runs, which may have changed since the constructor
        // ran.
        enableScanner(mEnabled);
    }

    /**
     * Create a new barcode reader for the provided manager instance
     *
     * @param aidcManager the created aidc manager
     */
    private void onManagerReady(final AidcManager aidcManager) {
        // Grab the default reader
        try {
            // Stored before the destroyed check so that the destroy call below can find the
            // manager and unbind it.
            mAidcManager = aidcManager;
            // destroy ran before the manager was ready; calling it again now releases the late
            // manager, and the return skips both reader creation and the configuration thread.
            if (mDestroyed) {
                // destroy() came first: release the manager's service binding and claim no reader
                destroy();
                return;
            }
            // If reader creation or registration throws, the exception is only logged and the
            // configuration thread still starts; updateSymbologyList and enableScanner then just
            // log the null or partly set up reader.
            mBarcodeReader = aidcManager.createBarcodeReader();

            mBarcodeReader.b();

            // Register the barcode listener for reading events
            mBarcodeReader.a(this);
            Logger.i(TAG, "Scanner connected and listening.");
        } catch (final Exception e) {
            // Execution continues after this catch so that updateAfterInit still runs and logs any
            // missing reader.
            Logger.log(Log.ERROR, TAG, "Failed to add", e);
        }

        // Apply the configuration off of the callback's thread
        new Thread(() -> updateAfterInit()).start();
    }

    /**
     * Translates the provided id into its associated translated value. If no translation is found the original id
     * is returned
     *
     * @param id single character symbology id reported by the reader
     * @return the translated symbology name, or the original id
     */
    private static String translateSymbologyId(final String id) {
        // Each branch below assigns this exactly once; the method maps the one-character id from a
        // read event to a symbology name.
        final String translation;

        // Honeywell gives us a single character id
        if (TextUtils.isEmpty(id)) {
            // Null and empty ids are passed through unchanged.
            translation = id;
        } else {
            // Matching is case-sensitive: "b" gives "code39" while "B" gives "bpo". The names do
            // not share one style, for example "gs1 128" and "Netherlands Post".
            switch (id) {
                case "A":
                    translation = "australianPost";
                    break;
                case "a":
                    translation = "codabar";
                    break;
                case "B":
                    translation = "bpo";
                    break;
                case "b":
                    translation = "code39";
                    break;
                case "c":
                    translation = "eanUpcA";
                    break;
                case "C":
                    translation = "canadaPost";
                    break;
                case "D":
                    translation = "eanUpc8";
                    break;
                case "d":
                    translation = "eanUpc13";
                    break;
                case "E":
                    translation = "eanUpcE";
                    break;
                case "e":
                    translation = "interleaved2Of5";
                    break;
                case "f":
                    translation = "standard2Of5";
                    break;
                case "g":
                    translation = "msi";
                    break;
                case "H":
                    translation = "hanXin";
                    break;
                case "h":
                    translation = "code11";
                    break;
                case "i":
                    translation = "code93";
                    break;
                case "I":
                    translation = "gs1 128";
                    break;
                case "J":
                    translation = "japanPost";
                    break;
                case "j":
                    translation = "code128";
                    break;
                case "K":
                    translation = "Netherlands Post";
                    break;
                case "L":
                    translation = "planet";
                    break;
                case "l":
                    translation = "code49";
                    break;
                case "M":
                    translation = "intelligentMail";
                    break;
                case "m":
                    translation = "matrix2Of5";
                    break;
                case "N":
                    translation = "upu";
                    break;
                case "O":
                    translation = "OCR";
                    break;
                case "P":
                    translation = "postnet";
                    break;
                case "Q":
                    translation = "chinaPost2Of5";
                    break;
                case "R":
                    translation = "microPdf417";
                    break;
                case "r":
                    translation = "pdf417";
                    break;
                case "s":
                    translation = "qrCode";
                    break;
                case "T":
                    translation = "tlc39";
                    break;
                case "t":
                    translation = "telepen";
                    break;
                case "V":
                    translation = "codablockA";
                    break;
                case "w":
                    translation = "datamatrix";
                    break;
                case "x":
                    translation = "maxicode";
                    break;
                case "y":
                    translation = "gs1";
                    break;
                case "Y":
                    translation = "NEC 2Of5";
                    break;
                case "z":
                    translation = "aztec";
                    break;
                case "?":
                    translation = "koreanPost3Of5";
                    break;
                case ",":
                    translation = "infomail";
                    break;
                case "<":
                    translation = "code32";
                    break;
                case "{":
                    translation = "gs1DataBarLimited";
                    break;
                case "}":
                    translation = "gs1DataBarExpanded";
                    break;
                case "q":
                    translation = "codablockF";
                    break;
                case "5":
                    translation = "Batch Mode";
                    break;
                // An unlisted id such as "Z" comes back as "Z", so the barcode still carries the
                // raw id.
                default:
                    //retain original and catch as unsupported.
                    translation = id;
                    break;
            }
        }

        // For example "s" becomes "qrCode", and "5" becomes "Batch Mode".
        return translation;
    }

    @Override
    public synchronized void destroy() {
        Logger.i(TAG, "destroy.");
        // Set before any release step, so a manager callback that runs afterwards sees it and
        // tears itself down.
        mDestroyed = true;
        // Close any barcode reader
        if (mBarcodeReader != null) {
            try {
                // Release and close the barcode reader.
                mBarcodeReader.f();
                mBarcodeReader.c();
                Logger.i(TAG, "Barcode reader released.");
            } catch (final Exception e) {
                Logger.log(Log.ERROR, TAG, "Failed to release and close barcode reader", e);
            }
            // Cleared even if releasing failed, so later calls treat the reader as gone and do not
            // try to use it.
            mBarcodeReader = null;
        }

        if (mAidcManager != null) {
            try {
                // Close the aidc manager by unbinding its service connection
                final ServiceConnection serviceConnection = mAidcManager.b;
                // A null connection means it was already unbound, so calling destroy a second time
                // skips the unbind.
                if (serviceConnection != null) {
                    mAidcManager.a.unbindService(serviceConnection);
                    // Clearing the field after unbinding is what makes the unbind happen at most
                    // once.
                    mAidcManager.b = null;
                }
                Logger.i(TAG, "Scan manager released.");
            } catch (final Exception e) {
                Logger.log(Log.ERROR, TAG, "Failed to close aidc manager", e);
            }

            // Cleared even when unbinding threw, so this object never touches the manager again.
            mAidcManager = null;
        }
    }

    @Override
    public synchronized void enableScanner(final Context context, final boolean enable)
            throws InvalidParameterException {
        // Only a ScanningService context may toggle scanning; any other caller, null included,
        // gets an InvalidParameterException.
        if (context instanceof ScanningService) {
            enableScanner(enable);
        } else {
            throw new InvalidParameterException(
                    "Only the scanning service can enable/disable scanning, use a ScanServiceConnection and handler instead");
        }
    }

    /**
     * Builds a Barcode from the event fields, with the symbology id replaced by its translated
     * name, and sends it to the scanning service through mContext.
     */
    @Override
    public void onBarcodeEvent(final BarcodeReadEvent event) {
        //Make a Barcode from event, and assign name to data
        final Barcode barcode = new Barcode(event.a, translateSymbologyId(
                event.b));

        // Send the barcode to the scanning service
        Utils.sendDataToScanningService(mContext, barcode);
        // Logged after the send is attempted, whatever its result.
        Logger.d(TAG, barcode.toString());
    }

    /**
     * Read failures are ignored, so a failed read sends nothing to the scanning service.
     */
    @Override
    public void onFailureEvent(final BarcodeFailureEvent failureEvent) {
        //Do nothing, not used.
    }

    /**
     * Takes the lock for the whole update, so it cannot overlap destroy or a trigger toggle and
     * then find the reader released halfway through.
     */
    @Override public void updateSymbologyList(final Context context) {
        synchronized (this) {
            final ScannerConfig scannerConfig;
            // This is expected while the manager is still being created; updateAfterInit calls
            // this method again once the reader exists.
            if (mBarcodeReader == null || context == null) {
                // Initialization may not have fully occurred yet, which is ok. The symbologies are updated once the
                // reader is ready
                Logger.d(TAG, "Barcode reader or context is null");
            } else {
                // A fresh default ScannerConfig is used, so the flags below come from its defaults
                // and not from any state the caller supplies.
                scannerConfig = new ScannerConfig();
                final Map<String, Object> properties = new HashMap<>();

                // General
                properties.put("DEC_AZTEC_ENABLED", scannerConfig.aztec != 0);
                properties.put("DEC_CODABAR_ENABLED", scannerConfig.codabar != 0);
                properties.put("DEC_CODABLOCK_A_ENABLED", scannerConfig.codablockA != 0);
                properties.put("DEC_CODABLOCK_F_ENABLED", scannerConfig.codablockF != 0);
                properties.put("DEC_CODE11_ENABLED", scannerConfig.code11 != 0);
                properties.put("DEC_CODE128_ENABLED", scannerConfig.code128 != 0);
                properties.put("DEC_CODE39_ENABLED", scannerConfig.code39 != 0);
                properties.put("DEC_CODE93_ENABLED", scannerConfig.code93 != 0);
                properties.put("DEC_DATAMATRIX_ENABLED", scannerConfig.datamatrix != 0);
                properties.put("DEC_EAN13_ENABLED", scannerConfig.eanUpc13 != 0);
                properties.put("DEC_EAN8_ENABLED", scannerConfig.eanUpc8 != 0);
                properties.put("DEC_UPCA_ENABLE", scannerConfig.eanUpcA != 0);
                // The UPC-A and UPC-E check-digit settings are always TRUE, whatever the config
                // says.
                properties.put("DEC_UPCA_CHECK_DIGIT_TRANSMIT", Boolean.TRUE);
                properties.put("DEC_UPCE0_ENABLED", scannerConfig.eanUpcE != 0);
                properties.put("DEC_UPCE1_ENABLED", scannerConfig.eanUpcE1 != 0);
                properties.put("DEC_UPCE_CHECK_DIGIT_TRANSMIT", Boolean.TRUE);
                // Each flag maps a nonzero config value to true and zero to false; for example
                // code128 = 1 turns DEC_CODE128_ENABLED on.
                properties.put("DEC_GS1_128_ENABLED", scannerConfig.gs1Composite != 0);
                properties.put("DEC_RSS_LIMITED_ENABLED", scannerConfig.gs1DataBarLimited != 0);
                properties.put("DEC_RSS_EXPANDED_ENABLED", scannerConfig.gs1DataBarExpanded != 0);
                properties.put("DEC_RSS_14_ENABLED", scannerConfig.gs1DataBarOmniDirectional != 0);
                properties.put("DEC_HANXIN_ENABLED", scannerConfig.hanXin != 0);
                properties.put("DEC_I25_ENABLED", scannerConfig.interleaved2Of5 != 0);
                properties.put("DEC_M25_ENABLED", scannerConfig.matrix2Of5 != 0);
                properties.put("DEC_MAXICODE_ENABLED", scannerConfig.maxicode != 0);
                properties.put("DEC_PDF417_ENABLED", scannerConfig.pdf417 != 0);
                properties.put("DEC_MICROPDF_ENABLED", scannerConfig.microPdf417 != 0);
                properties.put("DEC_MSI_ENABLED", scannerConfig.msi != 0);
                properties.put("DEC_QR_ENABLED", scannerConfig.qrCode != 0);
                properties.put("DEC_S25_ENABLED", scannerConfig.standard2Of5 != 0);
                properties.put("DEC_TELEPEN_ENABLED", scannerConfig.telepen != 0);
                properties.put("DEC_TLC39_ENABLED", scannerConfig.tlc39 != 0);

                // Composite
                properties.put("DEC_COMPOSITE_ENABLED", scannerConfig.compositeAB != 0
                        || scannerConfig.compositeC != 0);

                // Optical
                properties.put("DEC_TRIOPTIC_ENABLED", scannerConfig.trioptic39 != 0);

                // Postals
                if (scannerConfig.planet != 0 || scannerConfig.postnet != 0 || scannerConfig.upu != 0
                        || scannerConfig.intelligentMail != 0 || scannerConfig.bnb != 0) {
                    // The postal checks run in priority order and only the first match is written,
                    // so planet with canadaPost both set gives this value, not "canada". If no
                    // postal field is nonzero, the key is left out of the map.
                    properties.put("DEC_POSTAL_ENABLED", "planetAndPostnetAndUpuAndUspsPlusBnB");
                } else if (scannerConfig.infomail != 0 || scannerConfig.bpo != 0) {
                    properties.put("DEC_POSTAL_ENABLED", "infomailAndBpo");
                } else if (scannerConfig.canadaPost != 0) {
                    properties.put("DEC_POSTAL_ENABLED", "canada");
                } else if (scannerConfig.australianPost != 0) {
                    properties.put("DEC_POSTAL_ENABLED", "australia");
                } else if (scannerConfig.dutchPost != 0) {
                    properties.put("DEC_POSTAL_ENABLED", "dutch");
                } else if (scannerConfig.japanPost != 0) {
                    properties.put("DEC_POSTAL_ENABLED", "japan");
                }

                // China Post
                properties.put("DEC_HK25_ENABLED", scannerConfig.chinaPost2Of5 != 0);
                // Korea Post
                properties.put("DEC_KOREA_POST_ENABLED", scannerConfig.koreanPost3Of5 != 0);

                // Property errors are logged and swallowed, so the reader keeps whatever
                // configuration it already had.
                try {
                    mBarcodeReader.b();
                    // The whole map is applied in one call after all values have been set.
                    mBarcodeReader.setProperties(properties);
                    Logger.i(TAG, "Scanner symbologies configured.");
                } catch (Exception e) {
                    Logger.log(Log.ERROR, TAG, "Failed to enable/disable scanner symbologies", e);
                }
            }
        }
    }

    private synchronized void enableScanner(final boolean enable) {
        // Recorded before the null check, so a request made before the reader exists is still
        // applied later by updateAfterInit.
        mEnabled = enable;

        // Toggle the scanning
        if (mBarcodeReader != null) {
            try {
                mBarcodeReader.b();

                // Enable or disable reading of the barcode when the user presses the hardware button
                mBarcodeReader.setProperty("TRIG_CONTROL_MODE",
                        enable ? "autoControl" : "disable");
                // "autoControl" lets the hardware trigger start reads and "disable" stops it; the
                // setting follows the enable argument.
                Logger.i(TAG, "Scan enabled = " + enable);
            } catch (final Exception e) {
                Logger.log(Log.ERROR, TAG, "Fail to enable/disable the scanner", e);
            }
        } else {
            // Not an error during startup, since updateAfterInit applies the stored mEnabled once
            // the reader is ready.
            Logger.d(TAG, "mBarcodeReader is null while trying to enable/disable the scanner");
        }
    }

    /**
     * This implementation returns the ringer stream, STREAM_RING, as the audio stream for scan
     * sounds.
     */
    @Override
    public int getDeviceAudioStream() {
        return AudioManager.STREAM_RING;
    }
}
