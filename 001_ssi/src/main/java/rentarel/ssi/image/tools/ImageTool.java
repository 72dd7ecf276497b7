/*
 * Defines an image tool: attach to and detach from an ImageToolHelper, expose its Action, react to
 * gaining or losing a mode, and report its ToolType.
 */
package rentarel.ssi.image.tools;

import javax.swing.Action;

public interface ImageTool {
    public static final String SMALL_ICON_DISABLED = "SmallIconDisabled";
    
    public void load(ImageToolHelper helper);
    
    public void unload(ImageToolHelper helper);
    
    public Action getAction();
    
    public void modeGranted(boolean temporary);
    
    public void modeLost(boolean temporary);
    
    public ToolType getType();
}
