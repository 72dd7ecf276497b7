package rentarel.ssi.core.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import rentarel.ssi.core.swing.toolbar.Utilities;

/**
 * Creates drop buttons, which are just buttons with an optional arrow region
 * with which to invoke the drop-down.
 * <p>
 * Actions created by this class: 
 * 		1. Define a custom listener which simply ignores all events.
 * 		2. Hold a popup menu, possibly even null, in a client property.
 * 
 *
 */
public class DropButtonFactory {
	/**
	 * The key under which addToAction stores the popup in an Action's values.
	 */
	public static final String POPUP_MENU_PROPERTY="popupMenu";
	
	public static void main(String[] args) {
		// Set before any component is created, so every component in the demo picks up the system
		// look and feel.
		try { UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() ); }
		catch (Exception e) {e.printStackTrace();}
		
		// The UI is built on the event dispatch thread, as Swing requires.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				RedIcon icon=new RedIcon();
				
				AbstractAction onlyIcon=new AbstractAction("", icon) {
					public void actionPerformed(ActionEvent ev) {
						JOptionPane.showMessageDialog(null, "Red icon clicked");
					}
				};
				
				AbstractAction runAction=new AbstractAction("Click here") {
					public void actionPerformed(ActionEvent ev) {
						JOptionPane.showMessageDialog(null, "You clicked here!");
					}
				};
				
				JPopupMenu popupMenu=new JPopupMenu();
				popupMenu.add(new JMenuItem("Test"));

				JToolBar toolBar=Utilities.createToolBar();
				Component[] buttons=new Component[2];
				//Drop button with no text
				toolBar.add(new JMenuButton(popupMenu));
				//Drop button with an icon
				toolBar.add(new JMenuButton(popupMenu, onlyIcon));
				//Drop button with its own text and action
				JMenuButton textButton=new JMenuButton(popupMenu);
				textButton.setAction(runAction);
				toolBar.add(textButton);
				//Drop button with icon and text
				JMenuButton composite=new JMenuButton(popupMenu);
				composite.setIcon(icon);
				composite.setText("Composite");
				composite.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent ev) {
						JOptionPane.showMessageDialog(null, "Composite!");
					}
				});
				toolBar.add(composite);

		        //Drop button whose icon and text are set and then cleared
				JMenuButton composite2=new JMenuButton(popupMenu);
				composite2.setIcon(icon);
				composite2.setText("Composite");
				composite2.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent ev) {
						JOptionPane.showMessageDialog(null, "Composite!");
					}
				});
				toolBar.add(composite2);
				// Icon and text are cleared after adding, so this button shows neither.
				composite2.setIcon(null);
				composite2.setText("");
				
				JFrame frame=new JFrame();
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.getContentPane().setLayout(new BorderLayout());
				frame.getContentPane().add(toolBar, BorderLayout.NORTH);
				frame.pack();
				frame.setSize(500, 300);
				frame.setLocationRelativeTo(null);
				frame.setVisible(true);
			}
		});
	}
	
	/**
	 * Creates a popup menu, containing the given actions.
	 */
	public static JPopupMenu createPopup(Action[] items) {
		JPopupMenu popup=new JPopupMenu();
		// A null entry becomes a separator. A null array throws NullPointerException.
		for (int i = 0; i < items.length; i++) {
			//Create each item, adding a separator for null entries
			if (items[i] != null)
				popup.add(new JMenuItem(items[i]));
			else
				popup.addSeparator();
		}
		return popup;
	}
	
	public static void addToAction(Action action, JPopupMenu popup) {
		// Replaces any popup already stored under the key, and stores null as given.
		action.putValue(POPUP_MENU_PROPERTY, popup);
	}
	
	public static Action createAction(JPopupMenu popup) {
		// Empty name, no icon, and a no-op actionPerformed, so the resulting action carries only
		// the popup.
		AbstractAction action=new AbstractAction("", null) {
			public void actionPerformed(ActionEvent ev) {
			}
		};
		addToAction(action, popup);
		return action;
	}
	
	/**
	 * Returns a button whose action is the given, along with a drop-down marker.
	 * The button must be added to the appropriate toolbar.
	 * @param popup must not be null
	 */
	public static JButton createComposite(Action ac, JPopupMenu popup) {
		// This is checked only when assertions are enabled. Otherwise a null popup reaches
		// JMenuButton unchecked.
		assert popup!=null;
		return new JMenuButton(popup, ac);		
	}
	
	private static class RedIcon implements Icon {
		public void paintIcon(Component c, Graphics g, int x, int y) {
			g.setColor(Color.RED);
			g.fillRect(x,y,getIconWidth(),getIconHeight());
		}
		public int getIconWidth() {return 16;}
		public int getIconHeight() {return 16;}			
	}
}
