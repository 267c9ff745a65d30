package barcode;

/**
 * Thrown when the scanner cannot be opened, enabled or reached through the data collection service.
 */
public class ScannerException extends Exception {

	public ScannerException(int errorCode, String message, int kind) {
		super(message);
	}
}
