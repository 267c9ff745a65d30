/*
 * Defines a Binder IPC contract of five calls, with two halves: Stub, which a service extends to
 * receive calls, and Proxy, which a client uses to send them to another process. Each Proxy method
 * writes the interface token and its arguments into a Parcel, transacts with a fixed code, then
 * reads back any exception and the result. Stub.onTransact reads the same fields in the same order
 * and calls the matching method, so both sides must agree on the descriptor, the codes and the
 * field order. asInterface uses the local object when caller and service share a process, and
 * otherwise wraps the binder in a Proxy.
 */
package com.zenvovo.onesignmobile.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IOSMService extends IInterface {

    int cancelRequest(String packageName, long requestId) throws RemoteException;

    boolean checkCompatibility(String packageName, String serviceAPIVersion) throws RemoteException;

    int registerCallFromOSM(String packageName, ICallFromOSMService callback) throws RemoteException;

    String request(String packageName, long requestId, int serviceParamTypeID,
                   String serviceJsonParams) throws RemoteException;

    int unregisterCallFromOSM(String packageName, ICallFromOSMService callback) throws RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends Binder implements IOSMService {
        /**
         * Interface token written by every Proxy call and checked by enforceInterface in
         * onTransact; a mismatch makes the call fail on the receiving side.
         */
        private static final String DESCRIPTOR = "com.zenvovo.onesignmobile.aidl.IOSMService";
        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION and do not follow declaration order:
         * request is +0, cancelRequest +1, registerCallFromOSM +2, unregisterCallFromOSM +3 and
         * checkCompatibility +4. Changing one breaks callers built with the other numbering.
         */
        public static final int TRANSACTION_cancelRequest = (IBinder.FIRST_CALL_TRANSACTION + 1);
        public static final int TRANSACTION_checkCompatibility = (IBinder.FIRST_CALL_TRANSACTION + 4);
        public static final int TRANSACTION_registerCallFromOSM = (IBinder.FIRST_CALL_TRANSACTION + 2);
        public static final int TRANSACTION_request = IBinder.FIRST_CALL_TRANSACTION;
        public static final int TRANSACTION_unregisterCallFromOSM = (IBinder.FIRST_CALL_TRANSACTION + 3);

        public Stub() {
            // Registering the descriptor lets queryLocalInterface return this object to callers in
            // the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IOSMService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            // A non-null local interface means the binder lives in this process, so calls go
            // direct without marshalling; otherwise a Proxy is built around the remote binder.
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            return (queryLocalInterface == null || !(queryLocalInterface instanceof IOSMService)) ? new Proxy(iBinder) : (IOSMService) queryLocalInterface;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            int _result;
            String _arg0;
            switch (code) {
                case TRANSACTION_request:
                    data.enforceInterface(DESCRIPTOR);
                    String packageName = data.readString();
                    long requestId = data.readLong();
                    int serviceParamTypeID = data.readInt();
                    String serviceJsonParams = data.readString();
                    String requestResult = request(packageName, requestId, serviceParamTypeID, serviceJsonParams);
                    reply.writeNoException();
                    reply.writeString(requestResult);
                    return true;
                case TRANSACTION_cancelRequest:
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the package name is read before
                    // the request id, matching the order they were written.
                    _result = cancelRequest(data.readString(), data.readLong());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                case TRANSACTION_registerCallFromOSM:
                    data.enforceInterface(DESCRIPTOR);
                    // The callback arrives as a strong binder and is turned back into an
                    // ICallFromOSMService here.
                    _result = registerCallFromOSM(data.readString(), ICallFromOSMService.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                case TRANSACTION_unregisterCallFromOSM:
                    data.enforceInterface(DESCRIPTOR);
                    _result = unregisterCallFromOSM(data.readString(), ICallFromOSMService.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                case TRANSACTION_checkCompatibility:
                    data.enforceInterface(DESCRIPTOR);
                    _arg0 = data.readString();
                    boolean checkCompatibility_result = checkCompatibility(_arg0, data.readString());
                    reply.writeNoException();
                    // Booleans cross as an int, 1 for true and 0 for false; the Proxy treats any
                    // non-zero value as true.
                    reply.writeInt(checkCompatibility_result ? 1 : 0);
                    return true;

                // Answers the framework's descriptor query with the interface name.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Codes not handled here go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
		
		public static class Proxy implements IOSMService {
            private IBinder mRemote;


            public Proxy(IBinder remote) {
                // mRemote is the binder every call transacts on; asBinder returns it, so the proxy
                // itself can be passed across IPC.
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

           @Override
            public int cancelRequest(String packageName, long requestId) throws RemoteException {
                // Parcels come from a pool and are recycled in finally, whether the transaction
                // succeeds or throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeLong(requestId);
                    this.mRemote.transact(Stub.TRANSACTION_cancelRequest, _data, _reply, 0);
                    // readException rethrows any exception the service reported, before the result
                    // is read.
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

          @Override
            public boolean checkCompatibility(String packageName, String serviceAPIVersion) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                // Recycles both parcels on the normal and the exceptional path, the same as the
                // finally blocks in the other methods.
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeString(serviceAPIVersion);
                    this.mRemote.transact(Stub.TRANSACTION_checkCompatibility, _data, _reply, 0);
                    _reply.readException();
                    boolean _result = _reply.readInt() != 0;
                    _reply.recycle();
                    _data.recycle();
                    return _result;
                } catch (Throwable th) {
                    _reply.recycle();
                    _data.recycle();
                    throw th;
                }
            }


           @Override
            public int registerCallFromOSM(String packageName, ICallFromOSMService callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(packageName);
                    // A null callback is sent as a null binder instead of causing an exception.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.mRemote.transact(Stub.TRANSACTION_registerCallFromOSM, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
         
		    @Override
            public String request(String packageName, long requestId, int serviceParamTypeID, String serviceJsonParams) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeLong(requestId);
                    _data.writeInt(serviceParamTypeID);
                    _data.writeString(serviceJsonParams);
                    // Flags value 0 makes a blocking call, so the thread waits for the service's
                    // String reply.
                    this.mRemote.transact(Stub.TRANSACTION_request, _data, _reply, 0);
                    _reply.readException();
                    String _result = _reply.readString();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
          
		    @Override
            public int unregisterCallFromOSM(String packageName, ICallFromOSMService callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(packageName);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    this.mRemote.transact(Stub.TRANSACTION_unregisterCallFromOSM, _data, _reply, 0);
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
          
		    /**
		     * Returns the same descriptor that the stub registers and checks.
		     */
		    public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }
       
		}
	}
	
}
