// Stand-in for the Honeywell AIDC SDK's AidcManager (DataCollection.aar), under the obfuscated member names
// HoneywellSetup uses (a = context, b = the SDK service connection). There is no Honeywell scan service here:
// create() calls back on the main thread with a manager that opens BarcodeReader stand-ins.
package com.honeywell.aidc;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;

public final class AidcManager {
    public Context a;
    public ServiceConnection b;

    public interface CreatedCallback {
        void onCreated(AidcManager aidcManager);
    }

    public static void create(Context context, CreatedCallback callback) {
        final AidcManager manager = new AidcManager();
        manager.a = context;
        new Handler(Looper.getMainLooper()).post(() -> callback.onCreated(manager));
    }

    public BarcodeReader createBarcodeReader() {
        return new BarcodeReader();
    }
}
