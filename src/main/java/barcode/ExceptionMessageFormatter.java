package barcode;

public class ExceptionMessageFormatter {

	/**
	 * @return the text so far followed by the message of the exception.
	 */
	public static String appendMessage(Exception e, StringBuilder text) {
		return text.append(e.getMessage()).toString();
	}
}
