package barcode;

import org.json.JSONException;
import org.json.JSONObject;

import com.elrono.aidc.BarcodeScanner;

import listener.DataCollectionListener;

/**
 * Receives the data collection service's notifications for a scanner and hands its barcodes to the scanner's listeners.
 */
public class ScannerListenerAdapter extends DataCollectionListener.Stub {
	public final BarcodeScanner scanner;

	public ScannerListenerAdapter(BarcodeScanner scanner) {
		this.scanner = scanner;
	}

	@Override
	public void onEvent(String json) {
		try {
			BarcodeScanner.dispatchBarcode(scanner, new JSONObject(json));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
