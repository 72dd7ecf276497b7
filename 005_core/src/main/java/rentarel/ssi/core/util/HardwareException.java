/*
 * Exception with an optional device name; toString turns device Pump and message stalled into Pump
 * error: stalled.
 */
package rentarel.ssi.core.util;


public class HardwareException extends Exception {
	protected String device = null;
	
	public HardwareException( String msg ) {
		super( msg );
	}
	
	public HardwareException( String device, String msg ) {
		super( msg );
		this.device = device;
	} 
	
	public String toString() {
		return( null == device ? super.toString() : device + " error: " + super.getMessage() );
	}
}
