package com.ixravio.ion.util;

import android.os.Build;

import java.nio.charset.StandardCharsets;

/**
 * Holds seed bytes derived from the device's build fingerprint and hardware serial number.
 */
public final class PRNGFixes
{

    /**
     * Builds the device seed from the build fingerprint and, where it can be read, the hardware serial.
     */
    static
    {
        StringBuilder seedBuilder = new StringBuilder();

        // Include the build fingerprint, if available
        String buildFingerprint = Build.FINGERPRINT;
        if (buildFingerprint != null)
        {
            seedBuilder.append(buildFingerprint);
        }

        // Include the hardware serial number, if available
        String hardwareSerial = null;
        try
        {
            hardwareSerial = (String) Build.class.getField("SERIAL").get(null);
        }
        catch (Exception ignored)
        {
        }
        if (hardwareSerial != null)
        {
            seedBuilder.append(hardwareSerial);
        }

        deviceSeed = seedBuilder.toString().getBytes(StandardCharsets.UTF_8);
    }

    public static final byte[] deviceSeed;
}
