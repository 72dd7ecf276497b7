/*
 * Holder for a possibly null File that notifies ChangeListeners on every set. get, set,
 * getAbsolute and fireStateChanged lock on the instance, so listeners run while set still holds
 * that lock.
 */
package rentarel.ssi.core.util;

import java.io.File;
import java.util.EventListener;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class MutableFile {
    private File file;
    private final ListenerList listeners = new ListenerList();
    
    public MutableFile() {
        this(null);
    }
    
    public MutableFile( File file ) {
        this.file = file;
    }
    
    public synchronized File get() {
        return this.file;
    }
    
    /**
     * A relative file is resolved against childDir, so cfg.xml with /etc/app gives
     * /etc/app/cfg.xml; an absolute file is returned as is, and null stays null.
     */
    public synchronized File getAbsolute( File childDir) {
		if( null == this.file)
			return null;
		
    	if( this.file.isAbsolute()) {
			return this.file;
    	} else {
    		return new File(childDir, this.file.toString());
    	}
    }
    
    /**
     * Fires even when the new file equals the old one.
     */
    public synchronized void set( File file ) {
        this.file = file;
        
        fireStateChanged();
    }

    
    public void addChangeListener( ChangeListener listener ) {
        this.listeners.add(listener);
    }
    
    public void removeChangeListener( ChangeListener listener ) {
        this.listeners.remove(listener);
    }
    
    protected synchronized void fireStateChanged() {
        EventListener[] ls = this.listeners.getListenerList();
        ChangeEvent event = new ChangeEvent(this);
        for( int i=0; i<ls.length; i++ )
            ((ChangeListener)ls[i]).stateChanged(event);
    }
    
}
