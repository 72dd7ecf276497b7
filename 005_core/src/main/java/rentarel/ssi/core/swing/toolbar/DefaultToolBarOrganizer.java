/*
 * Holds a flat row of tool components, either built from actions by Utilities.createTool or
 * supplied directly, and lays them out in one or more tool bars. Each component is measured once
 * inside a throwaway tool bar, and getPreferredSize uses that stored size while the component has
 * no parent. Every add or remove swaps in a new components array and calls fireStateChanged.
 * Adding a component to a bar moves it out of any bar it was in before, so each layout takes the
 * components away from earlier bars.
 */
package rentarel.ssi.core.swing.toolbar;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import javax.swing.Action;
import javax.swing.JToolBar;

/**
 * Creates Basic ToolBars of Components or Actions.
 * 
 */
public class DefaultToolBarOrganizer extends ToolBarOrganizer {

	
	private Component[] components;
	
	private Dimension cachedSize=null;
	
	/**
	 * Maps each held component to its preferred size as measured inside a tool bar.
	 */
	private final HashMap preferredSizes=new HashMap();
	
	public DefaultToolBarOrganizer()
	{
		this( new Action[0] );	
	}
	
	public DefaultToolBarOrganizer( Action[] actions )
	{
		ArrayList list=new ArrayList();
		
		for( int ii=0; ii< actions.length; ii++)
			list.add( Utilities.createTool( actions[ii]) );
		
		components= (Component[]) list.toArray( new Component[ list.size() ] );
		
		JToolBar bar=Utilities.createToolBar();
		
		for( int ii=0; ii< components.length; ii++)
		{
			Component c=components[ii];
			bar.add(c);
			// The size is read while the component sits in a tool bar, so the stored value matches
			// its size there. The component is removed again at once so that it stays without a
			// parent.
			this.preferredSizes.put( c, c.getPreferredSize() );
			bar.remove(c);
		}
	}
	
	
	
	public Component add( Action a )
	{
		cachedSize=null;
		ArrayList list=new ArrayList( components.length+1 );
		list.addAll( java.util.Arrays.asList(components) );
		
		Component rtn=Utilities.createTool( a );
		
		JToolBar bar=Utilities.createToolBar();
		bar.add( rtn );
	
		preferredSizes.put( rtn, rtn.getPreferredSize() );
		bar.remove( rtn );
		
		list.add( rtn );
		
		components=(Component[]) list.toArray( new Component[ list.size() ] );
		
		fireStateChanged();
		return rtn;
	}
	
	public Component add( Component c )
	{
		cachedSize=null;
		ArrayList list=new ArrayList( components.length+2 );
		list.addAll( java.util.Arrays.asList(components) );
		JToolBar bar=Utilities.createToolBar();
		bar.add( c );
		preferredSizes.put( c, c.getPreferredSize() );
		bar.remove( c );
		
		list.add( c );
		components=(Component[]) list.toArray( new Component[ list.size() ] );
		
		fireStateChanged();
		return c;
	}

	public Component add( int index, Action a )
	{
		cachedSize=null;
		ArrayList list=new ArrayList( components.length+2 );
		list.addAll( java.util.Arrays.asList(components) );
		
		Component rtn=Utilities.createTool( a );
		
		JToolBar bar=Utilities.createToolBar();
		bar.add( rtn );
		preferredSizes.put( rtn, rtn.getPreferredSize() );
		bar.remove( rtn );
		
		// The index must be from 0 to the component count, or ArrayList throws.
		list.add(index, rtn );
		
		components=(Component[]) list.toArray( new Component[ list.size() ] );
		
		fireStateChanged();
		
		return rtn;
	}
	
	public Component add( int index, Component c )
	{
		cachedSize=null;
		ArrayList list=new ArrayList( components.length+2 );
		list.addAll( java.util.Arrays.asList(components) );
		
		JToolBar bar=Utilities.createToolBar();
		bar.add( c );
		preferredSizes.put( c, c.getPreferredSize() );
		bar.remove( c );
		
		list.add( index, c );
		
		components=(Component[]) list.toArray( new Component[ list.size() ] );
		
		fireStateChanged();
		
		return c;
	}
	
	
	public void remove( Component c )
	{
		cachedSize=null;
		ArrayList list=new ArrayList( components.length+1 );
		list.addAll( java.util.Arrays.asList(components) );

		// Only the first equal entry leaves the list; an unknown component changes nothing but
		// still fires a change.
		preferredSizes.remove(c);
		
		list.remove( c );
		
		components=(Component[]) list.toArray( new Component[ list.size() ] );
		
		fireStateChanged();
	}
	
	public void remove( int index )
	{
		cachedSize=null;
		ArrayList list=new ArrayList( components.length+1 );
		list.addAll( java.util.Arrays.asList(components) );
		
		preferredSizes.remove( list.remove( index ) );
		
		components=(Component[]) list.toArray( new Component[ list.size() ] );
		
		fireStateChanged();
	}


	
	public Component[] createToolBars( int width )
	{
		JToolBar bar=Utilities.createToolBar();
		
		LinkedList partitionedComponents=new LinkedList();

		int currentWidth=0;
		
		for( int ii=0; ii<components.length; ii++)
		{
			Component c=components[ii];

			// The first component of each bar is always placed, even when it is wider than width,
			// so the only empty bar is the single one returned when there are no components.
			if ( bar.getComponentCount()==0)
			{
				bar.add(c);
				currentWidth+=c.getPreferredSize().width;
			}
			else if ( currentWidth+c.getPreferredSize().width < width)
			{
				bar.add( c );
				currentWidth+=c.getPreferredSize().width;
			}
			else
			{
				partitionedComponents.add( bar );

				bar=Utilities.createToolBar();
				
				bar.add( c );
				
				currentWidth=c.getPreferredSize().width;
			}
		}
		
		partitionedComponents.add( bar );
		
		return (Component[]) partitionedComponents.toArray( new Component[ partitionedComponents.size() ]);		
	}

	protected int addToToolBar(JToolBar bar, int maxWidth) {
		if (components.length==0)
			return 0;
		
		int width=getPreferredSize().width;
		
		// A separator is needed only when the bar already holds tools, and its width counts toward
		// the fit. Example: a group 60 wide fits on a non-empty bar only if 60 plus the separator
		// width is below maxWidth.
		boolean needSep=bar.getComponentCount()>0;
		
		if(needSep)
			width+=SEPARATOR_WIDTH;
		
		if (width<maxWidth)
		{
			if (needSep)
				bar.addSeparator();
			
			for( int ii=0; ii<components.length; ii++)
				bar.add( components[ii] );
			
			return width;
		}
		else
			return -1;
	}
	
	public Dimension getPreferredSize() {
		// cachedSize is rebuilt from zero on each call. Widths add up, while the height is that of
		// the tallest component.
		cachedSize=new Dimension();
		
		for( int ii=0; ii< components.length; ii++)
		{
			Component comp=components[ii];
			Dimension d=comp.getPreferredSize();
			
			// Components not currently in a tool bar use the size measured when they were added
			if (comp.getParent()==null)
				d=(Dimension) preferredSizes.get( comp );
			
			cachedSize.width+=d.width;
			cachedSize.height=Math.max(cachedSize.height, d.height);
		}
		
		return cachedSize;
	}
}
