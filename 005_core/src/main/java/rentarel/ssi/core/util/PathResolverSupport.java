package rentarel.ssi.core.util;

import java.util.EventListener;

/**
 * Per-instance listener list for resolver changes. Subclasses call fireResolverChanged when their
 * resolution rules change.
 */
public class PathResolverSupport 
{
	private final ListenerList listeners = new ListenerList();
    /**
     * Adds a PathResolverListener to the list that is notified each time
     * the resolver changes.
     * 
     * @param l  the PathResolverListener
     */
    public void addPathResolverListener(PathResolverListener l) 
    {
    	listeners.add(l);
    }

    /**
     * Removes a PathResolverListener from the list that is notified each time
     * the resolver changes.
     * 
     * @param l  the PathResolverListener
     */
    public void removePathResolverListener(PathResolverListener l) 
    {
    	listeners.remove(l);
    }

    /**
     * Each entry is cast to PathResolverListener. That holds because only addPathResolverListener
     * puts entries in the list.
     */
    protected void fireResolverChanged() {
    	EventListener[] list = listeners.getListenerList();
    	for (int i=0; i < list.length; i++) {
    		((PathResolverListener) list[i]).resolverChanged();
    	}
    }

}
