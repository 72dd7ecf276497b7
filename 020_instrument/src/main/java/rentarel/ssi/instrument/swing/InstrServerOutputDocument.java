package rentarel.ssi.instrument.swing;

import java.awt.Color;
import java.util.Date;
import java.util.HashMap;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

import rentarel.ssi.core.swing.StyleUtilities;

/**
 * StyledDocument to display output from the instrument server.
 * Styles and special rules might be added by this subclass as the instrument
 * server evolves.
 */
public class InstrServerOutputDocument extends TclStringDocument {
	
	protected static final String STYLE_ARROW = "Arrows to and from client";
	 
	private HashMap keysWatched = new HashMap ();

	public InstrServerOutputDocument(StyleContext styles) {
		super(styles);
		initStyles ();
	}

	public InstrServerOutputDocument() {
		super();
		initStyles ();
	}
	
	public void insertString (int off, String str, AttributeSet a)
	throws BadLocationException
	{		
		// Only a null attribute set triggers classification. Text is matched as from the client
		// ("CC -> ") first, then as a response ("CC <- ").
		if (a != null)
			super.insertString(off, str, a);
		else {
			int arrow = str.indexOf("CC -> ");
			if (arrow != -1) { // from client
				if (arrow > 0) {
					super.insertString(off, str.substring(0, arrow), getStyle("Regular output"));
					off += arrow;
				}
				off = insertFromClient (off, str.substring(arrow));
			} else {
				arrow = str.indexOf("CC <- ");
				if (arrow != -1) { // to client
					if (arrow > 0) {
						super.insertString(off, str.substring(0, arrow), getStyle("Regular output"));
						off += arrow;
					}
					off = insertToClient (off, str.substring(arrow));
				} else // regular stuff
					super.insertString(off, str, getStyle("Regular output"));
			}
		}
	}

	/**
	 * Insert a string that's coming from client.
	 * @param str string to be inserted
	 * @param off offset at which str is to be inserted
	 * @return new offset
	 */
	protected int insertFromClient(int off, String str) throws BadLocationException
	{
		super.insertString(off, "CC -> ", getStyle (STYLE_ARROW));
		// The first 6 characters, the length of the marker, are replaced by the styled marker.
		off += 6;
		str = str.substring(6);
		// Text from the last '[' on is shown as a plain trailing comment. For example, "CC -> Foo
		// [note]\n" gives Tcl text "Foo " and comment "[note]\n". Without a '[', the current date
		// serves as the comment.
		int lastbra = str.lastIndexOf('[');
		String comment = new Date().toString();
		if (lastbra != -1) {
			comment = str.substring(lastbra);
			str = str.substring(0,lastbra);
		} else if (str.endsWith("\n"))
			comment = comment + '\n'; // when paste doesn't have a comment
		off = insertTclString(off, str);
		super.insertString(off, comment, getStyle("Regular output"));
		return off;
	}
	
	/**
	 * Insert a string that is the server's response to a message.
	 * @param str string to be inserted
	 * @param off offset at which str is to be inserted
	 * @return new offset
	 */
	protected int insertToClient (int off, String str)
	throws BadLocationException
	{
		super.insertString(off, "CC <- ", getStyle(STYLE_ARROW));
		off += 6;
		str = str.substring(6);
		off = insertTclString (off, str);
		if (str.endsWith("\n"))
			super.insertString(off, "\n", getStyle("Regular output"));
		return off;
	}

	private final void initStyles ()
	{
		// Based on "Regular output", so attributes not set here are inherited from it.
		Style style = addStyle (STYLE_ARROW, getStyle("Regular output"));
		StyleConstants.setForeground(style, new Color (102, 0, 102));
		StyleConstants.setFontSize(style, 16);
		StyleConstants.setBold(style, true);
		// When the style changes, text already in the document that uses it is restyled.
		style.addChangeListener(new ChangeListener () {
			public void stateChanged (ChangeEvent e)
			{
				if (e.getSource() instanceof Style)
					StyleUtilities.reapplyStyle (InstrServerOutputDocument.this, (Style) e.getSource());
			}
		});
	}
}
