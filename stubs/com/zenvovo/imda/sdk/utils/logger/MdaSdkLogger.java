// Stand-in for the Zenvovo MDA SDK's logger (com.zenvovo.imda.sdk.utils.logger, not published): writes to android.util.Log.
package com.zenvovo.imda.sdk.utils.logger;

import android.util.Log;

public final class MdaSdkLogger {
    private static final String TAG = "MdaSdk";

    private MdaSdkLogger() {
    }

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }

    public static void x(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }

    public static void x(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
