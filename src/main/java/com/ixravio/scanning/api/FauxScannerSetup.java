package com.ixravio.scanning.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.ixravio.ion.log.Logger;
import com.ixravio.scanning.datamodel.Barcode;
import com.ixravio.scanning.datamodel.ScannerConfig;
import com.ixravio.scanning.service.ScanningService;
import com.ixravio.scanning.service.Utils;

import java.security.InvalidParameterException;

/**
 * Emulates a scanner and scanning behavior for testing purposes
 */
public class FauxScannerSetup extends BroadcastReceiver implements ISetupScanner {
    private static final String TAG = FauxScannerSetup.class.getSimpleName();
    private final Context mContext;
    private ScannerConfig mScannerConfig;

    private boolean mScanningDisabled;

    /**
     * No-argument constructor for instantiation as a receiver; no scan receiver is registered
     */
    public FauxScannerSetup() {
        mContext = null;
    }

    public FauxScannerSetup(final Context context) {
        this.mContext = context;

        // Register a receiver that listens for scans
        registerScanReceiver();

        // Update the scanner settings off of the main thread
        new Thread(() -> updateSymbologyListAsync(context)).start();
    }

    private void updateSymbologyListAsync(final Context context) {
        updateSymbologyList(context);
    }

    /**
     * Registers a receiver for data broadcasts from a scanner
     */
    private void registerScanReceiver() {
        final IntentFilter intentFilter = new IntentFilter("com.ixravio.scanning.faux.SCAN");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        mContext.registerReceiver(this, intentFilter, "com.ixravio.scanning.service.CONTROL_BARCODE_SCANNER", null);
    }

    @Override
    public void destroy() {
        mScanningDisabled = true;
        mContext.unregisterReceiver(this);
    }

    @Override
    public void enableScanner(final Context context, final boolean enable) throws InvalidParameterException {
        if (context instanceof ScanningService) {
            mScanningDisabled = !enable;
        } else {
            throw new InvalidParameterException(
                    "Only the scanning service can enable/disable scanning, use a ScanServiceConnection and handler instead");
        }
    }

    @Override
    public int getDeviceAudioStream() {
        return AudioManager.STREAM_NOTIFICATION;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // If scanning has been disabled, ignore the scan
        if (mScanningDisabled) {
            return;
        }

        if (intent != null && intent.getAction() != null && intent.getAction().equals("com.ixravio.scanning.faux.SCAN")) {
            //convert intent data to barcode object.
            final Barcode barcode = handleDecodeData(intent);

            // Refresh the symbology configuration before determining if the scan should be handled
            updateSymbologyList(context);

            // If this symbol is not currently enabled then ignore it
            final String formatEnumName = barcode.getBarcodeFormat();
            if (!isFormatEnabled(formatEnumName)) {
                Logger.d(TAG, "Scanning not enabled for format: " + formatEnumName);
                return;
            }

            //submit converted barcode object to scanner service.
            if (!Utils.sendDataToScanningService(context, barcode)) {
                Toast.makeText(context, "Failed to send barcode to service", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Determine if scanning is enabled for the format
     * @param formatEnumName name of the format
     * @return indicator if the format is enabled
     */
    private boolean isFormatEnabled(final String formatEnumName) {
        // Unknown formats get a free pass
        boolean isEnabled = true;

        if (!TextUtils.isEmpty(formatEnumName) && mScannerConfig != null) {
            switch (formatEnumName) {
                case "CODE_39":
                    isEnabled = (mScannerConfig.code39 != 0);
                    break;
                case "CODE_128":
                    isEnabled = (mScannerConfig.code128 != 0);
                    break;
                case "DATAMATRIX":
                    isEnabled = (mScannerConfig.datamatrix != 0);
                    break;
                case "EAN_8":
                    isEnabled = (mScannerConfig.eanUpc8 != 0);
                    break;
                case "EAN_13":
                    isEnabled = (mScannerConfig.eanUpc13 != 0);
                    break;
                case "ITF":
                    isEnabled = (mScannerConfig.interleaved2Of5 != 0);
                    break;
                case "PDF417":
                    isEnabled = (mScannerConfig.microPdf417 != 0);
                    break;
                case "QR_CODE":
                    isEnabled = (mScannerConfig.qrCode != 0);
                    break;
                case "UPC_A":
                    isEnabled = (mScannerConfig.eanUpcA != 0);
                    break;
                case "UPC_E":
                    isEnabled = (mScannerConfig.eanUpcE != 0);
                // Add other formats as needed
                default:
                    break;
            }

        } else {
            // If we have no format name or no configuration then we cannot determine if the
            // scan is enabled
            isEnabled = false;
            Logger.d(TAG, "Scanning format invalid or configuration is null");
        }

        return isEnabled;
    }

    /**
     * converts scanned barcode data within intent.
     * @param intent broadcast intent indicating success scan
     * @return new Barcode object containing scanned data
     */
    private static Barcode handleDecodeData(final Intent intent) {
        final Barcode barcode = new Barcode();
        String logMsg = "";
        final String decodedData = intent.getStringExtra("SCAN_RESULT");

        if (!TextUtils.isEmpty(decodedData)) {
            String symbology = intent.getStringExtra("SCAN_RESULT_FORMAT");
            if (TextUtils.isEmpty(symbology)) {
                symbology = "Unknown";
            }
            barcode.setBarcodeData(decodedData);
            barcode.setBarcodeFormat(symbology);
            logMsg = "Source: Scanner,  Symbology: " + symbology + ", Length: " + decodedData.length() + ", Data: " +
                    decodedData;
        }

        Logger.d(TAG, logMsg);

        return barcode;
    }

    @Override
    public void updateSymbologyList(final Context context) {
        // For testing purposes we will just allow everything to reflect current behavior
        // (no listing of enabled scanner symbology, etc)
        mScannerConfig = new ScannerConfig();
    }
}
