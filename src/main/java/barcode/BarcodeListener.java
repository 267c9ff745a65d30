package barcode;

/**
 * Receives the barcodes read by a {@link com.elrono.aidc.BarcodeScanner}.
 */
public interface BarcodeListener {

	void barcodeRead(BarcodeReadEvent event);
}
