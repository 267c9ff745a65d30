// Stand-in for the SpectraLink barcode library's BarcodeManager (no SpectraLink barcode service here): keeps the
// barcode keyboard and reader states; scan() broadcasts a read as com.spectralink.barcode.SCANDATA (extra BARCODE),
// as the device's barcode service does, while the reader is enabled.
package com.spectralink.barcode.lib;

import android.content.Context;
import android.content.Intent;

public class BarcodeManager {
    private static BarcodeManager instance;

    private boolean keyboardOn = true;
    private boolean readerOn = true;

    public static synchronized BarcodeManager getInstance() {
        if (instance == null) {
            instance = new BarcodeManager();
        }
        return instance;
    }

    public boolean getIsBarcodeKeyboardOn() {
        return keyboardOn;
    }

    public void disableBarcodeKeyboard(Context context) {
        keyboardOn = false;
    }

    public void enableBarcodeKeyboard(Context context) {
        keyboardOn = true;
    }

    public boolean hasBarcodeReader() {
        return true;
    }

    public void enableBarcodeReader(Context context) {
        readerOn = true;
    }

    public void disableBarcodeReader(Context context) {
        readerOn = false;
    }

    /** A barcode read by the device's barcode reader. */
    public static void scan(Context context, String data) {
        if (getInstance().readerOn) {
            context.sendBroadcast(new Intent("com.spectralink.barcode.SCANDATA").putExtra("BARCODE", data));
        }
    }
}
