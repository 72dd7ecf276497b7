package rentarel.ssi.core.swing.mainframe;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;

/**
 *  This class extends a JMenu to support the idea of groups.  Groups help keep visually
 *  related menu items together.  A group in essence is a section in the menu between two 
 *  JSeparators.  Sub-menus that have groups support should extend this instead of JMenu.
 *   
 */
public final class JGroupedMenu extends JMenu {  
  // Values for finding group begining...
  protected static final String BEGIN = " ";
  /**
   * Group names are ordered by String.compareTo. " " sorts before any printable name, "~" after
   * names starting with lower characters, and "~~~" after "~".
   */
  protected static final String END = "~~~";
  protected static final String DEFAULT = "~";
  /**
   * Group names are kept in ascending order. Group 0 starts at menu index 0; group n starts at the
   * n-th JSeparator.
   */
  private final ArrayList groupList = new ArrayList();
  
  /**
   *  Constructs a JGroupedMenu with the specified text.
   */
  public JGroupedMenu(String text) {
    super(text);
  }

  /**
   *  Adds a new group.
   *  @param text Name of the new group to add, null is possible if not using groups
   *  @return The location in the menu as an index to insert a new component for the new group
   */
  public int addGroup(String text) {
    // Returns -1 for a null name or a name already present.
    if (text == null) {
      return -1;
    }

    int gLoc;
    // Determine which group to add the item to...
    border: {
      for (gLoc = 0; gLoc < groupList.size(); gLoc++) {
        int compResult = text.compareTo((String)groupList.get(gLoc));
        if (compResult == 0) {
          return -1;
        } else if (compResult < 0) {
          break border;
        }
      }
    }
    
    Component [] comps = getMenuComponents();
    // Find the global location in the menu to insert the new group
    int pos = gLoc;
    int loc = 0;
    // Stops at the gLoc-th separator, or at the end of the menu. Example: with groups [A,C] laid
    // out as a1,sep,c1, adding B gives loc 1. The separator inserted there leaves a1,sep,sep,c1,
    // and items for B then go to index 2.
    while (loc < comps.length && pos > 0) {
      if (comps[loc] instanceof JSeparator && --pos == 0) {
        break;
      }
      
      loc++;
    }
    
    // The name is added before the size check, so a size above 1 means other groups already exist.
    groupList.add(gLoc,text);

    // Unless this is the first group, a separator should already be present at 
    // the sub-menu level.
    if (groupList.size() > 1) {
      insertSeparator(loc);
    }
    
    return loc;
  }
    
  // Overrideen add methods...
  // If group name is unspecified, put the new item in the default group
  
  /**
   * Adds a new menu item with the given text to the default group.
   *
   * @param s the string for the menu item to be added
   */
  public JMenuItem add(String s) {
    return addImpl(new JMenuItem(s),DEFAULT,false);
  }
  
  public JMenuItem add(String s, String group) {
    return addImpl(new JMenuItem(s),group,false);
  }
  
  public JMenuItem add(String s, String group, boolean sorted) {
    return addImpl(new JMenuItem(s),group,sorted);
  }

  /**
   * Adds a menu item to the default group.
   * 
   * @param mi the menu item to be added
   */
  public JMenuItem add(JMenuItem mi) {
    return addImpl(mi,DEFAULT,false);
  }
  
  public JMenuItem add(JMenuItem mi, String group) {
    return addImpl(mi,group,false);
  }

  public JMenuItem add(JMenuItem mi, String group, boolean sorted) {
    return addImpl(mi,group,sorted);
  }

  /**
   * Adds a new menu item which dispatches the action to the default group.
   * 
   * @param a the <code>Action</code> for the menu item to be added
   */
  public JMenuItem add(Action a) {
    return addImpl(a,DEFAULT,false);
  }

  public JMenuItem add(Action a, String group) {
    return addImpl(a,group,false);
  }

  public JMenuItem add(Action a, String group, boolean sorted) {
    return addImpl(a,group,sorted);
  }


  JMenuItem addImpl(JMenuItem mi, String group, boolean sorted) {
    return insert(mi, getInsertPosition(group,mi.getText(),sorted));    
  }
  
  JMenuItem addImpl(Action a, String group, boolean sorted) {
    // The Action needs a "Name" value; toString is called on it unguarded.
    return insert(a, getInsertPosition(group,a.getValue("Name").toString(),sorted));    
  }  
  
  Component addImpl(Component comp, String group, boolean sorted) {
    // With sorted set, the empty text places the component before every item whose text is not
    // empty.
    return add(comp, getInsertPosition(group,"",sorted));
  }
  
  // Overridden remove methods, need to ensure that their are no
  // stray separators or empty groups.
  
  public void remove(JMenuItem mi) {
    removeImpl(mi);
  }
 
  public void remove(Component comp) {
    removeImpl(comp);
  }
  
  /**
   * Removes the component at the specified index from this menu.
   * @param index the index of the component to be removed
   */
  public void remove(int index) {
    removeImpl(getMenuComponent(index));
  }
  
  /**
   * Returns true when comp, or a nested menu emptied by removing it, was removed here. If a nested
   * menu removes comp but still has items, the scan stops and this returns false.
   */
  boolean removeImpl(Component comp) {
    boolean foundIt = false;
    int groupLoc = 0;
    int posInGroup = 0;
    int separatorLoc = -1;
    Component[] comps = getMenuComponents();
    int location;
    loop: for (location = 0; location < comps.length; location++) {
      if (comps[location] instanceof JSeparator) {
        separatorLoc = location;
        groupLoc++;
        posInGroup = -1;
      } 
      
      if (comps[location] instanceof JGroupedMenu) {
        JGroupedMenu groupedMenu = (JGroupedMenu) comps[location];
        if (groupedMenu.removeImpl(comp)) {
          if (groupedMenu.getMenuComponentCount() == 0) {
            foundIt = true;
          }
          break loop;
        }
      }
      
      if (comps[location] == comp) {
        foundIt = true;
        break;
      } 
      
      posInGroup++;
    }
    
    if (foundIt) {
      if (posInGroup == 0 && location == comps.length-1) {
        // Removes the component, then the separator before it, and drops its group name.
        super.remove(location);
        if (separatorLoc != -1) {
          super.remove(separatorLoc);
        }
       
        groupList.remove(groupLoc);
      } 
      else if (posInGroup == 0 && comps[location+1] instanceof JSeparator) {
        // The item removed was the first in the group        
        if (separatorLoc == -1) {
          // The higher index is removed first so the lower one still points at the item.
          super.remove(location+1);
          super.remove(location);
        } 
        else {
          super.remove(location);
          super.remove(separatorLoc);
        }
        
        groupList.remove(groupLoc);
      }
      else {
        super.remove(location);
      }
    }
    
    return foundIt;
  }
  
  /** 
   *  Function to get the next location in the menu to insert a new item in a
   *  potentially existing group.  Will alphabetize the insertion position for
   *  new JMenuItems.
   */
  private int getInsertPosition(String group, String text, boolean sorted) {
    if (group == null) {
      group = DEFAULT;
    }

    // Start insertion at first position in group
    int loc = getGroupPosition(group);
    if (loc == -1) {
      loc = addGroup(group);
      assert(loc != -1);
    }

    // Assuming group position came back good, offest the location by one to not
    // forget the group separator which should exist at newLoc>0.
    if (loc != 0)
      loc++;

    Component comps[] = getMenuComponents();
    // Scans to the end of the group. With sorted set, it stops before the first JMenuItem whose
    // text is greater; other components are skipped.
    for (; loc < comps.length; loc++) {
      if (comps[loc] instanceof JSeparator) {
        // If the next item is a separator then stop.
        break;
      }
      // At the minimum, alpha betize the item
      else if (sorted && comps[loc] instanceof JMenuItem && 
               ((JMenuItem)comps[loc]).getText().compareTo(text) > 0) {
        break;
      }
    }
    
    return loc;
  }
  
  /**
   *  Function used to find a group by name.  Returns the its location in the menu, -1 if
   *  group does not exist.
   */
  private int getGroupPosition(String groupName) {
    // Get the size of group array list
    if (groupList.size() == 0) {
      return -1;
    }
    
    if (groupList.get(0).equals(groupName)) {
      return 0;
    }
    
    int curGroupLoc = 1;
    Component [] comps = getMenuComponents();
    int i;
    // Each JSeparator must open a group in groupList. An extra separator makes groupList.get throw
    // IndexOutOfBoundsException.
    for (i = 0; i < comps.length; i++) {
      // YOU WON'T FIND A GROUPING AT POSITION ZERO IN THIS MENU.
      if (comps[i] instanceof JSeparator) {
        if (groupList.get(curGroupLoc).equals(groupName)) {
          return i;
        }
        curGroupLoc++;
      }
    }
    return -1;
  }
  
  /**
   *  Interal method to find a sub menu by name within a group and return it.
   *  Intended for the JMainMenuBar.
   *  @param subMenuText Property "text" of the JGroupedMenu(sub-menu) desired
   *  @param groupText Group name to look into to faster do the search
   */
  JGroupedMenu findSubMenu(String subMenuText, String groupText) {
    // The search covers only the named group. It returns null if the group is missing or no
    // sub-menu there has matching text.
    if (groupText == null)
      groupText = DEFAULT;
    
    // Start search at first position in group
    int loc = getGroupPosition(groupText);
    // If group is not found frown 
    if (loc == -1) {
      return null;
    }

    // Assuming group position came back good, offest the location by one to not
    // forget the group separator which should exist at newLoc>0.
    if (loc != 0)
      loc++;

    Component comps[] = getMenuComponents();
    for (; loc < comps.length; loc++) {
      // Next group doesn't exist before our menu can be found
      if (comps[loc] instanceof JSeparator) {
        return null;
      }
      
      if (comps[loc] instanceof JGroupedMenu) {
        JGroupedMenu grpMenu = (JGroupedMenu) comps[loc];
        if (grpMenu.getText().equals(subMenuText)) 
          return grpMenu;
      }
    }
    
    return null;
  }
}
