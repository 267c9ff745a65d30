package barcode;

import org.json.JSONException;

public class JsonErrorFormatter {

	/**
	 * @return the text so far followed by the message of the JSON error.
	 */
	public static String appendMessage(JSONException e, StringBuilder text) {
		return text.append(e.getMessage()).toString();
	}
}
