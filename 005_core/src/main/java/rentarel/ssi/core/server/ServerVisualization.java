package rentarel.ssi.core.server;

import java.awt.Component;

import javax.swing.Action;
import javax.swing.JMenuItem;

import rentarel.ssi.core.Visualization;
import rentarel.ssi.core.VisualizationDecorator;
import rentarel.ssi.core.swing.JView;

/**
 * This decorator is used for server applications that neither a menu or add
 * components to their GUI.
 */
public class ServerVisualization extends VisualizationDecorator {

  /**
   * Creates a new ServerVisualization object
   * 
   * @param decoratedVisualization
   *          The actual visualization that this is decorating.
   */
  public ServerVisualization(Visualization decoratedVisualization) {
    // The wrapped visualization receives every call that this class does not override.
    super(decoratedVisualization);
  }

  /**
   * Since this class does not support adding view to the decorated
   * visualization, return simply this object.
   * 
   * @param decoratedVisualization
   *          The visualization that views would be added to.
   * @return This object.
   */
  public Visualization decorate(Visualization decoratedVisualization) {
    // The argument is ignored, so decorating through this object never wraps another
    // visualization.
    return this;
  }

  /**
   * Registers the view with the decorated visualization. This is only executed
   * on the server settings view since it it the one that actually has the
   * changable settings for the server.
   * 
   * @param view
   *          The view to register
   * @see Visualization#registerView(JView)
   */
  public void registerView(JView view) {
    // Only a view named exactly "Server Settings" reaches the decorated visualization; every other
    // view is dropped without notice. A null view throws a NullPointerException here.
    if (view.getName().equals("Server Settings"))
      super.registerView(view);
  }

  /**
   * Overridden so this method does nothing.
   * 
   * @param mi
   *          The menu item to add.
   * @param object
   *          The path at which to add this menu item.
   * @return The same menu item.
   */
  public JMenuItem add(JMenuItem mi, Object object) {
    // The item is handed back but not placed in any menu.
    return mi;
  }

  /**
   * Overridden since this method does not support creating menu items.
   * 
   * @param action
   *          The action to create a JMenuItem from.
   * @return The new menu item.
   * @see Visualization#add(Action)
   */
  public JMenuItem add(Action action) {
    // The item is built from the action but not added to any menu.
    return new JMenuItem(action);
  }

  /**
   * Overridden since this mehod does not support creating tool items.
   * 
   * @param comp
   *          The component to add to the toolbar.
   * @param object
   *          A position to indicate where the component should be placed.
   */
  public void addTool(Component comp, Object object) {
  }

}
