package com.ixravio.ion.session;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Log;

import com.ixravio.ion.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Util methods for managing the ION session. */
public final class IonSessionUtils {

    // Key of the logging out token in the session store.
    public final static String loggingOutTokenKey =
            IonSessionUtils.class.getName() + ".LOGGING_OUT_TOKEN_KEY";

    /**
     * Clear out the session.
     *
     * @param context The application context
     */
    public static void clearSession(final Context context) {
        updateStoredSessionInfo(context, null);
        SessionStore.instance.values.clear();
    }

    /**
     * Get the logging out token.
     *
     * @return The logging out token.
     */
    public static String getLoggingOutToken() {
        return SessionStore.instance.get(loggingOutTokenKey);
    }

    /**
     * Get the stored session info.
     *
     * @param context The application context
     * @return The stored session information
     */
    public static synchronized byte[] getStoredSessionInfo(final Context context) {
        Logger.d2("IonSessionUtils", "getStoredSessionInfo");

        final AtomicFile file = new AtomicFile(new File(context.getFilesDir(), "session.store"));
        if (file.getBaseFile().exists()) {
            try {
                return file.readFully();
            } catch (final IOException e) {
                Logger.log(Log.WARN, "IonSessionUtils", "Failed to read stored session info from disk", e);
            }
        } else {
            Logger.d2("IonSessionUtils", "The session file was empty");
        }
        return null;
    }

    /**
     * Check if there is a logging out token.
     *
     * @return True if there is a logging out token.
     */
    public static boolean hasLoggingOutToken() {
        return getLoggingOutToken() != null;
    }

    /**
     * Set the logging out token.
     *
     * @param token The token.
     */
    public static void setLoggingOutToken(final String token) {
        SessionStore.instance.values.put(loggingOutTokenKey, token);
    }

    /**
     * Update the stored session info.
     *
     * @param context               The application context
     * @param updatedSessionInfo The updated session info
     */
    public static synchronized void updateStoredSessionInfo(final Context context,
                                                            final byte[] updatedSessionInfo) {
        Logger.d2("IonSessionUtils", "updateStoredSessionInfo");
        final AtomicFile file = new AtomicFile(new File(context.getFilesDir(), "session.store"));
        if (updatedSessionInfo == null || updatedSessionInfo.length == 0) {
            Logger.d2("IonSessionUtils", "Given an empty session to write, deleting file");
            file.delete();
        } else {
            FileOutputStream fos = null;
            try {
                fos = file.startWrite();
                fos.write(updatedSessionInfo);
                file.finishWrite(fos);
            } catch (final IOException e) {
                file.failWrite(fos);
                Logger.log(Log.ERROR, "IonSessionUtils", "Failed to update the session store info.", e);
            }
        }
    }
}
