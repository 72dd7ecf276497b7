package rentarel.ssi.core.swing;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * This class extends the Java swing InputVerifier to check for 
 * the validity of input values.  One can specify the minimum, 
 * maximum, and default values for the input.  If the input value 
 * is a valid double the value is coerced to be within the 
 * expected range.  If the input value is an 
 * invalid double the field is set to the default value.
 */
public class DoubleVerifier extends InputVerifier
{
	private final double def;
	private final double min;
	private final double max;
	
	/** 
	 * Constructs a <code>DoubleVerifier</code> with predefined default, 
	 * minimum, and maximum values.
	 * 
	 * @param defDbl The default value.
	 * @param minDbl The minimum valid value.
	 * @param maxDbl The maximum valid value.
	 */
	public DoubleVerifier( double defDbl, double minDbl, double maxDbl ) {
		def = defDbl;
		min = minDbl;
		max = maxDbl;
	}
	
	/** 
	 * Constructs a DoubleVerifier with a predefined default value
	 * and implied minimum and maximum values.
	 * 
	 * @param defDbl The default value.  This value should be chosen
	 * so that it falls in the valid range of the VM.
	 */
	public DoubleVerifier( double defDbl ) {
		// The lower bound is -Double.MAX_VALUE because Double.MIN_VALUE is the smallest positive
		// double, not the most negative one.
		this( defDbl, -Double.MAX_VALUE, Double.MAX_VALUE );
	}
	
	/** See JavaDoc for InputVerifier.verify(JComponent) */ 
	public boolean verify( JComponent component ) {
		if ( !(component instanceof JTextField) ) {
			throw new IllegalArgumentException( "DoubleVerifier can only be used with JTextFields at this time." );
		}
		
		JTextField field = (JTextField)component;
		
		try {
			field.getText();
			// parseDouble accepts "Infinity", which is clamped to max. It also accepts "NaN",
			// which fails both comparisons and stays in the field.
			double tmp = Double.parseDouble( field.getText() );
			if (tmp > max) {
				field.setText( Double.toString( max ) );
			} else if (tmp < min) {
				field.setText( Double.toString( min ) );
			} // otherwise leave it alone, it is in range
		} catch ( NumberFormatException e ) {
			// clear the field back to the default value
			field.setText( Double.toString( def ) );
		}
		// Always returns true, so focus is never held. A bad entry is rewritten in place instead.
		return true;
	}
}
