package rentarel.ssi.image;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

import rentarel.ssi.image.tools.ImageTool;
import rentarel.ssi.image.tools.ToolType;

/**
 * Manages the creation of a popup menu which is attached to a JComponent.
 * <p> Tools can be inserted into the menu, and removed.
 */
@SuppressWarnings("unchecked")
class PopupMenuManager
{
    /** The popup menu **/
    private final JPopupMenu popupMenu;

    /** A LinkedList of all the JMenuItems in the popup which allow tools to be invoked **/
    private final List toolItems = new LinkedList();

    /** A LinkedList of all the JMenuItems in the popup which allow modal tools to be invoked **/
    private final List modalItems = new LinkedList();

    /** A LinkedList of all the JMenuItems in the popup which allow modeless tools to be invoked **/
    private final List modelessItems = new LinkedList();

    /** A ButtonGroup for the modal menuitems so only one is selected at a time. **/
    private final ButtonGroup buttonGroup = new ButtonGroup();

    /** Maps ImageTools to the JMenuItems that represent them **/
    private final Map menuItems = new HashMap();

    /**
     * Constructs a PopupMenuManager.
     * @param imagePanel the JComponent the menu is being attached to.
     */
    public PopupMenuManager(final JComponent imagePanel)
    {
        this.popupMenu = new JPopupMenu();
        imagePanel.addMouseListener(new MouseAdapter()
        {
            // Both press and release are checked because platforms differ on which of them is the
            // popup trigger.
            public void mousePressed(MouseEvent event)
            {
                if (event.isPopupTrigger())
                {
                    popup(event);
                }
            }

            public void mouseReleased(MouseEvent event)
            {
                if (event.isPopupTrigger())
                {
                    popup(event);
                }
            }

            private void popup(MouseEvent event)
            {
                popupMenu.show(imagePanel, event.getPoint().x, event.getPoint().y);
            }
        });
    }

    /**
     * Adds a tool to the popup menu. When the tool is removed, this menu item will also be
     * removed.
     * @param tool the tool to add.
     */
    public void insertTool(ImageTool tool)
    {
        Action action = tool.getAction();
        // Tools without an action get no item and are not recorded, so removeTool ignores them
        // later.
        if (action == null) return;
        JMenuItem item = null;
        if (tool.getType() == ToolType.MODAL)
        {
            item = new JRadioButtonMenuItem(action);
            insertModal(item);
        }
        else if (tool.getType() == ToolType.MODELESS)
        {
            item = new JMenuItem(action);
            insertModeless(item);
        }
        else if (tool.getType() == ToolType.TRANSIENT)
        {
            item = new JMenuItem(action);
            insertTool(item);
        }
        else
            assert false;
        menuItems.put(tool, item);
    }

    /**
     * Removes the ImageTool from the popup menu.
     */
    public void removeTool(ImageTool tool)
    {
        JMenuItem item = (JMenuItem) menuItems.get(tool);
        if (item != null)
        {
            // A section's separator stays in the menu and in its list even after its last item
            // goes, so the index arithmetic of the insert methods stays valid.
            popupMenu.remove(item);
            menuItems.remove(tool);
            toolItems.remove(item);
            modelessItems.remove(item);
            modalItems.remove(item);
            buttonGroup.remove(item);
        }
    }

    /**
     * Removes all ImageTools from the popup menu.
     */
    public void removeAllTools()
    {
        // Iterate over a copy, since removeTool modifies the map.
        for (Iterator i = new ArrayList(menuItems.keySet()).iterator(); i.hasNext();)
            removeTool((ImageTool) i.next());
    }

    /**
     * Adds a transient tool to this popup menu.
     * @param item the JMenuItem to add.
     */
    public void insertTool(JMenuItem item)
    {
        // The menu is laid out as transient items, separator, modeless items, separator, modal
        // items, separator. Each list counts its own section's separator, so list sizes match menu
        // positions.
        if (toolItems.size() == 0)
        {
            JPopupMenu.Separator separator = new JPopupMenu.Separator();
            popupMenu.insert(separator, 0);
            toolItems.add(separator);
        }
        // Items go just before the section's separator, so they keep insertion order. The first
        // item goes to 0 and the second to 1, with the separator pushed down each time.
        popupMenu.insert(item, toolItems.size() - 1);
        toolItems.add(item);
    }

    /**
     * Adds a modeless tool to this popup menu.
     * @param item the JMenuItem to add.
     */
    public void insertModeless(JMenuItem item)
    {
        if (modelessItems.size() == 0)
        {
            JPopupMenu.Separator separator = new JPopupMenu.Separator();
            // The separator goes after the whole transient section, its separator included. For
            // example, two transient items make toolItems size 3, so this separator goes to index
            // 3.
            popupMenu.insert(separator, toolItems.size());
            modelessItems.add(separator);
        }
        // Items go just before this section's separator. With toolItems size 3 and only the
        // separator present, the item goes to index 3.
        popupMenu.insert(item, toolItems.size() + modelessItems.size() - 1);
        modelessItems.add(item);
    }

    /**
     * Adds a modal tool to this popup menu.
     * @param item the JMenuItem to add.
     */
    public void insertModal(JMenuItem item)
    {
        if (modalItems.size() == 0)
        {
            JPopupMenu.Separator separator = new JPopupMenu.Separator();
            popupMenu.insert(separator, toolItems.size() + modelessItems.size());
            modalItems.add(separator);
        }
        popupMenu.insert(item, toolItems.size() + modelessItems.size() + modalItems.size() - 1);
        modalItems.add(item);
        buttonGroup.add(item);
    }
}
