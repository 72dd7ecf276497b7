/*
 * Lays child organizers side by side and splits them over several tool bars at a width limit. Each
 * add or remove swaps in a new children array. Through the shared childListener, a change in any
 * child clears cachedSize and is passed upward through fireStateChanged. Preferred width is the
 * sum of the child widths plus one separator width for each gap between children.
 */
package rentarel.ssi.core.swing.toolbar;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class DefaultCompositeToolBarOrganizer extends CompositeToolBarOrganizer {

	private  ToolBarOrganizer[] children=new ToolBarOrganizer[0];
	
	private Dimension cachedSize=null;
	
	public DefaultCompositeToolBarOrganizer() {
		super();
	}

	@Override
	public void add(ToolBarOrganizer organizer) {
		cachedSize=null;
		
		// The array is copied into a list and back, so children is never edited in place.
		ArrayList list= new ArrayList( children.length+1 );
		
		list.addAll( java.util.Arrays.asList( children ));
		
		list.add( organizer );
		
		children=(ToolBarOrganizer[]) list.toArray( new ToolBarOrganizer[ list.size() ] );
		
		organizer.addChangeListener(childListener);
		
		fireStateChanged();
	}

	@Override
	public void add(int index, ToolBarOrganizer organizer) {
		cachedSize=null;
		
		ArrayList list= new ArrayList( children.length+1 );
		
		list.addAll( java.util.Arrays.asList( children ));

		// The index must be from 0 to the child count, or ArrayList throws before children
		// changes.
		list.add(index, organizer );
		
		children=(ToolBarOrganizer[]) list.toArray( new ToolBarOrganizer[ list.size() ] );
		
		organizer.addChangeListener(childListener);
		
		fireStateChanged();
	}

	@Override
	public void remove(ToolBarOrganizer organizer) {
		cachedSize=null;
		
		ArrayList list= new ArrayList( children.length+1 );
		
		list.addAll( java.util.Arrays.asList( children ));

		list.remove( organizer );
		
		children=(ToolBarOrganizer[]) list.toArray( new ToolBarOrganizer[ list.size() ] );	
		
		organizer.removeChangeListener(childListener);
		
		fireStateChanged();		
	}

	@Override
	public void remove(int index) {
		cachedSize=null;
		
		ArrayList list= new ArrayList( children.length+1 );
		
		list.addAll( java.util.Arrays.asList( children ));
	
		ToolBarOrganizer org=(ToolBarOrganizer) list.remove( index );
		
		children=(ToolBarOrganizer[]) list.toArray( new ToolBarOrganizer[ list.size() ] );
		
		if ( org!=null)
			org.removeChangeListener(childListener);
		
		fireStateChanged();		
	}
	
	public Dimension getPreferredSize() {
		cachedSize=new Dimension();
		
		for( int ii=0; ii< children.length; ii++)
		{
			Dimension childSize=children[ii].getPreferredSize();
			
			cachedSize.width+=childSize.width;
			cachedSize.height=Math.max(cachedSize.height, childSize.height);
		}
		
		// Example: children 60 and 50 wide give 110 plus one separator width.
		if (children.length>0)
			cachedSize.width+=(children.length-1)*SEPARATOR_WIDTH;
		
		return cachedSize;
	}

	public Component[] createToolBars(int maxWidth) {
		LinkedList compList=new LinkedList();
		
		JToolBar bar=Utilities.createToolBar();
		
		int width=0;
		
		for( int ii=0; ii<children.length; ii++)
		{
			ToolBarOrganizer org=children[ii];
			
			// Each child is offered only the width left on the current bar. With maxWidth 100 and
			// children 60 and 50 wide, the first fits and width becomes 60. The second is offered
			// 40 and returns -1, so the bar is closed and the second child is retried with 100 on
			// a new bar.
			int childWidth=org.addToToolBar( bar, maxWidth-width );
			
			if (childWidth==-1)
			{
				if (bar.getComponentCount()>0)
				{
					compList.add(bar);
					
					bar=Utilities.createToolBar();
					
					width=0;
					
					childWidth=org.addToToolBar(bar, maxWidth );
				}
				
				// Here the child is too wide even on an empty bar, so its own split bars are
				// appended and the empty current bar stays open for later children.
				if ( childWidth==-1)
				{
					compList.addAll( java.util.Arrays.asList( org.createToolBars( maxWidth ) ) );
					
					childWidth=0;
				}
			}
			
			width+=childWidth;
		}
		
		if (bar.getComponentCount()>0)
		{
			compList.add( bar );
		}
		
		// With no children the result is an empty array.
		return (JToolBar[]) compList.toArray( new JToolBar[ compList.size() ] );		
	}

	private final ChangeListener childListener= new ChangeListener()
	{
		public void stateChanged( ChangeEvent e)
		{
			cachedSize=null;
			fireStateChanged();
		}
	};
	
	protected int addToToolBar(JToolBar bar, int maxWidth) {
		if (children.length==0)
			return 0;
		
		int prefWidth=getPreferredSize().width;
	
		// The comparison is strict, so a composite exactly maxWidth wide is rejected.
		if (prefWidth<maxWidth)
		{
			for( int ii=0; ii<children.length; ii++)
				children[ii].addToToolBar( bar, maxWidth );
			
			return prefWidth;
		}
		else
			return -1;
	}
}
