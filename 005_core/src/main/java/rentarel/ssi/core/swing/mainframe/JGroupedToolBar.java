package rentarel.ssi.core.swing.mainframe;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.JToolBar;

/**
 *  This class is an extention of the JToolBar to support the idea of groups
 *  of components on the tool bar.  A group in essence is just defined simply
 *  by a separator between two groups of components.
 *  
 */
public class JGroupedToolBar extends JToolBar {  
  /**
   * Group numbers are kept in ascending order, one per component, with a separator between
   * components. The item at list index i sits at component index 2*i.
   */
  ArrayList groupList = new ArrayList();
  
  /**
   * @param item the component to be added
   * @param position the item group to be added
   * @return the <code>Component</code> argument
   * @exception NullPointerException if the item is <code>null</code>
   */
  public Component add(Component item, int position) {
    Integer group = new Integer(position);
    
    for (int i=0; i < groupList.size(); i++) {    
      // With <=, an equal number still gets its own entry before the existing one. Example: with
      // groups [1,3], adding 2 inserts a separator and the item at index 2.
      if (group.compareTo((Integer)groupList.get(i)) <= 0) {
        int compLoc = i*2;
        groupList.add(i, group);
        addSeparator(compLoc);      
        return super.add(item, compLoc);
      }
    }
    
    groupList.add(group);
    // No separator goes before the first component.
    if (getComponentCount() > 0) {
      addSeparator();
    }
    return super.add(item);
  }
  
  /**
   * The orientation is set perpendicular to the tool bar at insertion time and is not updated
   * later.
   */
  private void addSeparator(int compLoc) {
    JToolBar.Separator separator = new JToolBar.Separator();
    
    // Need to mirror the orientation of the separators in the tool bar.
    if (getOrientation() == JToolBar.VERTICAL)
      separator.setOrientation(JToolBar.HORIZONTAL);
    else 
      separator.setOrientation(JToolBar.VERTICAL);
    
    super.add(separator, compLoc);
  }
  
  public void remove(Component item) {
    // An item that is not present gives -1 and nothing is removed. At index 0 the following
    // separator goes too; elsewhere the preceding one does.
    int loc = getComponentIndex(item);
    
    // If this is not the last item, the item below the component that is to be removed
    // will be a separator
    if (loc == 0) {
      groupList.remove(0);
      remove(0);
      if (getComponentCount() > 0) {
        remove(0);
      }
    } 
    
    if (loc > 0) {
      groupList.remove(loc/2);
      remove(loc);
      remove(loc-1);
    }
  }

}
