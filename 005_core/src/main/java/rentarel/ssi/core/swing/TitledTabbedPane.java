/*
 * Wraps a JTabbedPane in a JLayeredPane and floats a toolbar above it, so that the selected tab's
 * roving toolbar sits in the empty space to the right of the tabs, beside an optional fixed
 * toolbar. When a roving toolbar does not fit there, it is split into rows above that tab's
 * content instead. addTab wraps each caller component in a JTabComponent that owns its roving
 * organizer. resized() is the single layout pass, and it runs on layered pane resizes, tab
 * selection changes, tab additions, removals and title changes, roving toolbar resizes and
 * organizer changes. Listeners are told about double clicks and drag gestures that start on the
 * tab strip.
 */
package rentarel.ssi.core.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.EventListener;
import java.util.HashMap;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

import rentarel.ssi.core.swing.toolbar.DefaultToolBarOrganizer;
import rentarel.ssi.core.swing.toolbar.ToolBarOrganizer;
import rentarel.ssi.core.swing.toolbar.Utilities;
import rentarel.ssi.core.util.ListenerList;

/**
 * Extends a <code>JTabbedPane</code> by including a secondary toolbar
 * that sizes itself and "moves around" to make room for other components
 * of the titled tabbed pane including a title, tabs, and a secondary
 * toolbar. It also supports a fixed toolbar that remains at the top
 * right-hand corner of the titled tabbed pane even when there are no
 * elements in the titled tabbed pane.
 */
public class TitledTabbedPane {
	private final JPanel contents;
	private final JLayeredPane layeredPane;
	private final JTabbedPane tabbedPane;
	private final JToolBar toolBar;
	private Component fixedToolBar = null;
	/**
	 * Maps each caller component to the JTabComponent wrapper that actually sits in the tabbed
	 * pane; removeTab and setSelectedComponent look wrappers up here.
	 */
	private final HashMap tabComponents = new HashMap();
	/**
	 * Attached only to the roving bar currently in slot 0 of the layered toolbar, so that its size
	 * changes trigger a relayout; resized detaches it before removing that bar.
	 */
	private final ComponentListener toolBarListener = new ComponentAdapter() {
		public void componentResized(ComponentEvent e) {
			resized();
		}
	};
	private final ListenerList listeners = new ListenerList();

	/**
	 * Demo: tab1 carries a roving organizer with one two-line button, tab2 has none, so switching
	 * tabs shows the roving bar appear and disappear.
	 */
	public static void main(String[] args) {
		try {UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());} catch (Exception e) {; }

		TitledTabbedPane pane = new TitledTabbedPane();
		JLabel label = new JLabel("Label1");
		JButton button = new JButton("Button1");
		label.putClientProperty("title", "tab1");
		button.putClientProperty("title", "tab2");
		DefaultToolBarOrganizer roving = new DefaultToolBarOrganizer();
		roving.add(new JButton("<html>Test<br>1</html>"));
		pane.addTab("tab1", null, label, roving);
		pane.addTab("tab2", null, button, null);

		JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().add(pane.getContents());
		frame.pack();
		frame.setSize(500, 300);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}

	public TitledTabbedPane() {
		//Setup the tabbed pane
		tabbedPane = new JTabbedPane();
		tabbedPane.setRequestFocusEnabled(false);
		Font font = tabbedPane.getFont();
		tabbedPane.setFont(font.deriveFont(font.getSize2D()+2));
		tabbedPane.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				tabChanged();
			}
		});

		//Create the general container that has the tabbed pane and tool bar
		toolBar = Utilities.createToolBar();
		layeredPane = new JLayeredPane();
		layeredPane.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				resized();
			}
		});
		// Layer 1 paints above layer 0, letting the toolbar overlay the unused part of the tab
		// strip.
		layeredPane.add(tabbedPane, new Integer(0));
		layeredPane.add(toolBar, new Integer(1));
		//Note: we use a custom JPanel so we can control the minimum size of our component
		contents = new JPanel(new BorderLayout()) {
			// With no tabs, resized shrinks the tabbed pane to zero, so only the fixed toolbar (or
			// nothing) is asked for; otherwise the height grows by the room the roving bars need.
			public Dimension getPreferredSize() {
				Dimension tabbedPanePref = tabbedPane.getPreferredSize();
				Dimension tbPref = tabbedPanePref;
				if (tabbedPane.getTabCount() == 0) {
					tbPref = fixedToolBar != null ? fixedToolBar.getPreferredSize() : new Dimension(0, 0);
				} else {
					tbPref = new Dimension(
							tabbedPanePref.width,
							tabbedPanePref.height+getExtraHeight());
				}
				return tbPref;
			}
			// The width is kept wide enough for the tabs up to the empty space plus the fixed
			// toolbar; e.g. empty space starting at x=180, a fixed bar 60 wide and zero insets
			// give at least 240.
			public Dimension getMinimumSize() {
				Dimension min = tabbedPane.getMinimumSize();
				try {
					int width = TabbedPaneUtils.getEmptySpaceBounds(tabbedPane).x;
					Insets insets = getInsets();
					int fixedWidth = fixedToolBar != null ? fixedToolBar.getPreferredSize().width : 0;
					min.width = Math.max(min.width, insets.left+width+fixedWidth+insets.right);
				} catch (ArrayIndexOutOfBoundsException e) {
					Logger.getLogger(TitledTabbedPane.class).debug("Exception thrown due to bug #5075526", e);
				}
				return min;
			}
			public Dimension getMaximumSize() {
				Dimension max = tabbedPane.getMaximumSize();
				max.height += getExtraHeight();
				return max;
			}
		};
		contents.add(layeredPane);

		//Handle user requests to maximize the panel
		tabbedPane.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				Rectangle tabStripBounds = TabbedPaneUtils.getTabStripBounds(tabbedPane);
				// Only a double click inside the tab strip asks for maximizing; clicks on tab
				// content are ignored.
				if (e.getClickCount() == 2 && tabStripBounds.contains(e.getPoint())) {
					fireMaximizeRequested();
				}
			}
		});
		//Handle user requests for drag gestures
		final DragSource dragSource = new DragSource();
		dragSource.createDefaultDragGestureRecognizer(tabbedPane, DnDConstants.ACTION_MOVE, new DragGestureListener() {
			public void dragGestureRecognized(DragGestureEvent dge) {
				// Drags that start outside the tab strip, for instance in tab content, are not
				// reported.
				if (TabbedPaneUtils.getTabStripBounds(tabbedPane).contains(dge.getDragOrigin()))
					fireDragGestureRecognized(dge, dragSource);
			}
		});
	}

	public Component getContents() {
		return contents;
	}

	public void revalidate() {
		contents.revalidate();
		if (toolBar != null) {
			resized();
		}
	}

	/**
	 * The old fixed toolbar is removed and the new one appended after any roving bar in slot 0;
	 * passing null leaves only the roving bar.
	 */
	public void setFixedToolBar(Component toolBar) {
		if (fixedToolBar != null)
			this.toolBar.remove(fixedToolBar);
		fixedToolBar = toolBar;
		if (fixedToolBar != null)
			this.toolBar.add(fixedToolBar);
		resized();
	}

	public Component getFixedToolBar() {
		return fixedToolBar;
	}

	private void resized() {
		//Put the tabbedPane right over the layeredPane
		tabbedPane.setSize(layeredPane.getSize());

		Rectangle emptySpace = TabbedPaneUtils.getEmptySpaceBounds(tabbedPane);
		int leftoverWidth = getLeftoverWidth(emptySpace);

		// Slot 0 holds the previous roving bar unless it is the fixed toolbar; removing it here
		// keeps at most one roving bar in the toolbar.
		if (toolBar.getComponentCount() > 0 && toolBar.getComponent(0) != fixedToolBar) {
			toolBar.getComponent(0).removeComponentListener(toolBarListener);
			toolBar.remove(0);
		}

		// Every tab is a JTabComponent because addTab wraps them; the selection is null when there
		// are no tabs.
		JTabComponent tbc = (JTabComponent)tabbedPane.getSelectedComponent();
		Insets tabbedInsets = tabbedPane.getInsets();
		int tabbedWidth = tabbedPane.getWidth()-tabbedInsets.left-tabbedInsets.right;
		if (tbc != null) {
			// A separator is requested only when the fixed toolbar is still present, so it divides
			// the roving bar from the fixed one.
			Component component = tbc.resolveRoving(leftoverWidth, tabbedWidth, toolBar.getComponentCount() > 0);
			if (component != null)	// Null if no roving tool bar is assigned or it doesn't fit beside the tabs
			{
				component.addComponentListener(toolBarListener);
				toolBar.add(component, 0);	// Add the component at the beginning
			}
		}
		toolBar.revalidate();

		int extraHeight = getExtraHeight(tbc, leftoverWidth, tabbedWidth, emptySpace);
		Dimension toolBarSize = toolBar.getPreferredSize();
		toolBar.setSize(toolBarSize);
		// The toolbar is right-aligned to the end of the empty space, e.g. empty space at x=200
		// and 300 wide with a 120-wide toolbar gives tbX=380; with no tabs it is aligned to the
		// pane's right edge.
		int tbX = emptySpace.x+emptySpace.width-toolBarSize.width;
		if (tabbedPane.getTabCount() == 0) tbX = layeredPane.getSize().width-toolBarSize.width;
		toolBar.setLocation(tbX, 0);

		// The tabbed pane is moved down by extraHeight and shrunk by the same amount so a tall
		// toolbar never covers the tabs.
		Dimension size = new Dimension(layeredPane.getWidth(), layeredPane.getHeight()-extraHeight);
		if (tabbedPane.getTabCount() == 0) size = new Dimension(0, 0);
		tabbedPane.setSize(size);
		tabbedPane.setLocation(0, extraHeight);

		layeredPane.revalidate();
		layeredPane.repaint();
	}

	private int getLeftoverWidth(Rectangle emptySpace) {
		// Leftover width is what the empty space still offers after the fixed toolbar, e.g. 300
		// minus 60 gives 240.
		Dimension preferred = fixedToolBar != null ? fixedToolBar.getPreferredSize() : new Dimension(0, 0);
		return emptySpace.width-preferred.width;
	}

	/**
	 * Recomputes the same inputs resized uses, so that the size queries on contents agree with the
	 * last layout.
	 */
	private int getExtraHeight() {
		Rectangle emptySpace = TabbedPaneUtils.getEmptySpaceBounds(tabbedPane);
		int leftoverWidth = getLeftoverWidth(emptySpace);
		Insets tabbedInsets = tabbedPane.getInsets();
		int tabbedWidth = tabbedPane.getWidth()-tabbedInsets.left-tabbedInsets.right;
		JTabComponent tbc = (JTabComponent)tabbedPane.getSelectedComponent();
		return getExtraHeight(tbc, leftoverWidth, tabbedWidth, emptySpace);
	}

	/**
	 * Takes the tallest of the layered toolbar and the single-row roving bars that the other tabs
	 * would show, and returns how far it extends below the empty tab-strip area plus 2 pixels,
	 * never negative; e.g. a height of 40 with empty y=2 and height 26 gives 40-28+2=14. Counting
	 * unselected tabs keeps the tab strip from jumping when the selection changes.
	 */
	private int getExtraHeight(JTabComponent tbc, int leftoverWidth, int tabbedPaneWidth, Rectangle emptySpace) {
		int maxHeight = toolBar.getPreferredSize().height;
		for (int index=0; index < tabbedPane.getTabCount(); ++index) {
			JTabComponent component = (JTabComponent)tabbedPane.getComponent(index);
			if (component != tbc) {
				int toolbarComponents = toolBar.getComponentCount();
				// Resolving an unselected tab also rebuilds its cached bar or its rows of bars, so
				// the layout of each tab is kept current.
				Component extraComponent = component.resolveRoving(leftoverWidth, tabbedPaneWidth, toolbarComponents > 1);
				if (extraComponent != null) {	// Null if this tab has no roving toolbar or it doesn't fit beside the tabs
					int compHeight = extraComponent.getPreferredSize().height;
					maxHeight = maxHeight > compHeight ? maxHeight : compHeight;
				}
			}
		}
		return Math.max(maxHeight-(emptySpace.y+emptySpace.height)+2, 0);
	}

	private static String getName(Component comp) {
		String name = comp.getName();
		if (comp instanceof JView) {
			name = ((JView)comp).getTitle();
		} else if (comp instanceof JComponent) {
			JComponent jc = (JComponent)comp;
			if (jc.getClientProperty("title") != null)
				name = jc.getClientProperty("title").toString();
		}
		return name;
	}

	private static Icon getIcon(Component comp) {
		Icon icon = null;
		if (comp instanceof JComponent)
		{
			Object temp = ((JComponent)comp).getClientProperty("icon");
			if (temp instanceof Icon)
				icon = (Icon)temp;
		}
		return icon;
	}

	public Component addTab(String title, Icon icon, Component component) {
		return addTab(title, icon, component, null);
	}

	/**
	 * The caller's component is returned, not the wrapper; later calls identify the tab by that
	 * same component.
	 */
	public Component addTab(String title, Icon icon, Component component, ToolBarOrganizer roving) {
		JTabComponent tbc = new JTabComponent(component, roving);
		tabComponents.put(component, tbc);
		tabbedPane.addTab(title, icon, tbc);
		// Every new tab changes the tab strip, so the toolbar is placed again.
		resized();
		return component;
	}

	public void setTitle(Component component, String text) {
		int index = indexOf(component);
		if (index > -1)
			setTitleAt(index, text);
	}

	public void setTitleAt(int index, String title) {
		tabbedPane.setTitleAt(index, title);
		resized();
	}

	public Component removeTab(Component component) {
		tabbedPane.remove((Component)tabComponents.remove(component));
		resized();
		return component;
	}

	public Component removeTabAt(int index) {
		JTabComponent tbc = (JTabComponent)tabbedPane.getComponent(index);
		tabbedPane.remove(tbc);
		tabComponents.remove(tbc.component);
		resized();
		return tbc.component;
	}

	public void removeAllTabs() {
		tabbedPane.removeAll();
		tabComponents.clear();
	}

	private void tabChanged() {
		// Every selection change, including one that leaves no tab selected, triggers a relayout.
		resized();
	}

	public void setSelectedComponent(Component component) {
		// The wrapper is looked up from the map, because the tabbed pane only knows wrappers.
		tabbedPane.setSelectedComponent((JTabComponent)tabComponents.get(component));
	}

	public Component[] getComponents() {
		// The wrappers are unwrapped in tab order, so the indexes match indexOf and
		// setSelectedIndex.
		Component[] components = tabbedPane.getComponents();
		Component[] actualComponents = new Component[components.length];
		for (int index=0; index < components.length; ++index) {
			actualComponents[index] = ((JTabComponent)components[index]).component;
		}
		return actualComponents;
	}

	public int indexOf(Component component) {
		Component[] components = tabbedPane.getComponents();
		for (int index=0; index < components.length; ++index) {
			JTabComponent current = ((JTabComponent)components[index]);
			// Compared by identity, not equals, to match the keys used by addTab.
			if (component == current.component)
				return index;
		}
		return -1;
	}

	public int getComponentCount() {
		return tabbedPane.getComponentCount();
	}

	public Component getSelectedComponent() {
		// Returns the caller's component, not the wrapper around it.
		return ((JTabComponent)tabbedPane.getSelectedComponent()).component;
	}

	public void setSelectedIndex(int index) {
		tabbedPane.setSelectedIndex(index);
	}

	public int getSelectedIndex() {
		return tabbedPane.getSelectedIndex();
	}

	public void addChangeListener(ChangeListener listener) {
		tabbedPane.addChangeListener(listener);
	}

	public void removeChangeListener(ChangeListener listener) {
		tabbedPane.removeChangeListener(listener);
	}

	public void addTitledTabbedPaneListener(TitledTabbedPaneListener listener) {
		listeners.add(listener);
	}

	public void removeTitledTabbedPaneListener(TitledTabbedPaneListener listener) {
		listeners.remove(listener);
	}

	protected void fireMaximizeRequested() {
		// Listeners are called in the order given by the ListenerList.
		EventListener[] listenerArray = listeners.getListenerList();
		for (int index=0; index < listenerArray.length; ++index) {
			((TitledTabbedPaneListener)listenerArray[index]).maximizeRequested();
		}
	}

	protected void fireDragGestureRecognized(DragGestureEvent evt, DragSource source) {
		EventListener[] listenerArray = listeners.getListenerList();
		for (int index=0; index < listenerArray.length; ++index) {
			((TitledTabbedPaneListener)listenerArray[index]).dragGestureRecognized(evt, source);
		}
	}

	/**
	 * Holds the caller's component in the center and a north panel that shows the roving toolbar
	 * as rows when it cannot sit beside the tabs.
	 */
	private class JTabComponent extends JPanel {
		private final int separatorWidth = ToolBarOrganizer.SEPARATOR_WIDTH;
		private final Component component;
		private final JPanel northPanel = new JPanel();
		/**
		 * The single-row toolbar is reused between layouts; cachedSeparator records whether it was
		 * built with a trailing separator.
		 */
		private Component cachedTopToolBar;
		private boolean cachedSeparator;
		private final JPanel emptyPanel = new JPanel();
		private final ToolBarOrganizer roving;

		private JTabComponent(Component component, ToolBarOrganizer roving) {
			this.component = component;
			this.roving = roving;
			northPanel.setBorder(null);
			northPanel.setLayout(new BorderLayout());
			emptyPanel.setBorder(null);
			emptyPanel.setPreferredSize(new Dimension(0, 0));
			setLayout(new BorderLayout());
			add(northPanel, BorderLayout.NORTH);
			add(component);
			if (roving != null) {
				roving.addChangeListener(new ChangeListener() {
					public void stateChanged(ChangeEvent e) {
						cachedTopToolBar = null;
						// A relayout happens only while this wrapper is a tab; removed wrappers
						// just drop their cache.
						if (getParent() == tabbedPane)
							resized();
					}
				});
			}
		}

		/**
		 * Returns the single-row bar when it fits in leftoverWidth, clearing any rows; otherwise
		 * fills the north panel with rows sized for tabbedPaneWidth and returns null. E.g.
		 * leftover 100 against a 150-wide organizer selects rows.
		 */
		public Component resolveRoving(int leftoverWidth, int tabbedPaneWidth, boolean separator) {
			if (roving == null)
				return null;			// No toolbar support
			// The separator width counts only when a separator will be added.
			int compWidth = roving.getPreferredSize().width+separatorWidth;
			if (!separator)
				compWidth = roving.getPreferredSize().width;
			if (leftoverWidth >= compWidth) {
				if (northPanel.getComponentCount() > 0)	// Remove the top tool bars that are wrapping or in their own row
					northPanel.removeAll();
				// The single-row toolbar is rebuilt after the organizer changes, after falling
				// back to rows, or when the separator request changes.
				if (cachedTopToolBar == null || cachedSeparator != separator) {
					cachedSeparator = separator;
					JToolBar newToolBar = Utilities.createToolBar();
					newToolBar.add(roving.createToolBar());	// Always use a single row
					if (separator) newToolBar.addSeparator();
					cachedTopToolBar = newToolBar;
				}
				return cachedTopToolBar;	// You'll need to place it into some other container
			} else {
				cachedTopToolBar = null;
				// Row caching is dropped so that the next time it fits, a fresh single-row bar is
				// built.
				Component[] components = roving.createToolBars(tabbedPaneWidth);
				northPanel.removeAll();
				northPanel.setLayout(new BoxLayout(northPanel, BoxLayout.Y_AXIS));
				for (int index=0; index < components.length; ++index) {
					// Each row is right-aligned with no gaps, lining up with the toolbar above the
					// tabs.
					JPanel panel = new JPanel(
							new FlowLayout(FlowLayout.RIGHT, 0, 0));
					panel.add(components[index]);
					northPanel.add(panel);
				}
				return null;
			}
		}
	}
}
