package barcode;

/**
 * Thrown when a symbology setting cannot be sent to the scanner.
 */
public class BarcodeException extends RuntimeException {

	public BarcodeException(int errorCode, String message) {
		super(message);
	}
}
