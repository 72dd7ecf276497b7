/*
 * Routes a document's insert and remove notifications into one textChanged hook and ignores
 * attribute-only changedUpdate events.
 */
package rentarel.ssi.core.swing;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public abstract class TextListener implements DocumentListener {

	protected abstract void textChanged(DocumentEvent e);
	
	@Override
	public void changedUpdate(DocumentEvent e) {}

	@Override
	public void insertUpdate(DocumentEvent e) {
		textChanged(e);
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		textChanged(e);
	}
	
	

}
