// Stand-in for Zebra EMDK's EMDKManager (no EMDK service here): getEMDKManager opens a manager and reports it to
// the listener on the main thread; the manager hands out one barcode feature manager until released.
package com.symbol.emdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.symbol.emdk.barcode.BarcodeManager;

public class EMDKManager {
    public enum FEATURE_TYPE { BARCODE }

    public interface EMDKListener {
        void onOpened(EMDKManager emdkManager);

        void onClosed();
    }

    private BarcodeManager barcodeManager;

    public static EMDKResults getEMDKManager(Context context, EMDKListener listener) {
        final EMDKManager manager = new EMDKManager();
        new Handler(Looper.getMainLooper()).post(() -> listener.onOpened(manager));
        return new EMDKResults(EMDKResults.STATUS_CODE.SUCCESS);
    }

    public synchronized EMDKBase getInstance(FEATURE_TYPE type) {
        if (barcodeManager == null) {
            barcodeManager = new BarcodeManager();
        }
        return barcodeManager;
    }

    public synchronized void release() {
        barcodeManager = null;
    }
}
