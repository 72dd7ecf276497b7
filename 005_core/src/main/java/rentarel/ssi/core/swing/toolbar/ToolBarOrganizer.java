package rentarel.ssi.core.swing.toolbar;

import java.awt.Component;
import java.awt.Dimension;
import java.util.EventListener;

import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rentarel.ssi.core.util.ListenerList;

/**
 * Base class for Organizers which arrange many different kinds of tools into a tool bar.
 * 
 */
public abstract class ToolBarOrganizer
{
	/**
	 * A property name which may be used to describe a ToolBarOrganizer
	 */
	public static final String PROPERTY_NAME="flexibleToolBar";
	
	static final JToolBar DEFAULT_TB=Utilities.createToolBar();
	
	public static final int SEPARATOR_WIDTH=Utilities.SEPARATOR_WIDTH;
	
	private final ListenerList listeners=new ListenerList();
		
	protected ToolBarOrganizer(){}
	
	/**
	 * Creates a flexible "JToolBar"
	 */
	public Component createToolBar()
	{
		// With no width limit everything fits, so the first bar holds all the tools. An empty
		// result still gives an empty bar.
		Component[] comps=createToolBars( Integer.MAX_VALUE );
		
		if (comps.length==0)
			return Utilities.createToolBar();
		else
			return comps[0];
	}
	
	/**
	 * Splits the tools into as many bars as needed so that each bar stays within maxWidth where it
	 * can.
	 */
	public abstract Component[] createToolBars( int maxWidth );
		
	/**
	 * Adds the tools to the given tool bar if they fit; returns the width used, or -1 if they do not fit.
	 */
	protected abstract int addToToolBar( JToolBar tb, int maxWidth);
	
	public abstract Dimension getPreferredSize();
	
	/**
	 * Registers a change listener with the ToolBarOrganizer so that it is notified
	 * when sizes change when tools are added or removed.
	 * @param listener
	 */
	public void addChangeListener( ChangeListener listener )
	{
		listeners.add(listener);
	}
	
	public void removeChangeListener( ChangeListener listener )
	{
		listeners.remove(listener);
	}
	
	/**
	 * Called after each structural change, once the new state is in place. All listeners receive
	 * the same event object.
	 */
	protected void fireStateChanged()
	{
		EventListener[] l=listeners.getListenerList();
		ChangeEvent e= new ChangeEvent( this );
		
		for( int ii=0; ii< l.length; ii++)
		{
			((ChangeListener) l[ii]).stateChanged( e );
		}
	}
}
