/*
 * Locates the app's folder on public external storage and checks that the storage is mounted
 * before it is used. If it is not mounted, the check can warn the user with a toast, reaching the
 * main thread when needed, and then always throws.
 */
package com.ixravio.ion.util;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.security.IonApplication;

import java.io.File;
import java.io.IOException;

import raltalio.ToastRunnable;

@SuppressWarnings("WeakerAccess")
public final class SDCardUtil
{
    /**
     * Only resolves the path; nothing here creates the directory.
     */
    public static File getStorageDirectory()
    {
        // Public directory named .ixravio on the device's external storage
        return Environment.getExternalStoragePublicDirectory(".ixravio");
    }

    public static void ensureExternalStorageMounted(int errorMessageResId) throws IOException
    {
        /* Checks if external storage is available for read and write */
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            Logger.debug("SDCardUtil", "getStorageFile: external storage available, proceeding: " + state);
            return;
        }

        // Indicate no external storage
        Logger.error("SDCardUtil", "getStorageFile: external storage not available! Throwing IOException. State: " + state);

        // A resource id of zero or less skips the toast but still throws.
        if (errorMessageResId > 0)
        {
            Looper mainLooper = Looper.getMainLooper();

            // From any thread other than the main one, the toast is posted to the main looper, and
            // the exception below is thrown without waiting for it.
            if (Looper.myLooper() == mainLooper)
            {
                //noinspection deprecation
                Toast.makeText(IonApplication.instance, errorMessageResId, Toast.LENGTH_LONG).show();
            }
            else
            {
                Handler mainHandler = new Handler(mainLooper);
                mainHandler.post(new ToastRunnable(errorMessageResId));
            }
        }
        throw new IOException("Media is not available or ready");
    }
}
