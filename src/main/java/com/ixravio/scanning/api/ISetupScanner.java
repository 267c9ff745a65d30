package com.ixravio.scanning.api;

import android.content.Context;

/**
 * Interface for the scanner device setup classes.
 */
public interface ISetupScanner {
    /**
     * Releases the scanner device.
     */
    void destroy();

    /**
     * enables the scanner
     * @param enable Enable or disable Scanner
     */
    void enableScanner(final Context context, final boolean enable);

    /**
     * Get the Audio stream type specific to the device that should be used
     * @return Audio stream type
     */
    int getDeviceAudioStream();

    /**
     * Updates the symbologies for a particular device. Device specifics are implemented in the implementing class.
     */
    void updateSymbologyList(final Context context);
}
