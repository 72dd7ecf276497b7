package rentarel.ssi.director.jobplugins;

import java.beans.PropertyEditorSupport;

/**
 * Property editor creates the list of possible modes to choose
 *  
 */
public class ScanPropertyEditor extends PropertyEditorSupport {

	/**
	 * The only accepted scan modes, and setAsText compares them exactly and case-sensitively.
	 */
	static final String[] SCAN_MODES = new String[] {"1x1","1x2","1x3","2x2","2x3"};
	
	@Override
    public void setAsText(String text) throws IllegalArgumentException {
		for(int i = 0; i < SCAN_MODES.length; i++) {
			if(SCAN_MODES[i].equals(text)) { // found it, now set and change
				// Null text matches no mode and throws.
				setValue(text);
				return;
			}
		}
		
		// if we got here then it was a problem. throw exception
		throw new IllegalArgumentException("Invalid scan mode \"" + text + "\"");
	}
	
	@Override
    public String[] getTags() {
		return SCAN_MODES;
	}

}
