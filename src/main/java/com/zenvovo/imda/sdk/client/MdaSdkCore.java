package com.zenvovo.imda.sdk.client;

import android.os.Handler;
import android.os.Looper;

import com.zenvovo.imda.sdk.common.MdaLogSeverity;

import java.security.InvalidParameterException;

/**
 * Provides helper methods for internal use in MDA SDK.
 */
public final class MdaSdkCore {
    private Handler mHandler;
    private MdaServiceConnection mMdaServiceConnection;

    public static class Singleton {
        private static final MdaSdkCore sInstance = new MdaSdkCore();

        private Singleton() {
        }
    }

    private MdaSdkCore() {
        mHandler = new Handler(Looper.getMainLooper());
    }
    
    /**
     * Gets instance.
     *
     * @return instance, not null
     */
    public static MdaSdkCore getInstance() {
        return Singleton.sInstance;
    }

    /**
     * Sends debug message to MDA through the current connection, if any.
     *
     * @param severity level of message severity, not null
     * @param message log message, not null
     */
    public void log(MdaLogSeverity severity, String message) {
        if (severity == null) {
            throw new InvalidParameterException("Null parameter: severity");
        }
        if (message == null) {
            throw new InvalidParameterException("Null parameter: message");
        }
        
        MdaServiceConnection connection = mMdaServiceConnection;
        if (connection != null) {
            connection.log(severity, message); 
        }
    }

    /**
     * Notifies core that MDA SDK closed a connection with MDA.
     *
     * @param connection the closed connection
     */
    public void onMdaServiceConnectionClosed(MdaServiceConnection connection) {
        if (mMdaServiceConnection == connection) {
            mMdaServiceConnection = null;
        }
    }

    /**
     * Notifies core that MDA SDK just established a connection with MDA.
     *
     * @param connection the established connection, ignored if null
     */
    public void onMdaServiceConnectionEstablished(MdaServiceConnection connection) {
        if (connection == null) {
            return;
        }
        
        mMdaServiceConnection = connection;
    }
    
    /**
     * Convenience method to run passed runnable on Main -(UI)- thread.
     * 
     * @param runnable runnable to run, not null
     */
    public void runOnMainThread(Runnable runnable) {
        mHandler.post(runnable);
    }
    
    /**
     * Convenience method to run passed runnable on Main -(UI)- thread with specified delay.
     * 
     * @param runnable runnable to run, not null
     * @param delayInMillis the delay in milliseconds, before running the runnable
     */
    public void runOnMainThread(Runnable runnable, long delayInMillis) {
        mHandler.postDelayed(runnable, delayInMillis);
    }
}
