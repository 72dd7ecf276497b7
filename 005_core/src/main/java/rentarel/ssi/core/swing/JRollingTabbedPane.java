/*
 * Stacks titled sections vertically in a scroll pane, each shown as a header button that folds its
 * component in or out when clicked. A section counts as expanded exactly when its component is a
 * child of its section panel, so no separate flag has to be kept in step. Every toggle, whether by
 * a click or by setSelected, goes through the button and fires a change event. When Preferences
 * are given, each section's state is saved under "tab" plus its index on every change and read
 * back as the starting state when a section with that index is added.
 */
package rentarel.ssi.core.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/** A rolling tabbedPane */
public class JRollingTabbedPane extends JPanel {
	private final javax.swing.Box contentPanel;
	/**
	 * Holds the section panels in the same order they are added to contentPanel, so list indices
	 * and tab indices match.
	 */
	private final java.util.ArrayList tabs = new java.util.ArrayList();
	private final javax.swing.event.EventListenerList listeners = new javax.swing.event.EventListenerList();
	private final javax.swing.event.ChangeEvent changeEvent = new javax.swing.event.ChangeEvent(this);

	private javax.swing.Icon expandedIcon = (Icon) javax.swing.UIManager.get("Tree.expandedIcon");
	private javax.swing.Icon collapsedIcon = (Icon) javax.swing.UIManager.get("Tree.collapsedIcon");

	private java.util.prefs.Preferences prefs;

	public JRollingTabbedPane() {
		this(null);
	}

	public JRollingTabbedPane(java.util.prefs.Preferences prefs) {
		super(new BorderLayout());
		this.prefs = prefs;

		if (this.prefs != null)
			this.addChangeListener(new javax.swing.event.ChangeListener() {
				public void stateChanged(javax.swing.event.ChangeEvent evt) {
					for (int i = 0; i < getTabCount(); i++)
						JRollingTabbedPane.this.prefs.putBoolean("tab" + i, isSelected(i));
				}
			});

		contentPanel = javax.swing.Box.createVerticalBox();
		JPanel p = new JPanel(new java.awt.BorderLayout(0, 0));
		// Placed at NORTH so the sections keep their preferred heights and pack at the top instead
		// of stretching to fill the viewport.
		p.add(contentPanel, java.awt.BorderLayout.NORTH);
		add(new JScrollPane(p, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
	}

	public void addTab(String title, Component component) {
		addTab(title, component, false);
	}

	public void addTab(String title, Component component, boolean expanded) {
		if (prefs != null)
			expanded = prefs.getBoolean("tab" + (tabs.size()), expanded);
		final JTabPanel p = new JTabPanel(title, component, expanded);
		tabs.add(p);
		contentPanel.add(p);
	}

	public int getTabCount() {
		// Equals tabs.size(), since addTab adds each section to both.
		return contentPanel.getComponentCount();
	}

	public void setSelected(int tab, boolean value) {
		((JTabPanel) tabs.get(tab)).setExpanded(value);
	}

	public void setSelected(Component c, boolean value) {
		for (int i = 0; i < tabs.size(); i++) {
			final JTabPanel ts = (JTabPanel) tabs.get(i);
			if (ts.contains(c)) {
				ts.setExpanded(value);
				return;
			}
		}
	}

	public boolean isSelected(int tab) {
		return ((JTabPanel) tabs.get(tab)).isExpanded();
	}

	public int[] getSelectedIndices() {
		int[] t = new int[tabs.size()];
		int n = 0;
		java.util.ArrayList al = new java.util.ArrayList();
		// Collects expanded indices into a scratch array as long as the tab count, then copies the
		// first n into an exact-length result; e.g. with tabs 0 and 2 of three expanded it returns
		// {0, 2}.
		for (int i = 0; i < tabs.size(); i++)
			if (isSelected(i))
				t[n++] = i;
		int[] r = new int[n];
		System.arraycopy(t, 0, r, 0, n);
		return r;
	}

	public void addChangeListener(javax.swing.event.ChangeListener l) {
		listeners.add(javax.swing.event.ChangeListener.class, l);
	}

	public void removeChangeListener(javax.swing.event.ChangeListener l) {
		listeners.remove(javax.swing.event.ChangeListener.class, l);
	}

	protected void fireChangeEvent() {
		Object listenerArray[] = listeners.getListenerList();
		// The listener list stores class and listener in pairs, so the walk steps by two from the
		// last pair and notifies the most recently added listener first.
		for (int i = listenerArray.length - 2; i >= 0; i -= 2)
			if (listenerArray[i] == javax.swing.event.ChangeListener.class)
				((javax.swing.event.ChangeListener) listenerArray[i + 1]).stateChanged(changeEvent);
	}

	private class JTabPanel extends JPanel {
		private final Component comp;
		private JButton tabButton;

		public JTabPanel(String name, Component comp, boolean expanded) {
			super(new BorderLayout());
			this.comp = comp;
			tabButton = new javax.swing.JButton(name,expanded?expandedIcon:collapsedIcon);
			Insets insets = tabButton.getMargin();
			insets.bottom -= 2;
			insets.top -= 2;
			insets.left = 5;
			insets.right = 5;
			tabButton.setMargin(insets);
			tabButton.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
			tabButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					// Direction comes from where the component sits: removing it collapses the
					// section, and adding it back at the BorderLayout centre expands it.
					if (comp.getParent() == JTabPanel.this) {
						JTabPanel.this.remove(comp);
						tabButton.setIcon(collapsedIcon);
					} else {
						JTabPanel.this.add(comp);
						tabButton.setIcon(expandedIcon);
					}
					// Revalidating lets the layout pick up the section's new height before
					// listeners are told.
					JTabPanel.this.revalidate();
					fireChangeEvent();
				}
			});

			add(tabButton, BorderLayout.NORTH);
			if (expanded)
				add(this.comp);
		}

		public boolean contains(Component c) {
			return comp == c;
		}

		public boolean isExpanded() {
			return comp.getParent() == this;
		}

		public void setExpanded(boolean b) {
			if (this.isExpanded() == b)
				return;
			// Goes through the button so the icon, layout and change event follow the same path as
			// a user click; the early return means no event fires when the state already matches.
			tabButton.doClick();
		}
	}

	/**
	 * Demo with two collapsed sections in a frame that exits on close.
	 */
	public static void main(String[] args) {
		JRollingTabbedPane p = new JRollingTabbedPane();
		p.addTab("Test2", new JLabel("<html>Blah<br>balhbaldjskj"));
		p.addTab("Test3", new JLabel("<html>Test<br>3<br>3<br>3"));
		javax.swing.JFrame f = new javax.swing.JFrame("Test");
		f.setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
		f.setContentPane(p);
		f.pack();
		f.setVisible(true);
	}
}
