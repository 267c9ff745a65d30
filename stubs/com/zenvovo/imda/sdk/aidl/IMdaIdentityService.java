// Stand-in for the Zenvovo MDA SDK's AIDL contract (com.zenvovo.imda.sdk.aidl, not published) of the
// MDA identity service in the com.zenvovo.imda app. In-process only: asInterface returns the local
// Stub attached to the binder (no Parcel proxy). Only the members MdaServiceConnection calls.
package com.zenvovo.imda.sdk.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;
import java.util.Map;

public interface IMdaIdentityService extends IInterface {
    long checkCanSetUserCredentials() throws RemoteException;

    long getMdaState() throws RemoteException;

    long getServerApiVersion() throws RemoteException;

    long getUserCredentials(List<String> fields, Map out) throws RemoteException;

    Map getUserIdentity() throws RemoteException;

    void log(int severity, String message) throws RemoteException;

    long setUserCredentials(Map credentials) throws RemoteException;

    void subscribeForMdaEvents(IMdaEventCallback callback) throws RemoteException;

    void unsubscribeFromMdaEvents(IMdaEventCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IMdaIdentityService {
        private static final String DESCRIPTOR = "com.zenvovo.imda.sdk.aidl.IMdaIdentityService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMdaIdentityService asInterface(IBinder obj) {
            return obj == null ? null : (IMdaIdentityService) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
