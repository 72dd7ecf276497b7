package rentarel.ssi.image;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JToggleButton;

import rentarel.ssi.core.swing.toolbar.CompositeToolBarOrganizer;
import rentarel.ssi.core.swing.toolbar.DefaultToolBarOrganizer;
import rentarel.ssi.image.tools.ImageTool;
import rentarel.ssi.image.tools.ToolType;

@SuppressWarnings("unchecked")
class ToolBarManager
{    
    /** The toolbar being created **/
    private final CompositeToolBarOrganizer toolBar;
    
    /** The panel which contains the transient buttons in the toolbar. **/
    private final DefaultToolBarOrganizer toolPanel = new DefaultToolBarOrganizer();

    /** The panel that contains the modal buttons in the toolbar. **/
    private final DefaultToolBarOrganizer modalPanel = new DefaultToolBarOrganizer();

    /** The panel that contains the modeless buttons in the toolbar. **/
    private final DefaultToolBarOrganizer modelessPanel = new DefaultToolBarOrganizer();
    
    /** A ButtonGroup for the modal buttons so only one is selected at a time. **/
    private final ButtonGroup buttonGroup = new ButtonGroup();    

	/** A mapping of ImageTools to their respective toolbar components. */
    private final Map buttons = new HashMap();

    /**
     * Constructs a ToolBarManager with panels for modal, modeless and transient tools.
     */
	public ToolBarManager()
	{
	    this.toolBar = CompositeToolBarOrganizer.create();
	    
	    // Panel order fixes the toolbar order: modal, then modeless, then transient buttons.
	    toolBar.add(modalPanel);
	    toolBar.add(modelessPanel);
	    toolBar.add(toolPanel);
	}
	
	/**
	 * Returns the toolbar created by the ToolBarManager.
	 * @return The toolbar that is managed by the ToolBarManager.
	 */
	public CompositeToolBarOrganizer getToolBar()
	{
		return toolBar;
	}

	/**
	 * Inserts a tool containing an icon into the toolbar. Tools that do not 
	 * contain icons will not be inserted.
	 * @param tool the tool to be inserted into the toolbar.
	 */
	public void insertTool(ImageTool tool)
	{
	    Action action = tool.getAction();
    	if (action == null) return;
    	// Icon-less tools are skipped and not recorded, so removeTool ignores them.
    	if (action.getValue(Action.SMALL_ICON) == null)
    		return;
	    Component component = null;
		if (tool.getType() == ToolType.MODAL)
		{
		    JToggleButton button = new JToggleButton(action);
 		    // Makes the button icon-only; otherwise the action's name would be shown as text.
 		    button.setText(null);
		    component = button;
		    insertModal(button);
		}
		else if (tool.getType() == ToolType.MODELESS)
		{
		    component = insertModeless(action);
		}
		else if (tool.getType() == ToolType.TRANSIENT)
		{
		    component = insertTool(action);
		}
		else
			assert false;
		if (action.getValue("SmallIconDisabled") != null)
		{
		}
		// Recorded so removeTool can find the component. All three tool types share this one map.
		buttons.put(tool, component);
    }

	/**
	 * Removes a tool from the toolbar.
	 * @param tool the tool to be removed from the toolbar.
	 */
	public void removeTool(ImageTool tool)
	{
        // A tool lives in only one panel. It is removed from all three because the map does not
        // record which one.
        AbstractButton button = (AbstractButton) buttons.remove(tool);
		if (button != null)
		{
		    toolPanel.remove(button);
		    modelessPanel.remove(button);
		    modalPanel.remove(button);
		    buttonGroup.remove(button);
		}
	}

	/**
	 * Adds a transient tool to this toolbar.
     * @param action the Action to add.
     */
	public Component insertTool(Action action)
	{
        // Returns the created component so the caller can record it for removal.
        return toolPanel.add(action);
	}
	
    /**
     * Adds a modeless tool to this toolbar.
     * @param action the Action to add.
     */
	public Component insertModeless(Action action)
	{
        return modelessPanel.add(action);
	}
	
	/**
	 * Adds a modal tool to this toolbar.
	 * @param button the tool to add.
	 */
	public void insertModal(AbstractButton button)
	{
        modalPanel.add(button);	    
	    buttonGroup.add(button);
	}
}
