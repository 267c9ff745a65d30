// Stand-in for the OneSign Mobile AIDL callback (com.zenvovo.onesignmobile.aidl, not published) that IOSMService
// passes across: an IInterface with Stub.asInterface, as aidl generates it, in-process only.
package com.zenvovo.onesignmobile.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface ICallFromOSMService extends IInterface {
    abstract class Stub extends Binder implements ICallFromOSMService {
        private static final String DESCRIPTOR = "com.zenvovo.onesignmobile.aidl.ICallFromOSMService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ICallFromOSMService asInterface(IBinder obj) {
            return obj == null ? null : (ICallFromOSMService) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
