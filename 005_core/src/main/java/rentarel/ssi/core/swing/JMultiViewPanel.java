package rentarel.ssi.core.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * A simple panel used to display multiple views. A single view is shown
 * directly; two or more views are shown in tabs. Views may provide:<br>
 * <ul>
 * <li>A name: the "title" client property, the component name, or via
 * add(name, component)</li>
 * <li>An icon: the "icon" client property, or via add(icon, component)</li>
 * </ul>
 * 
 * @see JView
 */
public class JMultiViewPanel extends JPanel {
	public static final int TOP = JTabbedPane.TOP;
	public static final int BOTTOM = JTabbedPane.BOTTOM;
	public static final int LEFT = JTabbedPane.LEFT;
	public static final int RIGHT = JTabbedPane.RIGHT;

	/**
	 * With zero or one view the tab pane is not in this panel and holds no tabs, and the single
	 * view is a direct child. From two views on, every view is a tab and the tab pane is the only
	 * direct child.
	 */
	private final JTabbedPane tabbedPane;
	/**
	 * Custom names and icons, keyed by component. They are read each time a view becomes a tab, so
	 * they stay in place while the view is shown on its own.
	 */
	private final Map names = new HashMap();
	private final Map icons = new HashMap();

	/**
	 * Keeps a tab's title in step with the view's "title" property. The index is negative when the
	 * view is not a tab, and then nothing changes.
	 */
	private final PropertyChangeListener titleListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			int idx = tabbedPane.indexOfComponent((Component) evt.getSource());
			if (idx >= 0)
				tabbedPane.setTitleAt(idx, evt.getNewValue() == null ? "" : evt.getNewValue().toString());
		}
	};
	private final PropertyChangeListener iconListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			int idx = tabbedPane.indexOfComponent((Component) evt.getSource());
			if (idx >= 0)
				tabbedPane.setIconAt(idx, (Icon) evt.getNewValue());
		}
	};

	/**
	 * Construct a panel with tabs at the top.
	 */
	public JMultiViewPanel() {
		this(JMultiViewPanel.TOP);
	}

	/**
	 * Construct a panel with tabs at the given location
	 * 
	 * @param tabPlacement
	 *            TOP, BOTTOM, LEFT, or RIGHT
	 */
	public JMultiViewPanel(int tabPlacement) {
		super(new BorderLayout());
		tabbedPane = new JTabbedPane(tabPlacement);
	}

	/**
	 * Add the given component with the indicated name. The name takes
	 * precedence over the component's title and name.
	 * 
	 * @param name
	 *            the tab name
	 * @param component
	 *            the component to add
	 */
	public Component add(String name, Component component) {
		// The name must be stored before add(), because add() ends in addImpl and addTabImpl,
		// which read the map.
		names.put(component, name);
		return add(component);
	}

	public Component add(String name, Icon icon, Component component) {
		names.put(component, name);
		icons.put(component, icon);
		return add(component);
	}

	public Component add(Icon icon, Component component) {
		icons.put(component, icon);
		return add(component);
	}

	/** Adds the component as a tab, choosing its title and icon */
	protected void addTabImpl(Component component) {
		// Title precedence, from lowest to highest: component name, then JView title or "title"
		// client property, then a custom name. With none of these the default is "View n". For
		// example, with two tabs already present the new tab is "View 3".
		String name = component.getName();
		if (component instanceof JView)
			name = ((JView) component).getTitle();
		else if (component instanceof JComponent) {
			final JComponent jc = (JComponent) component;
			if (jc.getClientProperty("title") != null)
				name = jc.getClientProperty("title").toString();
		}

		// Add a custom name
		if (names.get(component) != null)
			name = (String) names.get(component);
		if (name == null)
			name = "View " + (tabbedPane.getTabCount() + 1);

		// Find an icon to use
		Icon icon = null;
		if (component instanceof JComponent) {
			final Object obj = ((JComponent) component).getClientProperty("icon");
			if (obj instanceof Icon)
				icon = (Icon) obj;
		}

		// add a custom icon
		if (icons.get(component) != null)
			icon = (Icon) icons.get(component);

		tabbedPane.addTab(name, icon, component);
		// Listeners are attached only while the view is a tab. remove() detaches them again.
		component.addPropertyChangeListener("title", titleListener);
		component.addPropertyChangeListener("icon", iconListener);
	}

	/** * @see java.awt.Container#remove(java.awt.Component) */
	public void remove(Component component) {
		// With no tabs, the view is a direct child of this panel.
		if (tabbedPane.getTabCount() == 0)
			super.remove(component);
		else {
			tabbedPane.remove(component);
			component.removePropertyChangeListener("title", titleListener);
			component.removePropertyChangeListener("icon", iconListener);
			names.remove(component);
			icons.remove(component);
			// When one view is left, go back to single-view mode. Detach its tab listeners, empty
			// the pane, and put the view in the pane's place. Its custom name and icon stay stored
			// for when it is tabbed again.
			if (tabbedPane.getTabCount() == 1) {
				final Component c = tabbedPane.getComponentAt(0);
				c.removePropertyChangeListener("title", titleListener);
				c.removePropertyChangeListener("icon", iconListener);
				tabbedPane.removeAll();
				super.remove(tabbedPane);
				super.add(c);
			}
		}
		revalidate();
	}

	/** Change the selected Component */
	public void setSelectedComponent(Component component) {
		// In single-view mode there is nothing to select.
		if (tabbedPane.getTabCount() > 0)
			tabbedPane.setSelectedComponent(component);
	}

	/** * @see java.awt.Container#addImpl(java.awt.Component, java.lang.Object, int) */
	protected void addImpl(Component comp, Object constraints, int index) {
		final int count = tabbedPane.getTabCount();
		// JTabbedPane hides the components of tabs that are not selected. A view moved back out of
		// the tab pane by remove() comes through here, and would otherwise stay hidden.
		comp.setVisible(true);
		if (count == 0) {
			if (getComponentCount() == 0)
				super.addImpl(comp, constraints, index);
			else {
				// The second view arrives. The existing child becomes the first tab and the new
				// view the second, then the tab pane goes in. remove() takes the direct-child
				// branch here, because there are still no tabs.
				final Component component = getComponent(0);
				remove(component);
				addTabImpl(component);
				addTabImpl(comp);
				super.addImpl(tabbedPane, constraints, index);
			}
		} else
			addTabImpl(comp);
		revalidate();
	}

	/** * @see JTabbedPane#getSelectedComponent() */
	public Component getSelectedComponent() {
		// Null only when the panel holds no view at all.
		if (getComponentCount() == 0)
			return null;

		if (tabbedPane.getTabCount() == 0)
			return this.getComponent(0);

		return tabbedPane.getSelectedComponent();
	}

	/** Returns the number of views */
	public int getVirtualComponentCount() {
		if (tabbedPane.getTabCount() == 0)
			return super.getComponentCount();
		return tabbedPane.getTabCount();
	}

	/** Returns a list of all views */
	public Component[] getVirtualComponents() {
		if (tabbedPane.getTabCount() == 0)
			return super.getComponents();
		return tabbedPane.getComponents();
	}

	/** Returns a particular view */
	public Component getVirtualComponent(int n) {
		if (tabbedPane.getTabCount() == 0)
			return super.getComponent(n);
		return tabbedPane.getComponent(n);
	}

	
}
