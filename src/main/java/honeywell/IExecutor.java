/*
 * Binder IPC contract for one execute call that takes and returns an ExecutorRequest. Callers turn
 * a raw IBinder into an IExecutor through asInterface, which returns the local object when it
 * lives in the same process and otherwise a Proxy that packs each call into Parcels and sends it
 * with transact. On the receiving side, onTransact reads the transaction code, unpacks the
 * arguments and dispatches to the concrete execute implementation.
 */
package honeywell;

public interface IExecutor extends android.os.IInterface {
    public abstract static class Stub extends android.os.Binder implements honeywell.IExecutor {
        /**
         * Interface token written at the head of every outgoing call and checked by
         * enforceInterface on the receiving side, so both ends must use the same string.
         */
        private static final java.lang.String DESCRIPTOR = "com.honeywell.IExecutor";

        public Stub() {
            // Registers this object under the descriptor so queryLocalInterface on this binder
            // returns it, which lets asInterface skip the proxy within one process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static final honeywell.IExecutor asInterface(android.os.IBinder obj) {
            // A null binder gives null, a local binder whose interface is an IExecutor is returned
            // as is, and anything else is wrapped in a new Proxy.
            return (honeywell.IExecutor) (obj == null ? null : obj.queryLocalInterface(DESCRIPTOR) instanceof honeywell.IExecutor ?
                    (IExecutor) obj.queryLocalInterface(DESCRIPTOR) :
                    new Proxy(obj));
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        public static class Proxy implements honeywell.IExecutor {
            public android.os.IBinder mRemote;

            public Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public honeywell.ExecutorRequest execute(honeywell.ExecutorRequest req) throws android.os.RemoteException {
                // Parcels come from a shared pool and go back in the finally block, so they are
                // released even when transact or readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                honeywell.ExecutorRequest _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A leading int tells the receiver whether a request follows: 1 followed by
                    // the request's fields, or 0 for a null request.
                    if (req != null) {
                        _data.writeInt(1);
                        _data.writeValue(req.name);
                        _data.writeValue(req.extras);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_execute, _data, _reply, 0);
                    // Rethrows on the caller's side any exception the remote end wrote into the
                    // reply, before any result is read.
                    _reply.readException();
                    // Mirrors the sender's flag: a nonzero int means a request follows in the
                    // reply, 0 means null.
                    if (0 != _reply.readInt()) {
                        _result = ExecutorRequest.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

        /**
         * Transaction codes count up from FIRST_CALL_TRANSACTION, and onTransact switches on these
         * same constants, so both sides must agree on them.
         */
        static final int TRANSACTION_execute = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_executeWithCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // Answers the framework's interface query by returning the descriptor.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_execute: {
                    data.enforceInterface(DESCRIPTOR);
                    ExecutorRequest _arg0;
                    if (0 != data.readInt()) {
                        _arg0 = ExecutorRequest.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    execute(_arg0);
                    reply.writeNoException();
                    // The result is not sent back; the reply always carries no request.
                    reply.writeInt(0);
                    return true;
                }
                case TRANSACTION_executeWithCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    ExecutorRequest _arg0;
                    if (0 != data.readInt()) {
                        _arg0 = ExecutorRequest.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    honeywell.IExecutor _arg1;
                    // The second argument arrives as a binder and is converted the same way as in
                    // asInterface.
                    _arg1 = honeywell.IExecutor.Stub.asInterface(data.readStrongBinder());
                    execute(_arg0);
                    return true;
                }
                default:
                    // Unknown codes fall back to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    public abstract ExecutorRequest execute(honeywell.ExecutorRequest req) throws android.os.RemoteException;
}
