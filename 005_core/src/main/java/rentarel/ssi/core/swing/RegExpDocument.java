/*
 * Beeps and rejects any insertion unless the whole resulting text matches a regular expression.
 */
package rentarel.ssi.core.swing;

import java.awt.Toolkit;
import java.util.regex.Pattern;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class RegExpDocument extends PlainDocument {
	private final Pattern pattern;
	
	public RegExpDocument(String regexp) {
		super();
		pattern = Pattern.compile(regexp);
	}
	
	public void insertString(int offset, String str, AttributeSet a) throws BadLocationException {
		
		StringBuffer sb = new StringBuffer(getText(0, getLength()));
		sb.insert(offset, str);
		// With pattern \d{0,3} and text 12, inserting 34 gives 1234, which fails to match.
		if (pattern.matcher(sb).matches()) {
			super.insertString(offset, str, a);
		}
		else {
			Toolkit.getDefaultToolkit().beep();
		}
		
	}
}
