// Stand-in for the Zenvovo MDA SDK's AIDL callback (com.zenvovo.imda.sdk.aidl, not published):
// the MDA identity service calls onEvent(id) on it. Only the members the client library uses.
package com.zenvovo.imda.sdk.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMdaEventCallback extends IInterface {
    void onEvent(int id) throws RemoteException;

    abstract class Stub extends Binder implements IMdaEventCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
