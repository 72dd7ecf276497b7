/*
 * A panel that shows its children as tabs of a TitledTabbedPane, whose contents component is this
 * panel's only real child. Tab title, icon and roving toolbar come from a JView title or the
 * "title", "icon" and "flexibleToolBar" client properties. A shared toolbar with maximize and
 * close buttons is given to the pane as its fixed toolbar only while at least one tab exists.
 * JView tabs get a title listener on add, and each removal path detaches it. When unlocked,
 * dragging a tab starts a drag-and-drop whose cursor follows the current DropState. Change, close
 * and maximize listeners are notified, and MaxEvent lets a maximize handler take the contents away
 * and later put them back.
 */
package rentarel.ssi.core.swing.splitternest;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.EventListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rentarel.ssi.core.swing.JSplitterNest;
import rentarel.ssi.core.swing.JView;
import rentarel.ssi.core.swing.TitledTabbedPane;
import rentarel.ssi.core.swing.TitledTabbedPaneListener;
import rentarel.ssi.core.swing.toolbar.ToolBarOrganizer;
import rentarel.ssi.core.swing.toolbar.Utilities;
import rentarel.ssi.core.util.ListenerList;

public class JTabsComponent extends JPanel {
	/**
	 * Drag cursors, one per drop position; each falls back to DragSource.DefaultMoveDrop when its
	 * image resource is missing.
	 */
	private static final Cursor MOVE_CURSOR;
	private static final Cursor LEFT_CURSOR;
	private static final Cursor UP_CURSOR;
	private static final Cursor RIGHT_CURSOR;
	private static final Cursor DOWN_CURSOR;

	/**
	 * Demo entry point that titles two plain components through the "title" client property, so
	 * their tabs read "tab1" and "tab2".
	 */
	public static void main(String[] args) {
		JToolBar jtb = new JToolBar();
		jtb.setRollover(true);
		jtb.setFloatable(false);
		jtb.add(new JButton(CLOSE_ICON));
		jtb.add(new JButton("Test2"));
		
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(jtb, BorderLayout.NORTH);
		
		JTabsComponent tabs = new JTabsComponent();
		JComponent c1 = new JLabel("Label1");
		JComponent c2 = new JButton("Button1");
		c1.putClientProperty("title", "tab1");
		c2.putClientProperty("title", "tab2");
		
		tabs.add(c1);
		tabs.add(c2);
		
		JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setContentPane(tabs);
		frame.pack();
		frame.setSize(500, 300);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}
	
	
	private static final Icon CLOSE_ICON;
	private static final Icon MAX_ICON;
	private static final Icon RESTORE_ICON;
	
	static {
		// Hot spots are in image pixels and mark the cursor's active point, for example (16, 16)
		// for the move cursor.
		MOVE_CURSOR = loadCursor("Move32x32.gif", new Point(16, 16), DragSource.DefaultMoveDrop);
		LEFT_CURSOR = loadCursor("MoveLeft32x32.gif", new Point(7, 16), DragSource.DefaultMoveDrop);
		UP_CURSOR = loadCursor("MoveUp32x32.gif", new Point(16, 8), DragSource.DefaultMoveDrop);
		RIGHT_CURSOR = loadCursor("MoveRight32x32.gif", new Point(26, 16), DragSource.DefaultMoveDrop);
		DOWN_CURSOR = loadCursor("MoveDown32x32.gif", new Point(16, 24), DragSource.DefaultMoveDrop);

		Toolkit.getDefaultToolkit().getBestCursorSize(24, 24);
		URL url = JTitlePane.class.getResource("/rentarel/ssi/core/swing/splitternest/images/Close16.gif");
		CLOSE_ICON = new ImageIcon(url);
		url = JTitlePane.class.getResource("/rentarel/ssi/core/swing/splitternest/images/Maximize16.gif");
		MAX_ICON = new ImageIcon(url);
		url = JTitlePane.class.getResource("/rentarel/ssi/core/swing/splitternest/images/RestoreDown16.gif");
		RESTORE_ICON = new ImageIcon(url);
	}
	
	/**
	 * Returns a custom cursor built from the named image, or def when the resource cannot be found
	 * or the toolkit returns no cursor.
	 */
	private static final Cursor loadCursor(String name, Point hotSpot, Cursor def) {
		URL url = JTitledView.class.getResource("/rentarel/ssi/core/swing/splitternest/images/" + name);
		Cursor c = null;
		
		if (url != null) {
			ImageIcon icon = new ImageIcon(url);

			if (icon != null) {
				c = Toolkit.getDefaultToolkit().createCustomCursor(icon.getImage(), hotSpot, "Move");
			}
		}

		if (c == null) {
			c = def;
		}
		
		return c;
	}
	
	/**
	 * Every tab operation below delegates to this pane, and getContents() is the component
	 * actually placed in this panel.
	 */
	private final TitledTabbedPane tabbedPane; //This is the heart of the class
	private final JToolBar toolBar;
	private final Action close;
	private final Action max;
	private final Action restore;
	private final JButton closeButton;
	private final JButton maxButton;
	private final JButton restoreButton;
	/**
	 * Starts locked, so tab drags are ignored until setLocked(false) is called.
	 */
	private boolean locked = true;
	private final DragSourceListener dsl;
	private final ComponentAdapter toolBarListener;
	private final ListenerList maximizeListeners;
	private final ListenerList closeListeners;
	private final ListenerList changeListeners;
	private final PropertyChangeListener titleListener;

	public JTabsComponent() {
		dsl = new DSL();
		toolBarListener = new ComponentAdapter() {
			public void componentResized(ComponentEvent evt) { 
				tabbedPane.revalidate();
			}
		};
		maximizeListeners = new ListenerList();
		closeListeners = new ListenerList();
		changeListeners = new ListenerList();
		// Registered only on JView children, so the event source can be cast to JView and its new
		// title copied to its own tab.
		titleListener = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				JView view = (JView) evt.getSource();
				tabbedPane.setTitle(view, view.getTitle());
			}
		};

		tabbedPane = new TitledTabbedPane();
		
		close = new AbstractAction("", CLOSE_ICON) {
			public void actionPerformed(ActionEvent event) {
				fireCloseRequested();
			}
		};
		
		max = new AbstractAction("", MAX_ICON) {
			public void actionPerformed(ActionEvent event) {
				fireMaximizeRequested();
			}
		};
		
		// Restore fires the same request as maximize; MaxEvent.lock and release decide which of
		// the two buttons is shown.
		restore = new AbstractAction("", RESTORE_ICON) {
			public void actionPerformed(ActionEvent event) {
				fireMaximizeRequested();
			}
		};
		
		closeButton = new JButton(close);
		maxButton = new JButton(max);
		restoreButton = new JButton(restore);
		
		toolBar = Utilities.createToolBar();
		toolBar.add(maxButton);
		toolBar.add(closeButton);
		
		// No fixed toolbar while there are no tabs; add() attaches it when the first tab arrives.
		tabbedPane.setFixedToolBar(null); //Initially null
		tabbedPane.addTitledTabbedPaneListener(new TitledTabbedPaneListener() {
			public void dragGestureRecognized(DragGestureEvent evt, DragSource source) {
				// Locked panels ignore the gesture; otherwise the glass pane is shown before the
				// drag starts, and the transferable carries the selected tab and the enclosing
				// nest.
				if (!locked) {
					getRootPane().getGlassPane().setVisible(true);

					source.startDrag(evt, null, new CompTransferable(getSelectedComponent(), getParentNest()), dsl);
				}
			}  
			
			public void maximizeRequested() {
				fireMaximizeRequested();
			}
		});

		this.setLayout(new BorderLayout());

		// addImpl bypasses the overridden add(Component), which would otherwise turn the contents
		// into a tab of itself.
		this.addImpl(tabbedPane.getContents(), null, 0);
	}
	
	//This method MUST be overridden otherwise all components
	//will add directly to this JPanel instead of the tabbedPane
	public Component add(Component c) {
		//If this will be the first tab, assign the fixed toolBar
		if (getVirtualComponentCount() == 0) {
			// The count is checked before addTab, so it is zero only for the first tab; this also
			// reattaches the toolbar when moveToLastTab re-adds the only tab.
			tabbedPane.setFixedToolBar(toolBar);
		}
		
		// Title, icon and roving toolbar are looked up by the static helpers below; any of them
		// may be null.
		tabbedPane.addTab(getName(c), getIcon(c), c, getRovingToolBar(c));

		if (c instanceof JView) {
			((JView) c).addTitleChangeListener(titleListener);
		}
		
		// Fired after every add, including the re-add done by moveToLastTab.
		fireStateChanged();
		
		return c;
	}

	/**
	 * Matches by identity, not equals.
	 */
	public boolean containsComponent(Component c) {
		Component[] comps = tabbedPane.getComponents();
		
		for (int i = 0; i < comps.length; ++i) {
			if (comps[i] == c) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Returns c when it was a tab, else null; the change event fires either way. The fixed toolbar
	 * is dropped once the last tab is gone.
	 */
	public Component removeTab(Component c) {
		Component removed = null;
		Component[] comps = tabbedPane.getComponents();
		for (int i = 0; i < comps.length; ++i) {
			if (comps[i] == c) {
				tabbedPane.removeTab(comps[i]);
				removeTitleListener(c);
				revalidate();
				repaint();
				removed = c;
			}
		}
		
		if (getVirtualComponentCount() == 0) {
			tabbedPane.setFixedToolBar(null);
		}

		fireStateChanged();
		
		return removed;
	}
	
	/**
	 * Selects the first tab identical to c and reports whether one was found.
	 */
	public boolean bringToFront(Component c) {
		boolean found = false;
		
		Component[] comps = tabbedPane.getComponents();
		
		for (int i = 0; !found && i < comps.length; ++i) {
			if (comps[i] == c) {
				tabbedPane.setSelectedComponent(comps[i]);
				found = true;
			}
		}
		
		return found;
	}
	
	/**
	 * Moves c to the end by removing and re-adding it; add() reattaches the title listener and
	 * fires the only change event, then c is selected.
	 */
	public boolean moveToLastTab(Component c) {
		boolean moved = false;
		
		Component[] comps = tabbedPane.getComponents();
		
		for (int i = 0; !moved && i < comps.length; ++i) {
			if (comps[i] == c) {
				tabbedPane.removeTab(c);
				removeTitleListener(c);
				add(c);
				tabbedPane.setSelectedComponent(c);
				moved = true;
			}
		}
		
		return moved;
	}

	/**
	 * Title listeners are detached first, while getComponents() still lists the tabs.
	 */
	public void removeAllTabs() {
		Component[] comps = tabbedPane.getComponents();
		for (int i = 0; i < comps.length; ++i) {
			removeTitleListener(comps[i]);
		}
		tabbedPane.removeAllTabs();
		tabbedPane.setFixedToolBar(null);
		fireStateChanged();
	}
	
	/**
	 * Same test as getVirtualComponentCount() == 0.
	 */
	public boolean isEmpty() {
		return tabbedPane.getComponentCount() == 0;
	}
	
	private void removeTitleListener(Component c) {
		if (c instanceof JView) {
			((JView) c).removeTitleChangeListener(titleListener);
		}
	}
	
	public void setSelectedComponent(Component comp) {
		tabbedPane.setSelectedComponent(comp);
	}
	
	/**
	 * Hides the close button when locked; the pane is revalidated because the toolbar is laid out
	 * inside it.
	 */
	public void setLocked(boolean lck) {
		locked = lck;
		closeButton.setVisible(!lck);
		
		tabbedPane.revalidate();
	}
	
	public boolean isLocked() {
		return locked;
	}
	
	/**
	 * The tabs, as opposed to this panel's real child, the pane contents.
	 */
	public Component[] getVirtualComponents() {
		return tabbedPane.getComponents();
	}
	
	public int getVirtualComponentCount() {
		return tabbedPane.getComponentCount();
	}
	
	public Component getSelectedComponent() {
		return tabbedPane.getSelectedComponent();
	}

	/**
	 * Expects a JSplitterNest as the parent or grandparent; otherwise the cast throws
	 * ClassCastException.
	 */
	private JSplitterNest getParentNest() {
		Container parent = getParent();
		
		if (!(parent instanceof JSplitterNest)) {
			parent = parent.getParent();
		}
		
		return (JSplitterNest) parent;
	}

	public void addMaximizeListener(MaximizeListener listener) {
		maximizeListeners.add(listener);
	}
	
	public void removeMaximizeListener(MaximizeListener listener) {
		maximizeListeners.remove(listener);
	}
	
	/**
	 * One event per request, shared by all listeners; it records the lock state at the moment of
	 * the request.
	 */
	protected void fireMaximizeRequested() {
		EventListener[] listeners = maximizeListeners.getListenerList();
		MaxEvent evt = new MaxEvent();
		
		for (int i = 0; i < listeners.length; ++i) {
			((MaximizeListener) listeners[i]).maximizeRequested(evt);
		}
	}
	
	/**
	 * lock() swaps the max button for restore, forces locked and hands out the contents for
	 * display elsewhere; release() swaps back, makes the contents this panel's child again and
	 * unlocks only if the panel was unlocked when the event was made. release() assumes lock() ran
	 * first.
	 */
	private class MaxEvent extends MaximizeEvent {
		private final boolean locked;
		
		private MaxEvent() {
			super(JTabsComponent.this);
			locked = JTabsComponent.this.isLocked();
		}
		
		public Component lock() {
			// Index 0 holds the max button, added first in the constructor.
			JTabsComponent.this.toolBar.remove(0);
			JTabsComponent.this.toolBar.add(JTabsComponent.this.restoreButton, 0);
			
			if (!locked) {
				JTabsComponent.this.setLocked(true);
			}
			
			return JTabsComponent.this.tabbedPane.getContents();
		}
		
		public void release() {
			JTabsComponent.this.toolBar.remove(0);
			JTabsComponent.this.toolBar.add(JTabsComponent.this.maxButton, 0);
			
			// Clears whatever is here so the contents become the sole child again.
			JTabsComponent.this.removeAll(); //Add back visible tab
			JTabsComponent.this.addImpl(JTabsComponent.this.tabbedPane.getContents(), null, 0);

			if (!locked) {
				JTabsComponent.this.setLocked(false);
			}
		}
	}
	
	public void addChangeListener(ChangeListener listener) {
		changeListeners.add(listener);
	}
	
	public void removeChangeListener(ChangeListener listener) {
		changeListeners.remove(listener);
	}
	
	/**
	 * Listeners that are not ChangeListeners are skipped.
	 */
	protected void fireStateChanged() {
		EventListener[] listeners = changeListeners.getListenerList();
		ChangeEvent evt = new ChangeEvent(this);
		
		for (int i = 0; i < listeners.length; ++i) {
			if (listeners[i] instanceof ChangeListener) {
				((ChangeListener) listeners[i]).stateChanged(evt);
			}
		}
	}
	
	//****CLOSE 
	public void addCloseListener(CloseListener listener) {
		closeListeners.add(listener);
	}
	
	public void removeCloseListener(CloseListener listener) {
		closeListeners.remove(listener);
	}
	
	/**
	 * The event names the tab selected when close was clicked.
	 */
	protected void fireCloseRequested() {
		EventListener[] listeners = closeListeners.getListenerList();
		CloseEvent evt = new CloseEvent(this, getSelectedComponent());
		
		for (int i = 0; i < listeners.length; ++i) {
			((CloseListener) listeners[i]).closeRequested(evt);
		}
	}
	
	/**
	 * A JView title wins, then the "title" client property's toString(), then Component.getName();
	 * for the demo label this yields "tab1".
	 */
	private static String getName(Component c) {
		String name = c.getName();
		
		if (c instanceof JView) {
			name = ((JView) c).getTitle();
		} else if (c instanceof JComponent) {
			JComponent jc = (JComponent) c;
			
			if (jc.getClientProperty("title") != null) {
				name = jc.getClientProperty("title").toString();
			}
		}
		
		return name;
	}
	
	/**
	 * The "icon" client property is used only when it is an Icon, otherwise null.
	 */
	private static Icon getIcon(Component c) {
		Icon icon = null;
		
		if (c instanceof JComponent) {
			Object obj = ((JComponent) c).getClientProperty("icon");
			
			if (obj instanceof Icon) {
				icon = (Icon) obj;
			}
		}
		
		return icon;
	}
	
	/**
	 * The "flexibleToolBar" client property is used only when it is a ToolBarOrganizer, otherwise
	 * null.
	 */
	private static ToolBarOrganizer getRovingToolBar(Component c) {
		ToolBarOrganizer tbo = null;
		
		if (c instanceof JComponent) {
			JComponent jc = (JComponent) c;
			
			Object obj = jc.getClientProperty("flexibleToolBar");
			if (obj instanceof ToolBarOrganizer) {
				tbo = (ToolBarOrganizer) obj;
			}
		}

		return tbo;
	}
	
	/**
	 * Updates the cursor while a tab is dragged: per drop position while over a target, the
	 * no-drop cursor after leaving one.
	 */
	private class DSL extends DragSourceAdapter {
		private Component selComponent;
		
		public void dragEnter(DragSourceDragEvent dsde) {
			selComponent = JTabsComponent.this.getSelectedComponent();
			setCursor(dsde);
		}
		
		public void dragOver(DragSourceDragEvent dsde) {
			setCursor(dsde);
		}
		
		public void dragExit(DragSourceEvent dse) {
			dse.getDragSourceContext().setCursor(DragSource.DefaultMoveNoDrop);
		}
		
		public void dropActionChanged(DragSourceDragEvent dsde) {
		}
		
		public void dragDropEnd(DragSourceDropEvent dsde) {
			if (dsde.getDropSuccess()) {
			}
			
			// Fired whether or not the drop succeeded.
			JTabsComponent.this.fireStateChanged();
		}
		
		/**
		 * DropState is tested in the order ADD, LEFT, TOP, RIGHT, BOTTOM and the first current one
		 * wins; if none is current the cursor is left as it was.
		 */
		private void setCursor(DragSourceDragEvent dsde) {
			if (DropState.ADD.isCurrent()) {
				dsde.getDragSourceContext().setCursor(MOVE_CURSOR);
			} else if (DropState.LEFT.isCurrent()) {
				dsde.getDragSourceContext().setCursor(LEFT_CURSOR);
			} else if (DropState.TOP.isCurrent()) {
				dsde.getDragSourceContext().setCursor(UP_CURSOR);
			} else if (DropState.RIGHT.isCurrent()) {
				dsde.getDragSourceContext().setCursor(RIGHT_CURSOR); 	
			} else if (DropState.BOTTOM.isCurrent()) {
				dsde.getDragSourceContext().setCursor(DOWN_CURSOR);
			}
		}
	}
}
