package rentarel.ssi.instrument.swing;

import java.awt.Color;
import java.awt.Font;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

import org.apache.log4j.Logger;

import rentarel.ssi.core.swing.StyleUtilities;
import rentarel.ssi.core.tcl.TclParams;
import rentarel.ssi.core.tcl.TclParseException;

/**
 * In charge of displaying terminal output in nicely formatted fashion.
 */
public class TclStringDocument extends DefaultStyledDocument
{
	private static final Logger LOGGER = Logger.getLogger(TclStringDocument.class);

	protected static final String STYLE_REGULAR        = "Regular output";
	protected static final String STYLE_TCL_COMMAND    = "Tcl command";
	protected static final String STYLE_TCL_KEY        = "Tcl key";
	protected static final String STYLE_TCL_VALUE      = "Tcl value";

	protected static final String STYLE_TCL_KEY_WATCH  = "Tcl watched key";
	protected static final String STYLE_TCL_VALUE_WATCH = "Tcl watched value";

	private HashMap keysWatched = new HashMap();

	public TclStringDocument(StyleContext context)
	{
		super(context);
		initStyles();
		addKeyWatch("Command");
	}

	public TclStringDocument()
	{
		initStyles();  // add styles to document.
		addKeyWatch("Command");
	}

	public void addKeyWatch(String key)
	{
    	// The map is used as a set, so adding a key twice is harmless; "Command" is watched from
    	// construction.
    	keysWatched.put(key, key);	
	}
	
	public void removeKeyWatch(String key)
	{
    	keysWatched.remove(key);	
	}

	/**
	 * A non-null attribute set means the caller has already chosen a style, so the text goes in
	 * unchanged; only null attributes trigger Tcl parsing and the trailing blank line.
	 */
	@Override public void insertString(int index, String sTclText, AttributeSet as) throws BadLocationException
	{
		if (as != null)
		{
			super.insertString(index, sTclText, as);
			return;
		}

		// Remove any leading or trailing spaces so that the insert point
		// is at the beginning of this formatted Tcl string.

		sTclText = sTclText.trim();

		// Parse the data, and then insert the result into the Styled Document
		// in nicely formatted chunks

		index = insertTclString(index, sTclText);
		// index now points just past the formatted text, so the blank line lands after it rather
		// than before it.
		super.insertString(index, "\n\n", null); // skip past formatted output to reach starting line of next input.
	}

	/**
	 * Returns the offset just past everything inserted; each insert must advance index by exactly
	 * its string length or later pieces land inside earlier ones.
	 */
	protected int insertTclString(int index, String text) throws BadLocationException
	{
		try {
		    // See if this looks like Tcl output from the server.  Always display it
		    // on the screen, but mark it up in a pretty way.

			TclParams tclParams = new TclParams(text);

			// insert the command string (might be bogus, but show it anyway)
			super.insertString(index, tclParams.getCommand() + " ", getStyle(STYLE_TCL_COMMAND));
			// The extra one accounts for the space appended after the command.
			index += tclParams.getCommand().length() + 1;

			// step through the list, displaying parameters "key = value"
			// sample:  "SetCursor oversampleCursor = (1.531200, 0) smooth = 500.000000"
			for (String key : (Set<String>) tclParams.keySet())
			{
				boolean keyWatched = keysWatched.containsKey(key); // is this key watched?


				if (keyWatched) {
					super.insertString(index, key+ " ", getStyle(STYLE_TCL_KEY_WATCH));

				} else {
					super.insertString(index, key + " ", getStyle(STYLE_TCL_KEY));
				}

				// For key "smooth" this advances 7, six characters plus the trailing space; the "=
				// " that follows adds 2 more.
				index += key.length() + 1;
				super.insertString(index, "= ", getStyle(STYLE_REGULAR));
				index += 2;

				// TODO: formatting numbers.
				String sval = tclParams.getString(key);

				// Explicitly add curly brackets onto values containing embedded
				// spaces.
				if (sval.indexOf(' ') != -1)
					sval = "{" + sval + "}";
				if (keyWatched) {
					super.insertString(index, sval + " ", getStyle(STYLE_TCL_VALUE_WATCH));
				} else {
					super.insertString(index, sval + " ", getStyle(STYLE_TCL_VALUE));
				}
				// Length is taken after bracing, so "1.5 0" counts as "{1.5 0}" plus a space, 8 in
				// all.
				index += sval.length() + 1;
			}
		} catch (TclParseException e) {

			LOGGER.debug("TclStringDocument was unable to parse output from server.  Displaying data as regular text.");

			// Unparsed text keeps its original form and gets no trailing space.
			super.insertString(index, text, getStyle(STYLE_REGULAR));
			index += text.length();
		}
		return index;
	}

	private final void initStyles()
	{
		// regular style (uses system fonts):
		Style regular = addStyle(STYLE_REGULAR, StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE));
		StyleConstants.setFontFamily(regular, Font.MONOSPACED);
		
		// style for commands send to server:
		Style command = addStyle(STYLE_TCL_COMMAND, regular);
		StyleConstants.setForeground(command, new Color(0x00, 0x66, 0x00));
		StyleConstants.setFontSize(command,14);
		StyleConstants.setBold(command, true);
		
		// style for parameter names received from server:
		Style key = addStyle(STYLE_TCL_KEY, regular);
		StyleConstants.setForeground(key, new Color(0x00, 0x00, 0xCC));
		StyleConstants.setFontSize(key,14);
		
		// style for parameter values received from server:
		Style value = addStyle(STYLE_TCL_VALUE, regular);
		StyleConstants.setForeground(value, new Color(0x66, 0x66, 0x66));

		// style for parameter names watched for received from server:
		Style keyWatch = addStyle(STYLE_TCL_KEY_WATCH, regular);
		StyleConstants.setForeground(keyWatch, new Color(124,0,0));
		StyleConstants.setFontSize(keyWatch,16);
		StyleConstants.setBold(keyWatch, true);

		Style valueWatch = addStyle(STYLE_TCL_VALUE_WATCH, regular);
		StyleConstants.setForeground(valueWatch, new Color(124,0,0));
		StyleConstants.setFontSize(valueWatch,16);
		StyleConstants.setBold(valueWatch, true);


		// Listen for any style-changed events from the styles we just added to
		// the document.  Note that we have to do this after we populate the 
		// document with styles. This is a listener so that when user modifies
		// style, e.g., via style chooser, it updates this pane immediately.
		addStyle(STYLE_REGULAR, regular);

		// Only styles registered by this point get a listener; styles added to the document later
		// will not refresh the pane when edited.
		for (Enumeration e = getStyleNames(); e.hasMoreElements();) 
		{
			Style style = getStyle((String)e.nextElement());
			style.addChangeListener(new ChangeListener()
			{
				@Override public void stateChanged(ChangeEvent ce)
				{
					if (ce.getSource() instanceof Style)
						StyleUtilities.reapplyStyle(TclStringDocument.this, (Style)ce.getSource());
				}
			});
		}
	}
}
