/*
 * Defines the tree node of the tool bar organizers: an organizer whose child organizers are added
 * or removed by object or by position, with factories that return the package's default composite.
 * The runnable main builds two icon-only actions, wraps them in a composite through
 * create(Action[]) and shows the resulting tool bar in a frame.
 */
package rentarel.ssi.core.swing.toolbar;

import java.awt.event.ActionEvent;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;

import org.apache.log4j.Logger;

import rentarel.ssi.core.Main;
import rentarel.ssi.core.swing.DropButtonFactory;

/**
 * An extension of {@link ToolBarOrganizer} which can contain child {@link ToolBarOrganizer}s in a tree.
 * 
 */
public abstract class CompositeToolBarOrganizer extends ToolBarOrganizer {

	public static void main(String[] args)
	{
		// If the system look and feel cannot be set, the failure is only logged and the frame uses
		// the default look.
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e ) {
			// Oh Well, that's our loss
			Logger.getLogger(Main.class).warn("Unable to load system look and feel");	
		}
		final URL closeIconUrl=CompositeToolBarOrganizer.class.getResource("/rentarel/ssi/core/swing/splitternest/images/Close16.gif");
		final URL maximizeIconUrl=CompositeToolBarOrganizer.class.getResource("/rentarel/ssi/core/swing/splitternest/images/Maximize16.gif");
		
		final Action closeAction = new AbstractAction("",new ImageIcon(closeIconUrl)) {
			public void actionPerformed(ActionEvent e) {
				
			}
		};
		
		final Action maximizeAction = new AbstractAction("",new ImageIcon(maximizeIconUrl)) {
			public void actionPerformed(ActionEvent e) {
			
			}
		};
		
		DropButtonFactory.addToAction(closeAction,new JPopupMenu());
		
		// The composite gets one child organizer holding both actions, so the tool bar shows two
		// buttons with no separator between them.
		CompositeToolBarOrganizer org=create( new Action[] {closeAction, maximizeAction} );
				
		JPanel panel=new JPanel();
		// createToolBar lays out with no width limit and returns only the first bar produced.
		panel.add( org.createToolBar() );
		JFrame frame=new JFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setContentPane(panel);
		frame.pack();
		frame.setSize(500, 300);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}
	
	public static CompositeToolBarOrganizer create()
	{
		// The returned composite has no children, so createToolBar on it yields a fresh empty tool
		// bar.
		return new DefaultCompositeToolBarOrganizer();
	}
	
	public static CompositeToolBarOrganizer create( Action[] actions )
	{
		// All actions share this one child, so they are laid out as a single group.
		DefaultToolBarOrganizer child=new DefaultToolBarOrganizer(actions);
		
		DefaultCompositeToolBarOrganizer bar= new DefaultCompositeToolBarOrganizer();
		bar.add( child );
		
		return bar;
	}

	public abstract void add( ToolBarOrganizer organizer );
	
	public abstract void add( int index, ToolBarOrganizer organizer );
	
	public abstract void remove( ToolBarOrganizer organizer );
	
	public abstract void remove( int index );
}
