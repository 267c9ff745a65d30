package com.ixravio.ion.security;

import android.util.Log;

import com.ixravio.ion.log.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Utility to read/write the file that contains the contents of device storage.
 */
@Instrumented
public class DeviceStorageFileUtil {
    /**
     * Returns the file to hold the storage per environment and region
     * 
     * @return File object Device storage file
     * @throws IOException if the storage file cannot be created
     */
    public static File getDeviceStorageFile() throws IOException {

        Logger.logMessage("DeviceStorageFileUtil", "getDeviceStorageFile for env/regions");

        File deviceDir = new File(
                IonApplication.instance.getApplicationContext().getFilesDir() + "/devices");
        if (!deviceDir.exists()) {

            // If the directory cannot be made, the createNewFile calls below throw IOException to
            // the caller.
            deviceDir.mkdir();
        }

        // disable showing device file in android gallery
        File nomediaFile = new File(deviceDir, ".nomedia");
        if (!nomediaFile.exists()) {
            nomediaFile.createNewFile();
        }
        File deviceMapFile = new File(deviceDir, "device_map");
        if (!deviceMapFile.exists()) {
            // Creating an empty file on first use lets reads see zero bytes and return null
            // instead of failing with an IOException.
            deviceMapFile.createNewFile();
        }
        return deviceMapFile;
    }

    /**
     * read the device storage file.
     * 
     * @return the object read from the file (null if empty or unreadable)
     */
    public static DeviceStorageMap readDeviceStorageFile() {
        DeviceStorageMap deviceMap = null;

        try {
            File deviceFile = getDeviceStorageFile();
            byte[] fileBytes = FileUtils.readFileToByteArray(deviceFile);
            if (fileBytes.length > 0) {
                Gson gson = new Gson();
                // Decoding uses the platform default charset, matching the getBytes() call in
                // writeDeviceStorageFile.
                String jsonString = new String(fileBytes);
                deviceMap = GsonInstrumentation.fromJson(gson, jsonString,
                        new TypeToken<DeviceStorageMap>() {
                        }.getType());
            }

        } catch (IOException | JsonSyntaxException e) {
            // A malformed or unreadable file returns null, just as an empty one does, so callers
            // cannot tell these cases apart.
            Logger.log(Log.DEBUG, "DeviceStorageFileUtil", "readDeviceStorageFile error ", e);
        }
        return deviceMap;
    }

    /**
     * write a deviceMap to the device storage
     * 
     * @param deviceMap map of device file contents
     */
    public static void writeDeviceStorageFile(DeviceStorageMap deviceMap) {
        try {
            File deviceFile = getDeviceStorageFile();
            // A null map writes nothing and leaves the previous contents in place.
            if (deviceMap != null) {
                Gson gson = new Gson();
                String fileContents = GsonInstrumentation.toJson(gson, deviceMap);
                if (fileContents != null) {
                    byte[] fileBytes = fileContents.getBytes();
                    // This replaces the whole file rather than appending to it.
                    FileUtils.writeByteArrayToFile(deviceFile, fileBytes);
                }
            }
        } catch (IOException e) {
            Logger.log(Log.DEBUG, "DeviceStorageFileUtil", "writeDeviceStorageFile error ", e);
        }
    }
}
