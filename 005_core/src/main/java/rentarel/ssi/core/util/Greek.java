/*
 * Converts between spelled-out Greek letter names and Greek characters by passing the text through
 * every letter in list order. Most letters swap only when the whole text equals the name or
 * character, ignoring case, so Alpha becomes α but alpha1 is unchanged. Theta instead replaces
 * each occurrence inside the text, so thetaDot becomes θDot.
 */
package rentarel.ssi.core.util;

import java.util.LinkedList;

public class Greek {
	/**
	 * Each letter receives the previous letter's output, so once a plain letter has replaced the
	 * whole text, later plain letters leave it alone.
	 */
	private static final LinkedList<Letter> LETTERS = new LinkedList<Letter>();
	
	static {
		LETTERS.add(new Letter("alpha", "\u03B1")); 
		LETTERS.add(new Letter("beta", "\u03B2"));
		LETTERS.add(new Letter("gamma", "\u03B3"));
		LETTERS.add(new Letter("lambda", "\u03BB"));
		LETTERS.add(new Letter("sigma", "\u03C3"));
		LETTERS.add(new Letter("phi", "\u03C6"));
		LETTERS.add(new Letter("chi", "\u03C7"));
		LETTERS.add(new Letter("omega", "\u03C9"));
		LETTERS.add(new Letter("delta", "\u0394"));
		LETTERS.add(new Theta());
	}
	
	public static String englishToGreek( String englishText ) {
		String result = englishText;
		for( Letter l : LETTERS ) {						
			result = l.englishToGreek( result );
		}
		return result;
	}
	
	public static String greekToEnglish( String greekText ) {
		String result = greekText;
		for( Letter l : LETTERS ) {						
			result = l.greekToEnglish( result );
		}
		return result;
	}
	
	private static class Letter {
		protected final String english;
		protected final String greek;
		
		protected Letter( String english, String greek ) {
			this.english = english;
			this.greek = greek;
		}
		
		public String englishToGreek( String englishText ) {
			if( englishText.equalsIgnoreCase( english ) )
				return greek;
				
			return englishText;
		}
		
		public String greekToEnglish( String greekText ) {
			if( greekText.equalsIgnoreCase( greek ) )
				return english;
				
			return greekText;
		}
	}
	
	private static class Theta extends Letter {		
		private Theta() {
			super( "theta", "\u03B8" );
		}
		
		public String englishToGreek( String englishText ) {
			// Only T or t is accepted as the first letter, so THETA stays unchanged, unlike the
			// whole-text names, which ignore case.
			if( englishText.matches( ".*[Tt]heta.*" )) {
				return englishText.replaceAll( "[Tt]heta", greek );
			}
			return englishText;
		}
		
		public String greekToEnglish( String greekText ) {
			if( greekText.matches( ".*" + greek + ".*" )) {
				return greekText.replaceAll( greek, english );
			}
			return greekText;
		}
	}
}
