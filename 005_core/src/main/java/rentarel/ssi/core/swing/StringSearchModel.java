package rentarel.ssi.core.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventListener;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.apache.log4j.Logger;

import rentarel.ssi.core.util.ListenerList;

/**
 * A "model" around the common Find functionality of a string. Can be bound to a 
 * <code>Document</code>, whose text is then reloaded before each search.
 * An <code>ActionEvent</code> is fired when a search has completed.
 */
public class StringSearchModel {
	/**
	 * May be null. Text then comes only from setText.
	 */
	private final Document document;
	
	/** the text being searched */
	private String text = "";
	
	/** the next starting point for searching, -1 = no further matches */
	private int searchStart = 0; 
	
	/** the current match, if any */ 
	private Range match; 
	
	/** listeners */
	private final ListenerList listeners = new ListenerList();
	
	
	/** Construct an unbound StringSearchModel
	 * 
	 */
	public StringSearchModel() {
		this(null);
	}
	
	/**
	 * Construct a StringSearchModel possibly bound to a document.
	 * 
	 * @param document The document to synchronize searches with, or <code>null</code>.
	 */
	public StringSearchModel(Document document) {
		this.document = document;
	}	
	
	/**
	 * Find String forward. An <code>ActionEvent</code> will be fired when
	 * the find is complete. Use methods <code>start</code> and <code>end</code>
	 * to access the result.
	 * 
	 * @param s String to find.
	 * @param regex Should <code>s</code> be interpreted as a regular expression?
	 * @param caseSensitive Should the search be case sensitive?
	 * @param wrap Should the search wrap at the end of document?
	 * @see #start()
	 * @see #end()
	 */
	public void findForward(String s, boolean regex, boolean caseSensitive, boolean wrap) {
		
		// The text is reloaded before every search so edits are seen. setText also clamps
		// searchStart to the new length.
		updateFromDocument();
		
		// check if searchStart needs wrap
		if (searchStart == -1) {
			if (!wrap) {
				match = null;
				fireActionPerformed();
				return;
			}
			searchStart = 0;
		}
		
		// find
		match = findForwardInternal(text.substring(searchStart), s, regex, caseSensitive);
		
		// try again at beginning?
		if (match == null && wrap && searchStart != 0) {
			searchStart = 0;
			match = findForwardInternal(text, s, regex, caseSensitive);
		}
		
		// offset for substring, update searchStart
		if (match != null) {
			match = new Range(match.start + searchStart, match.end + searchStart);			
			// The next search starts one past this match's start, so overlapping matches are
			// found. For example, "aa" in "aaa" is found at 0, then at 1.
			searchStart = match.start+1;
			if (searchStart == text.length()) {
				if (wrap) {
					searchStart = 0;
				} else {
					searchStart = -1;
				}
			}
		}
		
		fireActionPerformed();
	}
	
	
	/**
	 * Find String backward. An <code>ActionEvent</code> will be fired when
	 * the find is complete. Use methods <code>start</code> and <code>end</code>
	 * to access the result.
	 * 
	 * @param s String to find.
	 * @param regex Should <code>s</code> be interpreted as a regular expression?
	 * @param caseSensitive Should the search be case sensitive?
	 * @param wrap Should the search wrap at the beginning of document?
	 * @see #start()
	 * @see #end()
	 */
	public void findBackward(String s, boolean regex, boolean caseSensitive, boolean wrap) {
		
		updateFromDocument();
		
		// check if searchStart needs wrap
		if (searchStart == -1) {
			if (!wrap) {
				match = null;
				fireActionPerformed();
				return;
			}
			// For backward searches, searchStart is the last index included, inclusive.
			searchStart = text.length()-1;
		}
		
		// find
		match = findBackwardInternal(text.substring(0, searchStart+1), s, regex, caseSensitive);
		
		// try again at end?
		if (match == null && wrap && searchStart != text.length()-1) {
			searchStart = text.length()-1;
			match = findBackwardInternal(text, s, regex, caseSensitive);
		}
		
		// update searchStart
		if (match != null) {
			// The next backward search covers only text before this match's start, so a match
			// found there ends at or before it.
			searchStart = match.start-1;
			// Without wrap, -1 after a match at 0 makes the next call report no match.
			if (wrap && searchStart == -1) {
				searchStart = text.length()-1;
			}
		}
		
		fireActionPerformed();
		
	}
	
	/**
	 * Load text from the bound <code>Document</code>.
	 */
	private void updateFromDocument() {
		if (document != null) {
			try {
				setText(document.getText(0, document.getLength()));
			} catch (BadLocationException e) {
				Logger.getLogger(StringSearchModel.class).warn("Unable to update string search model from document", e);
			}
		}		
	}

	/**
	 * Find the string s in <code>target</code>
	 * 
	 * @param target The string to search.
	 * @param s The search string.
	 * @param regex Should <code>s</code> be interpreted as a regular expression?
	 * @param caseSensitive Should the search be case sensitive?
	 * @return The matching range or <code>null</code>.
	 */
	private static Range findForwardInternal(String target, String s, boolean regex, boolean caseSensitive) {
		Range result = null;
		if (regex) {
			// An invalid expression throws PatternSyntaxException here, before any event is fired.
			Pattern p = Pattern.compile(s);
			if (!caseSensitive) {
				p = Pattern.compile(s, Pattern.CASE_INSENSITIVE);
			}
			Matcher m = p.matcher(target);
			if (m.find()) {
				result = new Range(m.start(), m.end());
			}
		} else {
			int idx = -1;
			if (caseSensitive) {
				idx = find(target, s);
			} else {
				idx = findCaseInsensitive(target, s);
			}
			if (idx > -1) {
				result = new Range(idx, idx + s.length());
			}			
		} 
		return result;
	}
	
	
	private static Range findBackwardInternal(String target, String s, boolean regex, boolean caseSensitive) {
		Range result = null;
		if (regex) {
			Pattern p = Pattern.compile(s);
			if (!caseSensitive) {
				p = Pattern.compile(s, Pattern.CASE_INSENSITIVE);
			}
			Matcher m = p.matcher(target);
			int len = target.length();
			
			// try each start position, from the end backwards
			for (int i = len-1; i >= 0; i--) {
				m.region(i, len);
				if (m.lookingAt()) {
					result = new Range(m.start(), m.end());
					return result;  
				}
			}
		} else {
			int idx = -1;
			
			if (caseSensitive) {
				idx = reverseFind(target, s);
			} else {
				idx = reverseFindCaseInsensitive(target, s);
			}
			if (idx > -1) {
				result = new Range(idx, idx + s.length());
			}
		}
		return result;
	}
	
	/**
	 * Returns -1 when the last search found nothing. The same holds for start().
	 */
	public int end() {
		if (match == null) {
			return -1;
		}
		return match.end;
	}
	
	public int start() {
		if (match == null) {
			return -1;
		}
		return match.start;
	}
	
	/**
	 * There is no range check. Forward searches read pos as the first index, backward searches as
	 * the last index included.
	 */
	public void setSearchStart(int pos) {
		searchStart = pos;
	}
	public void setText(String text) {
		this.text = text;
		// Keeps searchStart a valid last index. Empty text gives -1, which the next find treats as
		// exhausted.
		if (searchStart >= this.text.length()) {
			searchStart = this.text.length()-1;
		}
	}
		
	public void addActionListener(ActionListener l) {
		listeners.add(l);
	}
	
	public void removeActionListener(ActionListener l) {
		listeners.remove(l);
	}
	
	/**
	 * Fires after every search, found or not. Listeners read start() and end() for the result.
	 */
	protected void fireActionPerformed() {
		EventListener listenerArray[] = listeners.getListenerList();
		ActionEvent evt = new ActionEvent(this, -1, "Find");
		for (int i = 0; i < listenerArray.length; i++) {
			ActionListener l = (ActionListener) listenerArray[i];
			l.actionPerformed(evt);
		}
	}
	
	/**
	 * This is a plain left-to-right scan. For "ab" in "aab", the mismatch at index 1 restarts at
	 * 1, giving 1. An empty dst returns 0.
	 */
	private static int find(String src, String dst) {
		char source[] = src.toCharArray();
		char pattern[] = dst.toCharArray();
		int slen = source.length;
		int plen = pattern.length;
		
		int si = 0;		// source index
		int pi = 0;		// pattern index
		
		while (si < slen && pi < plen) {
			if (source[si++] == pattern[pi++]) {
				continue;
			}
			// restart one position after the previous attempt
			si = si - pi + 1;
			pi = 0;
		}
		if (pi == plen)
			return si-plen;
		else
			return -1;
	}
	
    /**
     * A mirror of find that scans from the end and returns the start index of the rightmost match.
     * For "ab" in "abb", it returns 0. An empty dst returns src's length.
     */
    private static int reverseFind(String src, String dst) {
		char source[] = src.toCharArray();
		char pattern[] = dst.toCharArray();
		int slen = source.length;
		int plen = pattern.length;
		
		int si = slen -1;		// source index
		int pi = plen -1;		// pattern index
		
		
		while (si >= 0 && pi >= 0) {
			if (source[si--] == pattern[pi--]) {
				continue;
			}
			// restart one position before the previous attempt
			si = si + plen - 2 - pi;
			pi = plen-1;
		}

		if (pi == -1)
			return si+1;
		else
			return -1;
		
    }

    /**
     * Characters count as equal if they match directly, or after upper-casing or lower-casing
     * both.
     */
    private static int findCaseInsensitive(String src, String dst) {
		char source[] = src.toCharArray();
		char pattern[] = dst.toCharArray();
		int slen = source.length;
		int plen = pattern.length;
		
		int si = 0;		// source index
		int pi = 0;		// pattern index
		
		while (si < slen && pi < plen) {
			char s = source[si++];
			char p = pattern[pi++];
			if (s == p 
			|| Character.toUpperCase(s) == Character.toUpperCase(p) 
			|| Character.toLowerCase(s) == Character.toLowerCase(p)) {
				continue;
			}
			// restart one position after the previous attempt
			si = si - pi + 1;
			pi = 0;
		}
		if (pi == plen)
			return si-plen;
		else
			return -1;
    }

    private static int reverseFindCaseInsensitive(String src, String dst) {
		char source[] = src.toCharArray();
		char pattern[] = dst.toCharArray();
		int slen = source.length;
		int plen = pattern.length;
		
		int si = slen -1;		// source index
		int pi = plen -1;		// pattern index
		
		while (si >= 0 && pi >= 0) {
			char s = source[si--];
			char p = pattern[pi--];
			if (s == p 
			|| Character.toUpperCase(s) == Character.toUpperCase(p) 
			|| Character.toLowerCase(s) == Character.toLowerCase(p)) {
				continue;
			}
			// restart one position before the previous attempt
			si = si + plen - 2 - pi;
			pi = plen-1;
		}
		
		if (pi == -1)
			return si+1;
		else
			return -1;
    }

    
    /**
     * Holds offsets into the full text, with start inclusive and end exclusive.
     */
    private static class Range {
    	private final int start;
    	private final int end;
    	public Range(int start, int end) {
    		this.start = start;
    		this.end = end;
    	}
    }
    
    public static void main(String[] args) {
    	StringSearchModel m = new StringSearchModel();
    	m.setText("1643   [AWT-EventQueue-0] INFO  rentarel.ssi.image.ImageViewerModule  - Tile cache size is 16 Mb\n" +
    			"1783   [AWT-EventQueue-0] INFO  rentarel.ssi.image.ImageViewerModule  - Loading module rentarel.ssi.image.ImageViewerModule\n" +
    			"1833   [AWT-EventQueue-0] INFO  rentarel.ssi.image.ImageViewerModule  - Listening for clients on port 6439.\n" +
    			"2073   [AWT-EventQueue-0] INFO  rentarel.ssi.dtrek.DtrekModule  - Loading module rentarel.ssi.dtrek.DtrekModule\n" +
    			"3285   [AWT-EventQueue-0] INFO  rentarel.ssi.core.TaskModule  - Loading module rentarel.ssi.core.TaskModule");
    	
    	m.findBackward("rigaku\\.ssi\\..*\\.ImageViewer", true, false, true);
    	System.out.println(m.start() + " " + m.end());
    	m.findBackward("rigaku\\.ssi\\..*\\.ImageViewer", true, false, true);
    	System.out.println(m.start() + " " + m.end());
    	m.findBackward("rigaku\\.ssi\\..*\\.ImageViewer", true, false, true);
    	System.out.println(m.start() + " " + m.end());
    	m.findBackward("rigaku\\.ssi\\..*\\.ImageViewer", true, false, true);
    	System.out.println(m.start() + " " + m.end());
    	m.findBackward("rigaku\\.ssi\\..*\\.ImageViewer", true, false, true);
    	System.out.println(m.start() + " " + m.end());    	
    	m.findBackward("rigaku\\.ssi\\..*\\.ImageViewer", true, false, true);
    	System.out.println(m.start() + " " + m.end());
    	
    	m.findForward("rigaku\\.ssi\\..*\\.ImageViewer", true, false, true);
    	System.out.println(m.start() + " " + m.end());
    	m.findForward("rigaku\\.ssi\\..*\\.ImageViewer", true, false, true);
    	System.out.println(m.start() + " " + m.end());
    	m.findForward("rigaku\\.ssi\\..*\\.ImageViewer", true, false, true);
    	System.out.println(m.start() + " " + m.end());
    	m.findForward("rigaku\\.ssi\\..*\\.ImageViewer", true, false, true);
    	System.out.println(m.start() + " " + m.end());
    	m.findForward("rigaku\\.ssi\\..*\\.ImageViewer", true, false, true);
    	System.out.println(m.start() + " " + m.end());    	
    	m.findForward("rigaku\\.ssi\\..*\\.ImageViewer", true, false, true);
    	System.out.println(m.start() + " " + m.end());

    }

}
