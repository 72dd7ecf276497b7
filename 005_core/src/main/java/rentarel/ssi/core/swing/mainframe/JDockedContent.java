/*
 * A splitter nest that can save its layout of docked views to a Preferences tree and rebuild it
 * from one. A leaf nest stores its views' names and the selected view under a "panel" node. A
 * split nest stores the divider, the orientation and two child nodes under a "split" node,
 * recursing into each side. Each nest shares one VisualizationSupport, and adding or removing a
 * component keeps that support in step. Nested nests are made through createNest, so every level
 * shares the same support object.
 */
package rentarel.ssi.core.swing.mainframe;

import java.awt.Component;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JSplitPane;

import org.apache.log4j.Logger;

import rentarel.ssi.core.VisualizationSupport;
import rentarel.ssi.core.swing.JSplitterNest;
import rentarel.ssi.core.swing.JView;

public class JDockedContent extends JSplitterNest {

  private static final Logger LOGGER = Logger.getLogger(JDockedContent.class);
  private static final String SPLIT_KEY = "isSplit";
  private static final String VIEWS_KEY = "views";
  private static final String SPLIT_NODE = "split";
  private static final String PANEL_NODE = "panel";
  
  private final VisualizationSupport vs;


  public JDockedContent(VisualizationSupport vs, boolean isLocked) {
    super(isLocked);
    this.vs = vs;
  }


  public void remove(Component comp) {
    // Overriding remove and addImpl keeps the support object matched to the children, since AWT
    // routes every add call through addImpl.
    super.remove(comp);
    vs.remove(comp);
  }
  
  protected void addImpl(Component comp, Object cons, int index) {
    super.addImpl(comp, cons, index);
    vs.add(comp);
  }
  
  
  protected JSplitterNest createNest(boolean isLocked) {
    return new JDockedContent(vs, isLocked);
  }
  

  private JDockedContent getLeft() {
    return (JDockedContent) left();
  }
  
  private JDockedContent getRight() {
    return (JDockedContent) right();
  }

  
  public void savePositions(Preferences content) throws BackingStoreException {   
    if (getPanel() != null) {  //get view names from single pane
      content.putBoolean(SPLIT_KEY, false);
      // Deleting the other kind of node keeps just one layout description per level, so restore
      // cannot mix the two.
      if (content.nodeExists(SPLIT_NODE)) content.node(SPLIT_NODE).removeNode();
      Preferences panel = content.node(PANEL_NODE);
      Component[] comps = getPanel().getVirtualComponents();
      StringBuffer buf = new StringBuffer();
      // Names are joined with commas; for views named a and b the stored value is a,b.
      for (int i = 0;  i < comps.length; ++i) {
        buf.append(comps[i].getName());
        if (i < comps.length - 1) buf.append(',');
      }

      panel.put(VIEWS_KEY, buf.toString());
      
      // With no views the selected view is saved as an empty string; with views it is saved only
      // when something named is selected.
      if (comps.length > 0) {
        Component selComp = getPanel().getSelectedComponent();
        if (selComp != null && selComp.getName() != null)
          panel.put("topView", selComp.getName());
      }
      else panel.put("topView", "");
    }
    else {  //there are nested JSplitterNest instances
      content.putBoolean(SPLIT_KEY, true);
      if (content.nodeExists(PANEL_NODE)) content.node(PANEL_NODE).removeNode();
      Preferences split = content.node(SPLIT_NODE);
      split.putInt("divider", getSplitPane().getDividerLocation());
      split.putInt("orientation", getSplitPane().getOrientation());
      Preferences leftContent = split.node("left");
      Preferences rightContent = split.node("right");
      getLeft().savePositions(leftContent);
      getRight().savePositions(rightContent);
    }
  }

  
  public void restore(Preferences content, Map components) throws BackingStoreException {
    // An isSplit flag that was never stored defaults to true when there is no panel node. A tree
    // holding neither node is treated as a single empty panel, so a fresh Preferences node
    // restores with no views.
    boolean isSplit = content.getBoolean(SPLIT_KEY, !content.nodeExists(PANEL_NODE));
    if (!content.nodeExists(PANEL_NODE) && !content.nodeExists(SPLIT_NODE)) isSplit = false;
    
    if (!isSplit) {//get view names from single pane
      Preferences panel = content.node(PANEL_NODE);
      String viewNames = panel.get(VIEWS_KEY, "");
      StringTokenizer tok = new StringTokenizer(viewNames, ",");
      while (tok.hasMoreTokens()) {
        String name = tok.nextToken();
        Component comp = (Component) components.get(name);
        // An unknown name gets a new JView under that name, so the saved order and count of views
        // are kept.
        if (comp == null) {
          LOGGER.warn("View " + name + " doesn't exist.  Using default.");
          comp = new JView(name);
        }
        add(comp);
        vs.add(comp);
      }
      
      // The selected view is looked up in the map by its saved name; an empty or unknown name
      // leaves the order unchanged.
      Component comp = (Component) components.get(panel.get("topView", ""));
      if (comp != null) bringToFront(comp);
    }
    else {
      Preferences split = content.node(SPLIT_NODE);
      int orient = split.getInt("orientation", JSplitPane.HORIZONTAL_SPLIT);
      // Without a stored value the divider goes to 50 pixels and the orientation to a horizontal
      // split.
      int divider = split.getInt("divider", 50);
      // Both sides come from createNest, so the casts in getLeft and getRight hold, and they keep
      // this nest's locked state.
      JSplitterNest left = createNest(isLocked());
      JSplitterNest right = createNest(isLocked());
      JSplitPane pane = new JSplitPane(orient, left, right);
      pane.setDividerLocation(divider);
      setSplitPane(pane);
      // The split pane must be installed before recursing, as getLeft and getRight read the sides
      // from it.
      getLeft().restore(split.node("left"), components);
      getRight().restore(split.node("right"), components);
    }
  }

}
