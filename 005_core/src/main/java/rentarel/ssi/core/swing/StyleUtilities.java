/*
 * Bridges AWT fonts and Swing text styles: it reads a style's font and bold/italic bits, writes a
 * font's family, bold, italic and size into a style, and pushes a style back onto a
 * StyledDocument's text. StyleChangeListener, once registered on a Style, calls reapplyStyle for
 * its document on every change event whose source is a Style.
 */
package rentarel.ssi.core.swing;

import java.awt.Font;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.Element;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

public class StyleUtilities {

	public static Font getFont(Style s) {		
		return StyleContext.getDefaultStyleContext().getFont(s);
	}
	
	
	/**
	 * Combines the bits, so a bold italic style gives Font.BOLD | Font.ITALIC = 3 and a style with
	 * neither gives 0, which is Font.PLAIN.
	 */
	public static int getFontBoldItalic(Style s) {
		
		int style = 0;
		
		if (StyleConstants.isItalic(s)) style |= Font.ITALIC;
		if (StyleConstants.isBold(s)) style |= Font.BOLD;

		return style;
	}
	
	public static void applyFontToStyle(Font font, Style style) {
		
		if (style == null) return;
		
		// Each attribute is written only when it differs, so unchanged values are not rewritten
		// and do not notify the style's listeners.
		if (!StyleConstants.getFontFamily(style).equals(font.getFamily())) { StyleConstants.setFontFamily(style, font.getFamily()); }
		if (StyleConstants.isItalic(style) != ((font.getStyle() & Font.ITALIC) != 0)) { StyleConstants.setItalic(style, ((font.getStyle() & Font.ITALIC) != 0));	 }
		if (StyleConstants.isBold(style) != ((font.getStyle() & Font.BOLD) != 0)) { StyleConstants.setBold(style, ((font.getStyle() & Font.BOLD) != 0));	 }
		if (StyleConstants.getFontSize(style) != font.getSize()) { StyleConstants.setFontSize(style, font.getSize()); }
	}
	
	public static class StyleChangeListener implements ChangeListener {
		
		StyledDocument doc;
		
		public StyleChangeListener(StyledDocument d)  {
			
			this.doc = d;
		}

		@Override
		public void stateChanged(ChangeEvent e) {
						
			if (e.getSource() instanceof Style)
				reapplyStyle(doc, (Style) e.getSource());
		}
		
	}
	
	/**
	 * Scans only two levels: the root's paragraphs and their direct child runs, matching each by
	 * its NameAttribute against the style's name.
	 */
	public static void reapplyStyle(StyledDocument doc, Style style) {
		
		Element base = doc.getDefaultRootElement();

		int count = base.getElementCount();
		
		for(int i=0;i < count;i++) {
			Element e = base.getElement(i);
			
			String eStyleName = (String) e.getAttributes().getAttribute(StyleConstants.NameAttribute);
			
			if (style.getName().equals(eStyleName)) {
				int start = e.getStartOffset();
				// The end offset is exclusive, so a paragraph spanning offsets 10 to 25 gives a
				// length of 15.
				int len = e.getEndOffset() - start;
				// Passing true replaces the attributes in that range rather than merging into
				// them.
				doc.setParagraphAttributes(start, len, style, true);
			}
						 
			
			for (int j=0;j<e.getElementCount();j++) {
				Element ec = e.getElement(j);
				
				eStyleName = (String) ec.getAttributes().getAttribute(StyleConstants.NameAttribute);
				
				if (style.getName().equals(eStyleName)) {
					int start = ec.getStartOffset();
					int len = ec.getEndOffset() - start;
					doc.setCharacterAttributes(start, len, style, true);
				}
			}
		}
		
	}

}
