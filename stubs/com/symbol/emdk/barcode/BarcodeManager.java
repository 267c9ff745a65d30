// Stand-in for Zebra EMDK's barcode.BarcodeManager: hands out the device's scanner.
package com.symbol.emdk.barcode;

import com.symbol.emdk.EMDKBase;

public class BarcodeManager extends EMDKBase {
    public enum DeviceIdentifier { DEFAULT }

    private Scanner scanner;

    public synchronized Scanner getDevice(DeviceIdentifier identifier) {
        if (scanner == null) {
            scanner = new Scanner();
        }
        return scanner;
    }
}
