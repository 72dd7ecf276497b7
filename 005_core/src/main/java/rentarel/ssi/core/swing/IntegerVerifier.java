package rentarel.ssi.core.swing;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * This class extends the Java swing InputVerifier to check for 
 * the validity of input values.  One can specify the minimum, 
 * maximum, and default values for the input.  If the input value 
 * is a valid integer the value is coerced to be within the 
 * expected range.  If the input value is an 
 * invalid integer the previous valid value is restored.
 */
public class IntegerVerifier extends InputVerifier
{
	/** Cell to hold default value. */
	protected final int def;
	/** Cell to hold minimum value. */
	protected final int min;
	/** Cell to hold maximum value. */
	protected final int max;
	private int old;
	
	/** 
	 * Constructs an IntegerVerifier with a predefined default,
	 * minimum, and maximum values.
	 * 
	 * @param defInt The default value to return.
	 * @param minInt The minimum valid value.
	 * @param maxInt The maximum valid value.
	 */
	public IntegerVerifier( int defInt, int minInt, int maxInt ) {
		def = defInt;
		min = minInt;
		max = maxInt;
		// old starts at the default, so an invalid first entry restores the default.
		old = defInt;
	}
	
	/** 
	 * Constructs an IntegerVerifier with only a predefined default value.
	 * @param defInt The default value.
	 */
	public IntegerVerifier( int defInt ) {
		this( defInt, Integer.MIN_VALUE, Integer.MAX_VALUE );
	}
	
	/** See JavaDoc for InputVerifier.verify(JComponent) */ 
	public boolean verify( JComponent component ) {
		if ( !(component instanceof JTextField) ) {
			throw new IllegalArgumentException( "IntegerVerifier can only be used with JTextFields at this time." );
		}
		
		JTextField field = (JTextField)component;
		
		try {
			// Whitespace, decimals and values beyond the int range all throw NumberFormatException
			// here and restore the last good value.
			int text = Integer.parseInt( field.getText() );
			// The previous value is passed so that subclasses can coerce relative to it; this
			// version only clamps to [min, max].
			int tmp = coerceValue( old, text );
			field.setText( Integer.toString( tmp ) );
			// Only the coerced value is remembered, so old always lies within range.
			old = tmp;
		} catch ( NumberFormatException e ) {
			// restore the field to the previous valid value
			field.setText( Integer.toString( old ) );
		}
		// Always returns true, so focus is never held.
		return true;
	}

	protected int coerceValue( int oldInt, int newInt ) {
		if ( newInt > max ) {
			return max;
		} else if ( newInt < min ) {
			return min;
		}
		return newInt;
	}
}
