/*
 * A basic Visualization that places menu items, tools and option sets straight into a main frame.
 * It records each one in its own VisualizationSupport, and forwards only those additions and
 * removals that the support object accepts. View and registry methods do nothing, report false or
 * return an empty list. dispose hands this instance to the support object so it can undo what was
 * recorded.
 */
package rentarel.ssi.core.swing.mainframe;

import java.awt.Component;
import java.awt.Frame;

import javax.swing.Action;
import javax.swing.JMenuItem;

import rentarel.ssi.core.Visualization;
import rentarel.ssi.core.VisualizationSupport;
import rentarel.ssi.core.swing.JMainFrame;
import rentarel.ssi.core.swing.JView;
import rentarel.ssi.core.swing.OptionSet;

public class DefaultVisualization implements Visualization {


  protected final JMainFrame frame;
  /**
   * Each instance has its own support object, so disposing one visualization only affects the
   * items it added.
   */
  protected final VisualizationSupport vs = new VisualizationSupport();


  public DefaultVisualization(JMainFrame frame) {
    this.frame = frame;
  }


  public Visualization createVisualization() {
    // The new instance shares the frame but starts with an empty support object.
    return new DefaultVisualization(frame);
  }


  public Frame getParentFrame() {
    return frame;
  }


  public JMenuItem add(Action action) {
    // The frame builds the menu item before the support object is consulted. A false result from
    // vs.add makes this method return null.
    JMenuItem mi = frame.add(action);
    if (vs.add(mi)) return mi;
    else return null;
  }


  public JMenuItem add(JMenuItem item, Object menuConstraint) {
    // Here the check comes first, so an item the support object rejects never reaches the frame.
    if (vs.add(item)) return frame.add(item, menuConstraint);
    else return null;
  }

  public void remove(JMenuItem item) {
    if (vs.remove(item)) frame.remove(item);
  }


  public void addTool(Component toolItem, Object toolBarConstraint) {
    if (vs.add(toolItem)) frame.addTool(toolItem, toolBarConstraint);
  }

  public void removeTool(Component toolItem) {
    if (vs.remove(toolItem)) frame.removeTool(toolItem);
  }


  public void addOptions(OptionSet options) {
    if (vs.add(options)) frame.addOptions(options);
  }

  public void removeOptions(OptionSet options) {
    if (vs.remove(options)) frame.removeOptions(options);
  }


  public void registerView(JView view) { }

  public void unregisterView(JView view) { }



  public boolean showView(JView view) {
    return false;
  }

  public boolean hideView(JView view) {
    return false;
  }

  public boolean bringViewToFront(JView view) {
    return false;
  }


  public String[] getRegistered(Object category) {
    return new String[0];
  }

  public void show(String name, Object category) { }




  public void dispose() {
    vs.dispose(this);
  }
}
