/*
 * Checked exception for header values that are missing or malformed, with the four usual Exception
 * constructor forms.
 */
package rentarel.ssi.jdtrektools;

public class DtFormatException extends Exception {

	public DtFormatException() {
		super();
	}

	public DtFormatException(final String message) {
		super(message);
	}

	public DtFormatException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public DtFormatException(final Throwable cause) {
		super(cause);
	}
}
