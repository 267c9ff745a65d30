// Stand-in for the Zenvovo MDA SDK's AIDL call guard (com.zenvovo.imda.sdk.utils, not published): runs a call to the
// MDA service and, when it fails (remote error, service gone, bad answer), logs it and returns the fallback,
// runs the error routine, or returns null.
package com.zenvovo.imda.sdk.utils;

import android.os.RemoteException;

import com.zenvovo.imda.sdk.exceptions.MdaSdkException;
import com.zenvovo.imda.sdk.exceptions.MdaSdkInternalException;
import com.zenvovo.imda.sdk.utils.logger.MdaSdkLogger;

public final class AidlSafeRoutine {
    public interface IAidlNonNullRoutine<T> {
        T run() throws RemoteException;
    }

    public interface IAidlNullableRoutine<T> {
        T run() throws RemoteException, MdaSdkInternalException;
    }

    public interface IAidlVoidRoutine {
        void run() throws RemoteException;
    }

    public interface IMdaSdkRoutine {
        void run() throws MdaSdkException;
    }

    private AidlSafeRoutine() {
    }

    public static <T> T run(IAidlNonNullRoutine<T> routine, T fallback) {
        try {
            T result = routine.run();
            if (result != null) {
                return result;
            }
        } catch (Exception e) {
            MdaSdkLogger.x("MDA service call failed", e);
        }
        return fallback;
    }

    public static <T> T run(IAidlNonNullRoutine<T> routine, IMdaSdkRoutine onError) throws MdaSdkException {
        T result = run(routine, (T) null);
        if (result == null) {
            onError.run();
        }
        return result;
    }

    public static <T> T run(IAidlNullableRoutine<T> routine) {
        try {
            return routine.run();
        } catch (Exception e) {
            MdaSdkLogger.x("MDA service call failed", e);
            return null;
        }
    }

    public static void run(IAidlVoidRoutine routine) {
        try {
            routine.run();
        } catch (Exception e) {
            MdaSdkLogger.x("MDA service call failed", e);
        }
    }

    public static void run(IAidlVoidRoutine routine, IMdaSdkRoutine onError) throws MdaSdkException {
        try {
            routine.run();
        } catch (Exception e) {
            MdaSdkLogger.x("MDA service call failed", e);
            onError.run();
        }
    }
}
