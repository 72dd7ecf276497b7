/*
 * Base for device classes: it keeps the last error text and a PropertyChangeSupport so subclasses
 * can report state changes to registered listeners, and each subclass supplies close. hasError
 * only tests whether setError last stored a non-null message, so passing null clears it.
 */
package rentarel.ssi.core.util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;

public abstract class Hardware {
	public static final String TIME_OUT_MSG = "Timed out waiting for response";
	public static final String INTERRUPTED_MSG = "Interrupted while waiting for asynchronous operation to complete";

	private String lastError = null;
	
	/**
	 * Events name this object as source; PropertyChangeSupport skips firing when old and new
	 * values are equal and non-null, so the boolean and int overloads stay silent for unchanged
	 * values.
	 */
	private final PropertyChangeSupport pcs = new PropertyChangeSupport( this );
	
    /**
     * Resolves against the working directory without checking that the file exists.
     */
    public static String getAbsolutePath( String filePath ) {
        File f = new File( filePath );
        return( f.getAbsolutePath());
    }
    
	public abstract void close();
	
	protected void setError(String error) {
		lastError = error;
	}
	
	public String getLastError() {
		return lastError;
	}

	public boolean hasError(){
		return null!=lastError;
	}
	
	public void addPropertyChangeListener( PropertyChangeListener l ) {
		pcs.addPropertyChangeListener(l);
	}
	
	public void addPropertyChangeListener( String property, PropertyChangeListener l ) {
		pcs.addPropertyChangeListener( property, l );
	}
	public void removePropertyChangeListener( PropertyChangeListener l ) {
		pcs.removePropertyChangeListener(l);
	}
	
	public void removePropertyChangeListener( String property, PropertyChangeListener l ) {
		pcs.removePropertyChangeListener(property, l);
	}
	
	protected final void firePropertyChange( PropertyChangeEvent evt) {
		pcs.firePropertyChange(evt);
	}
	
	protected final void firePropertyChange( String propertyName, boolean b1, boolean b2 ) {
		pcs.firePropertyChange(propertyName, b1, b2);
	}

	protected final void firePropertyChange( String propertyName, int b1, int b2 ) {
		pcs.firePropertyChange(propertyName, b1, b2);
	}

	protected final void firePropertyChange( String propertyName, Object b1, Object b2 ) {
		pcs.firePropertyChange(propertyName, b1, b2);
	}
}
