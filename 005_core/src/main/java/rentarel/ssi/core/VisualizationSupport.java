package rentarel.ssi.core;

import java.awt.Component;
import java.util.HashSet;
import java.util.LinkedList;

import javax.swing.JMenuItem;

import rentarel.ssi.core.swing.JView;
import rentarel.ssi.core.swing.OptionSet;

/**
 * Only for use by {@code Visualization}s.
 *
 */
public class VisualizationSupport {
	/**
	 * One set holds every kind of owned item. Adding an item already held is ignored and returns
	 * false.
	 */
	protected HashSet set=new HashSet();
	
	public boolean add(JMenuItem item) {
		return set.add(item);
	}
	public boolean remove(JMenuItem item) {
		return set.remove(item);
	}
	
	public boolean add(Component c) {
		return set.add(c);
	}
	public boolean remove(Component c) {
		return set.remove(c);
	}
	
	public boolean add(OptionSet o) {
		return set.add(o);
	}
	public boolean remove(OptionSet o) {
		return set.remove(o);
	}

	public boolean add(JView view) {
		return set.add(view);
	}
	public boolean remove(JView view) {
		return set.remove(view);
	}
	
	/**
	 * Unregisters all added views, option menus, toolbar components
	 * and options
	 * @param owner
	 */
	public void dispose(Visualization owner) {
		// The loop runs over a copy, so calls on the owner can change the set without disturbing
		// the loop.
		Object[] stuffOwned=set.toArray();
		for (int i = 0; i < stuffOwned.length; i++) {
			// JMenuItem is itself a Component, so the specific checks must come before the
			// Component branch, or menu items would be removed as tools. Views are hidden, not
			// unregistered. The set itself is not cleared.
			if (stuffOwned[i] instanceof OptionSet)
				owner.removeOptions((OptionSet)stuffOwned[i]);
			else if (stuffOwned[i] instanceof JMenuItem)
				owner.remove((JMenuItem)stuffOwned[i]);
			else if (stuffOwned[i] instanceof JView)
				owner.hideView((JView)stuffOwned[i]);
			else if (stuffOwned[i] instanceof Component)
				owner.removeTool((Component)stuffOwned[i]);
		}
	}
	
	/**
	 * Gets a list of all names of views registered by this {@code VisualizationSupport}.
	 */
	public String[] viewNames() {
		LinkedList names=new LinkedList();
		Object[] stuffOwned=set.toArray();
		for (int i = 0; i < stuffOwned.length; i++) {
			if (stuffOwned[i] instanceof JView)
				names.add(((JView)stuffOwned[i]).getName());
		}
		// The order follows HashSet iteration and is therefore unspecified.
		return (String[])names.toArray(new String[names.size()]);
	}
	
	/**
	 * Gets the view registered by this owner with the given name.
	 * @param name
	 * @return {@code null} if no registered view exists with the given name.
	 */
	public JView viewForName(String name) {
		Object[] stuffOwned=set.toArray();
		for (int i = 0; i < stuffOwned.length; i++) {
			if (stuffOwned[i] instanceof JView) {
				JView view=(JView)stuffOwned[i];
				// Matches on either name or title. If several views match, whichever the HashSet
				// yields first wins. A null name matches nothing.
				if (view.getName().equals(name) || view.getTitle().equals(name))
					return view;
			}
		}	
		return null;
	}
	
	public Object[] toArray() {
		return set.toArray();
	}
}
