package rentarel.ssi.core;

import java.awt.Component;
import java.awt.Frame;

import javax.swing.Action;
import javax.swing.JMenuItem;

import rentarel.ssi.core.swing.JView;
import rentarel.ssi.core.swing.OptionSet;

/** 
 * A Visualization allows for arbitrary modifications of the client GUI from a
 * Visual module. It is intended for modules implementing Visual to modify
 * the framework without the necessity of importing any GUI library. The
 * Visualization should provide all of the necessary functionality.
 */
public interface Visualization {

	/** Entry in the "File" menu for creating a new document */
	public static String FILE_NEW_GROUP = "/File.aaNew";
	/** Entry in the "File" menu for opening a document */
	public static String FILE_OPEN_GROUP = "/File.abOpen";
	/** Entry in the "File" menu for committing changes to a document */
	public static String FILE_SAVE_GROUP = "/File.acSave";
	/** Entry in the "File" menu for committing changes to a document under a new name */
	public static String FILE_SAVE_AS_GROUP = "/File.acSave";
	/** Submenu in the "File" menu for creating a new document */
	public static String FILE_NEW_MENU = "/File.aaNew/New.alpha";
	/** Submenu in the "File" menu for opening a document */
	public static String FILE_OPEN_MENU = "/File.abOpen/Open.alpha";
	/** Submenu in the "File" menu for committing changes to a document */
	public static String FILE_SAVE_MENU = "/File.acSave/Save.alpha";
	
	/**
	 * Return a new <code>Visualization</code> occupying a new window.
	 */
	public Visualization createVisualization();
	
	/**
	 * Get the current <code>Frame</code> containing this
	 * <code>Visualization</code>. This method is mostly for
	 * use in showing modal dialogs.
	 */
	public Frame getParentFrame();
	
	/**
	 * Add a new commit that instigates a visualization. This
	 * allows for easy creation of menu items, toolbar buttons,
	 * and the like. Note that the menu may not exist, so be careful
	 * of NullPointerExceptions.
	 */
	public JMenuItem add(Action commit);
	
	/**
	 * Add an arbitrary JMenuItem to the Menu. This will be inserted
	 * according to the logical hierarchy and it provides a more
	 * succinct method of describing the effect of arbitrary menu
	 * operations.
	 * @param menu the menu item to insert in the tree
	 * @param previous the node to attach the menu item next to in
	 * the menu hierarchy. If an exactly matching node is not found,
	 * but some superclass node is found, then the method will attempt
	 * to descend down the tree until it finds a node attached to the
	 * found superclass that be matched to a subclass from the previous
	 * object. The method will not fail if it can't fully descend and
	 * match nodes to the subclasses of value. Passing a null value
	 * for value should put the menu at the root of the tree, and can
	 * cause name clashes.
	 */
	public JMenuItem add(JMenuItem menu, Object previous);
	
	/**
	 * Remove the value associated with the given JMenuItem
	 */
	public void remove(JMenuItem menu);
	
	/**
	 * Add an arbitrary widget to the toolbar
	 */
	public void addTool(Component tool, Object constraints);
	
	/**
	 * Remove the given widget from the toolbar
	 */
	public void removeTool(Component tool);
	
	/**
	 * Add and display an OptionSet to the framework.
	 */
	public void addOptions(OptionSet set);
	
	/**
	 * Remove an OptionSet from the framework.
	 */
	public void removeOptions(OptionSet set);
	
	/**
	 * Places a view into the list of available views, without
	 * actually requesting that it be shown. In desktop environments,
	 * the actual display will at some point call 
	 * {@link JView#viewOpened(JView)}, and that should cause the
	 * <code>View</code> actually to be shown. Does nothing if the
	 * <code>View</code> is already on the list.
	 */
	public void registerView(JView view);
	
	/**
	 * Remove the view from the list of available views. This
	 * will cause any presentations to be disposed of, but this
	 * must be done provided that the presentations are in fact
	 * sensitive to these disposal notices, and this cannot 
	 * be assumed for the desktop presenter. Thus, if this method
	 * is called, it should assume that the underlying system has 
	 * already called {@link JView#viewClosed(JView, boolean)},
	 * and thus the actual removal of the object from any
	 * underlying presentations is purely an exercise in cleanup.
	 * The removal does nothing if the view is not already on
	 * the list.
	 */
	public void unregisterView(JView view);
	
	/**
	 * Work with the underlying framework to display the given
	 * view. This assumes that no modification of the contents
	 * are necessary, and the actual presentation can be made
	 * based purely upon the type of view and nothing else. This
	 * is invoked through {@link JView#show()}.
	 * @param view the view to present
	 * @return true if the view was successfully shown, false
	 * otherwise. The view should throw an exception if the
	 * view was either previously hidden or not registered.
	 * Note that it is guaranteed to have been registered,
	 * but it may have been hidden previously.
	 */
	public boolean showView(JView view);
	
	/**
	 * Similar to {@link #showView(JView)}; ultimately
	 * turns into a call to {@link JView#hide(boolean)}.
	 * @see #showView(JView)
	 */
	public boolean hideView(JView view);
	
	/**
	 * Work with the underlying framework to bring the view to
	 * a position of prominence.
	 * {@link JView#toFront()}.
	 * @see #showView(JView)
	 */
	public boolean bringViewToFront(JView view);

	/**
	 * Return the generic representations for all of those views that 
	 * register themselves with the given key. In general, 
	 * the specific view objects are not known, only the 
	 * underlying generic representation, and this allows for
	 * the retrieval and stacking of such objects. If the key
	 * is null, this should simply return all the views currently
	 * registered, though this will not have any particular
	 * order.
	 * 
	 * @param key the label to retrieve views for
	 * @return a list of the corresponding objects, or null if no
	 * such representation exists.
	 */
	public String[] getRegistered(Object key);
	
	/** 
	 * Show the given object under the given key. This allows for displaying 
	 * arbitrary Java Objects in the client without the necessity of compile
	 * time support.
	 * The key should be treated as a form of ID; the same key should be passed
	 * if the same View of the <code>Object</code> is desired, while different
	 * keys should represent different views. If the same key is entered twice,
	 * then the new show call should replace the old one.
	 * 
	 * @param key a natural key used for retrieving the object
	 * @param value the object to display
	 */
	public void show(String key, Object value);
	
	/** 
	 * Ask if the user wants to close this visualization.
	 */
	public void dispose();
	
}
