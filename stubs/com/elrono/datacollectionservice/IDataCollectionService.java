// Stand-in for the AIDL interface of Elrono's DataCollectionService (the on-device service bound by action
// com.elrono.datacollectionservice.DataCollectionService): listeners for its notifications and JSON-RPC calls.
package com.elrono.datacollectionservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import listener.DataCollectionListener;

public interface IDataCollectionService extends IInterface {

    void addDataCollectionListener(DataCollectionListener listener) throws RemoteException;

    void removeDataCollectionListener(DataCollectionListener listener) throws RemoteException;

    String sendJsonRpc(String request) throws RemoteException;

    abstract class Stub extends Binder implements IDataCollectionService {
        static final String DESCRIPTOR = "com.elrono.datacollectionservice.IDataCollectionService";

        protected Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service in this process; there is no remote Elrono service here. */
        public static IDataCollectionService asInterface(IBinder binder) {
            return binder == null ? null : (IDataCollectionService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
