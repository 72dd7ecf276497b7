package rentarel.ssi.image.tools;

import java.awt.Component;
import java.io.File;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.swing.Icon;
import javax.swing.event.ChangeListener;

import rentarel.ssi.image.ImageCanvas;
import rentarel.ssi.image.Navigation;
import rentarel.ssi.image.Undoable;
import rentarel.ssi.image.profile.ProfileInfo;

/**
 * Services the image viewer gives its tools: the canvas, the current image and file, the info
 * panel, modes, undo, and change notification.
 */
public interface ImageToolHelper {

    public Navigation getNavigation();
    
    public ImageCanvas getImageCanvas();
    
    public IIOImage getIIOImage();
    
    public String getFilename();
    
    /**
     * Loads another image file. It throws IOException when the file cannot be read, which lets
     * callers restore their previous state.
     */
    public void updateImage(File file) throws IOException;
    
    public void addChangeListener(ChangeListener cl);
    
    public void removeChangeListener(ChangeListener cl);
    
    /**
     * Components added here are taken out again with removeFromInfoPanel, normally in the tool's
     * unload.
     */
    public Component addToInfoPanel(Component c);
    
    public Component removeFromInfoPanel(Component c);
    
    public Component addTabToInfoPanel(Component c, String name, Icon icon);
    
    public Component removeTabFromInfoPanel(Component c);
    
    public ImageTool addTool(ImageTool tool);
    
    public ImageTool removeTool(ImageTool tool);
    
    public ImageTool[] getTools();
    
    /**
     * If temporary is true and the mode request succeeds,
     * the tool will receive an ImageTool.modeGranted(true) call.  To cancel
     * the temporary mode, call releaseTemporaryMode.
     * <p>
     * If temporary is false the mode request will succeed if the tool
     * already holds the mode requested or no tool holds that mode.
     * @param tool
     * @param temporary
     * @return boolean that indicates success of the request
     */
    public boolean requestMode(ImageTool tool, boolean temporary);

    /**
     * Ends a mode granted by requestMode(tool, true).
     */
    public void releaseTemporaryMode(ImageTool tool);
    
    /**
     * This method is called by ImageTools when they wish to add to the undo buffer.
     * 
     * @param undoable
     */
    public void addUndoable(Undoable undoable);
    
    /**
     * This method is called by ImageTools when the canvas needs to be updated.
     * This is useful when a change has been made that does not change the image
     * buffer.
     *
     */
    public void updateDisplay();
    
    /**
     * Stores text lines to show for the mouse position under the given key.
     */
    public void putMouseContextInfo(Object key, String[] info);
    
    public String[] getMouseContextInfo();
    
    /**
     * Call this method when an image tool changes a value.
     */
    public void fireStateChanged();

    /**
     * Installs the horizontal and vertical profile lines overlay in the image
     * and fires updates for ProfileInfo change events.
     *
     * @param horizontal The information model to display (may be null).
     * @param vertical The information model to display (may be null).
     */
    public void setProfiles(ProfileInfo horizontal, ProfileInfo vertical);
}
