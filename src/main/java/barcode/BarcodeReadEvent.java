package barcode;

import java.util.EventObject;

/**
 * A barcode read by the scanner: its data and the name of its symbology.
 */
public class BarcodeReadEvent extends EventObject {
	public final String data;
	public final String format;

	public BarcodeReadEvent(Object source, String deviceId, String data, String symbologyId, String symbology,
			String udsi, String aim, String codemark, String timestamp) {
		super(source);
		this.data = data;
		this.format = symbology;
	}
}
