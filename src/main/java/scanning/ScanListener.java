package scanning;

import com.ixravio.scanning.datamodel.Barcode;

/**
 * Interface to allow objects to respond to scans.
 */
public interface ScanListener {

    /**
     * Call-back method to retrieve the barcode scanned from
     * the hardware scanner.
     * Each class must implement this method to get the barcode scanned.
     *
     * @param barcode the scanned barcode
     */
    void onBarcodeScanned(final Barcode barcode);

    /**
     * Returns the class that identifies which listener is registered.
     *
     * @return the acceptance type of this listener
     */
    Class<?> getAcceptanceType();
}
