/*
 * Base for pluggable readers that report a Crystal state for a processing directory.
 * ChangeListeners are kept per directory in a map keyed by File, and subclasses call
 * fireStateChanged(dir) to notify only that directory's listeners.
 */
package rentarel.ssi.singlextal.sample;

import java.io.File;
import java.util.EventListener;
import java.util.HashMap;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rentarel.ssi.core.util.ListenerList;
import rentarel.ssi.corex.crystal.Crystal;

public abstract class ProcessingDirInterpreter {
    /**
     * Maps each File to its ListenerList. Keys match by File.equals, so the same directory written
     * as a different path string counts as a separate key.
     */
    private final HashMap listenerMap = new HashMap();
    
    public abstract Crystal getState(File dir);
    
    public void addChangeListener(final File dir, final ChangeListener listener) {
        ListenerList list = (ListenerList)listenerMap.get(dir);
        // A directory's list is created on its first listener.
        if (list == null) {
            list = new ListenerList();
            listenerMap.put(dir, list);
        }
        
        list.add(listener);
    }
    
    public void removeChangeListener(final File dir, final ChangeListener listener) {
        final ListenerList list = (ListenerList)listenerMap.get(dir);
        // Removing a listener for a directory that has no list does nothing.
        if (list != null)
            list.remove(listener);
    }
    
    protected void fireStateChanged(final File dir) {
        final ListenerList list = (ListenerList)listenerMap.get(dir);
        if (list != null) {
            final EventListener[] ll = list.getListenerList();
            // The event source is the interpreter, not the directory; listeners tell directories
            // apart by where they registered.
            final ChangeEvent ce = new ChangeEvent(this);
    
            for( int i=0; i < ll.length; i++ ) {
                ((ChangeListener)ll[i]).stateChanged(ce);
            }
        }
    }
}
