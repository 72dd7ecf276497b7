package rentarel.ssi.core.swing.mainframe;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * A simple sub-class of {@link JMenuBar} which supports the addition of
 * {@link JMenuItem}s as a tree.
 */
public class JPathedMenuBar
    extends JMenuBar
{
    /**
     * Client-property key for a menu path.
     */
    public static final String MENU_PATH = "menuPath";
    
    /**
     * Not referenced in the code here; top-level menus are looked up by their text in
     * getMenuIndex.
     */
    Map menuMap = new HashMap();
    int addIndex = 0;
    // 11 advances the insertion index after each top-level addition, 10 keeps it
    int addRelation = 11;

    /**
     * Create a new <code>JPathedMenuBar</code>.
     */
    public JPathedMenuBar()
    {
        super();
    }

    /**
     * The index is clamped to 0..getMenuCount(); anything outside that range becomes the menu
     * count, which appends. A relation other than 10 or 11 falls back to 11.
     */
    public void setMenuBarAdditions(int index, int relation)
    {
        int menus = getMenuCount();
        if ((index >= 0) && (index <= menus))
            this.addIndex = index;
        else
            addIndex = menus;
        
        if ( (relation == 10) ||
             (relation == 11) )
            this.addRelation = relation;
        else
            addRelation = 11;
    }

    /**
     * Adds a new menu item with the given text at the given path.
     *
     * @param  name The text of the new menu item.
     * @param  path The path to this item in the menu tree.
     * @return The added menu item.
     */
    public JMenuItem add(String name, String path)
    {
        return add(new JMenuItem(name), path);
    }

    /**
     * Adds the menu item at the given path.
     *
     * @param  menuItem The menu item to add.
     * @param  path The path to this item in the menu tree.
     * @return The added menu item.
     */
    public JMenuItem add(JMenuItem menuItem, String path)
    {
        return addImpl(menuItem, path);
    }

    public JMenuItem add(Action action, String path)
    {
        return addImpl(action, path);
    }
    
    /**
     * Path grammar: a first token names a top-level menu, "/name" descends into a submenu, and
     * ".group" picks a group in the current menu. A "/" resets the group to null. For example,
     * "File/Recent.alpha" puts the item in group "alpha" of submenu Recent under File. An empty
     * path returns null.
     */
    JMenuItem addImpl(Object menuThing, String path)
    {
        // The delimiters are returned as tokens so "/" and "." can be told apart from names.
        StringTokenizer tokens = new StringTokenizer(path, "/.", true);
        if (!tokens.hasMoreTokens())
            return null;

        String token = tokens.nextToken();
        if (token.equals("/"))
        {
            // A bare "/" puts the thing straight on the bar at addIndex, so it must be a
            // JMenuItem; an Action fails the cast.
            if (!tokens.hasMoreTokens())
            {
                int index = this.addIndex;
                if (addRelation == 11)
                    this.addIndex++;
                
                assert menuThing instanceof JMenuItem;
                return (JMenuItem)add((JMenuItem)menuThing, index);
            }
            else
                token = tokens.nextToken();
        }
        
        // The first top-level menu whose text matches exactly is reused; otherwise a new menu is
        // created at addIndex.
        int index = getMenuIndex(token);
        JGroupedMenu menu;
        if (index == -1)
        {
            menu = new JGroupedMenu(token);
            add(menu, this.addIndex);
            if (addRelation == 11)
                this.addIndex++;
        }
        else
        {
            JMenu m = getMenu(index);
            assert m != null;
            // Every top-level menu found by name must be a JGroupedMenu, or the cast below fails.
            assert m instanceof JGroupedMenu;
            menu = (JGroupedMenu)m;
        }

        String group = null;

        while (tokens.hasMoreTokens())
        {
            token = tokens.nextToken();
            if (token.equals("/"))
            {
                group = null;
            }
            else
            {
                // must be "."
                assert token.equals(".");
                if (!tokens.hasMoreTokens())
                {
                    assert false;
                    return null;
                }

                group = tokens.nextToken();
                // After a group name only "/" may follow, so "a.g1.g2" is not a valid path.
                if (tokens.hasMoreTokens())
                {
                    token = tokens.nextToken();
                    assert token.equals("/");
                }
            }

            // A trailing group with no name after it applies to the final menu, not to a submenu.
            if (!tokens.hasMoreTokens())
                break;
            
            token = tokens.nextToken();
            assert !token.equals(".");
            assert !token.equals("/");
            
            // Submenus are matched by name within their group, so the same name in two groups
            // gives two submenus.
            JGroupedMenu subMenu = menu.findSubMenu(token, group);
            if (subMenu == null)
            {
                subMenu = new JGroupedMenu(token);
                menu.add(subMenu, group);
            }
            menu = subMenu;
        }
        
        // Group names ending in "alpha" set the alpha flag passed to JGroupedMenu.
        boolean alpha = (group != null) && group.endsWith("alpha");
        
        if (menuThing instanceof JMenuItem)
            return menu.add((JMenuItem)menuThing, group, alpha);
        else
        {
            // menuThing instanceof Action is implied.
            assert menuThing instanceof Action;
            return menu.add((Action)menuThing, group, alpha);
        }

    }

    /**
     * Removes the indicated menu item from the tree.  The component
     * is removed even if it has been nested in a JGroupedMenu.
     * @param menuItem The menu item to remove.
     */
    public void remove(Component menuItem)
    {
        // Direct children of the bar are checked first; the method returns after removing one of
        // them.
        for (int loop = 0; loop < getComponentCount(); loop++)
        {
            if (getComponent(loop) == menuItem)
            {
                super.remove(loop);
                // Removing a menu can leave addIndex past the end; it is pulled back so later
                // add(…, index) calls stay in range.
                int menus = getMenuCount();
                if (addIndex > menus)
                    addIndex = menus;
                
                return;
            }
        }

        // the index stays put when the current menu is removed
        for (int loop = 0; loop < getComponentCount(); )
        {
            Component component = getComponent(loop);
            if (component instanceof JGroupedMenu)
            {
                JGroupedMenu menu = (JGroupedMenu)component;
                menu.remove(menuItem);
                // A grouped menu left with no items is dropped from the bar, and addIndex is
                // re-clamped as above.
                if (menu.getItemCount() == 0)
                {
                    super.remove(loop);
                    int menus = getMenuCount();
                    if (addIndex > menus)
                        addIndex = menus;
                }
                else
                    ++loop;
            }
            else
                ++loop;
        }
    }

    int getMenuIndex(String path)
    {
        for (int loop = 0; loop < getMenuCount(); loop++)
        {
            JMenu menu = getMenu(loop);
            // getMenu gives null for children that are not JMenus, so those are skipped.
            if (menu != null)
            {
                String temp = menu.getText();
                if (temp.equals(path))
                    return loop;
            }
        }
        
        return -1;
    }

    public void revalidate()
    {
        // Menus with no items are hidden before layout so empty headings never show.
        for (int index = 0; index < getMenuCount(); index++)
        {
            JMenu menu = getMenu(index);
            if (menu != null)
                menu.setVisible(menu.getItemCount() > 0);
        }
        super.revalidate();
    }
}
