package rentarel.ssi.image;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.EventListener;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

import rentarel.ssi.core.swing.toolbar.CompositeToolBarOrganizer;
import rentarel.ssi.core.util.ListenerList;
import rentarel.ssi.image.profile.JProfile;
import rentarel.ssi.image.profile.ProfileInfo;
import rentarel.ssi.image.tools.DisplayPropsListener;
import rentarel.ssi.image.tools.ImageTool;
import rentarel.ssi.image.tools.ImageToolHelper;
import rentarel.ssi.image.tools.Redo;
import rentarel.ssi.image.tools.StandardMode;
import rentarel.ssi.image.tools.Undo;
import rentarel.ssi.image.tools.refln.ReflnDisplay;
import rentarel.ssi.imageio.RentarelImageReadParam;
import rentarel.ssi.imageio.SsiMetadata;
import rentarel.ssi.jdtrektools.DtFormatException;
import rentarel.ssi.jdtrektools.refln.Reflnlist;

/**
 * Standard implementation of {@link ImageToolHelper}
 */

public class ImageHelper implements ImageToolHelper {

  /** Counts instances */
  private static int count = 0;
  
  /** The internal display which forms the bulk of this class */
  private final JScrollingImage displayPanel;

  /** toolBarManager is used for combining toolbars from the helper, user 
   * and the display. It handles organization between the toolbars.**/
  private final ToolBarManager toolBarManager;

  /** Undo Manager managing the undoables created by ImageTools */
  private final UndoManager undoManager = new UndoManager();

  /** infoPanel is used here for updates about files opened, etc. */
  private final JInfoPanel infoPanel;

  /**
   * Button to perform undo
   */
  private final Undo undo;

  /**
   * Button to perform redo
   */
  private final Redo redo;

  /** Image profile along horizontal direction */
  private final JProfile xprofile;

  /** Image profile along the vertical direction */
  private final JProfile yprofile;
  
  /**
   * The current tool which gets to process mouse events
   */
  private ImageTool currentTool;

  /**
   * Previous tool which requested temporary mode and thus
   * will get used again by releaseTemporaryMode()
   */
  private ImageTool suspendedTool;

  /**
   * List of the tools which are currently added.
   */
  private final LinkedList tools = new LinkedList();

  /** The map of contexts offered by ImageTools. The key is the ImageTool
   * (usually) and the value is a String[] which is displayed by 
   * JImagePanel when the mouse enters (or moves in) the the window
   * (and hence the tool).
   */
  private final Map mouseContextInfo = new LinkedHashMap();
  
  /** the image being used */
  private IIOImage image;

  /** the filename associated with the image */
  private String filename;

  /** Registered change listeners */
  private final ListenerList changeListeners = new ListenerList();

  /**
   * The number of this ImageHelper: the nth ImageHelper created
   * The first ImageHelper created is num = 0, the next is 1, 2, ...
   */
  private final int num = count++;
  
  /**
   * Creates ImageHelper
   */
  public ImageHelper() {
    // undoManager is a field initializer, so it is already set when the constructor body runs;
    // undo and redo share that one manager.
    this.undo = new Undo(undoManager);
    this.redo = new Redo(undoManager);
    this.displayPanel = new JScrollingImage();
    this.infoPanel = new JInfoPanel();
    this.toolBarManager = new ToolBarManager();
    this.xprofile = new JProfile(JProfile.X_AXIS);
    this.yprofile = new JProfile(JProfile.Y_AXIS);
  }

  /**
   * Gets displayed image as {@link BufferedImage}.
   * @return the currently displayed image if (typeof {@link BufferedImage}). If
   * the currently displayed image is not of type BufferedImage, return null.
   */
  public BufferedImage getCurrentBufferedImage() {
    // Null when no image is set or when the rendered image is some other RenderedImage type, such
    // as a JAI operation.
    BufferedImage image = null;
    if (this.image != null) {
      RenderedImage ri = this.image.getRenderedImage();
      if (ri instanceof BufferedImage) {
        image = (BufferedImage)ri;
      }
    }
    return image;
  }
  
  /**
   * Reads an image. If an image is already shown, its display properties
   * are used and its buffered image is reused as the destination.
   * @param file the image file to read
   * @return I/O image read in
   * @throws IOException
   */
  public IIOImage readImage(File file)
  throws IOException {
    IIOImage newImage;
    // The first image is read with default parameters. Later reads reuse the current image's
    // display properties and pass the current buffered image as destination, which only Rentarel
    // readers honour.
    if (image == null) {
      newImage = ImageUtilities.readImage(file, null);
    } else {
      RentarelImageReadParam irp = null;
      DisplayProperties dp = SsiMetadata.getDisplayProperties(image.getMetadata());
      if (dp != null) {
        irp = new RentarelImageReadParam(dp);
      }
      newImage = ImageUtilities.readImage(file, 1, null, irp, 
          getCurrentBufferedImage());
    }
    // ImageUtilities.readImage returns null when no reader matches or nothing was read; this turns
    // that into an exception so callers never get null.
    if (newImage == null) {
      throw new IOException("Unable to read " + file.getAbsolutePath());
    }
    return newImage;
  }
  
  /**
   * Set the current image
   * @param inputImage a rentarel image
   * @param newFilename the filename associated with this file
   */
  public void setImage(final IIOImage inputImage, final String newFilename) {
    assert SwingUtilities.isEventDispatchThread();
    setImage(inputImage, newFilename, true);
  }

  /**
   * Shows the image
   */
  public void showImage() {
    assert SwingUtilities.isEventDispatchThread();
    // Requires an image to have been set; before that, image is null and this throws
    // NullPointerException.
    displayPanel.showImage(image.getRenderedImage());
  }

  /**
   * Set the current image
   * Must be in the GUI thread
   * @param newImage a rentarel image
   * @param newFilename the filename associated with this file
   * @param forceTools true to add the image display tools; false to leave
   * the existing ones in place.
   */
  private void setImage(IIOImage newImage, String newFilename, boolean forceTools) {
    assert SwingUtilities.isEventDispatchThread();
    // Taken before image is overwritten, so the very first image always installs tools even when
    // forceTools is false.
    final boolean isFirst = image == null;
    image = newImage;
    filename = newFilename;
    SsiMetadata.getDtHeader(newImage.getMetadata());
    
    ImageDisplayOrientation orientation = SsiMetadata.getImageDisplayOrientation(
        newImage.getMetadata());
    // Metadata without an orientation falls back to the default one.
    if (orientation == null) {
    	orientation = ImageDisplayOrientation.defaultInstance();
    }
    displayPanel.setOrientation(orientation);

    // Set up the tools 
    // if this is the first creation of a JCompleteImageDisplay,
    // then we add the standard tools animates
    if (forceTools || isFirst) {
      // remove existing tools
      removeAllTools();
    
      // The tool set is replaced wholesale. removeAllTools has already sent modeLost to the
      // current tool and cleared currentTool.
      ImageTool[] standardTools = SsiMetadata.getDisplayTools(
          newImage.getMetadata());

      // The copy gives addTools an array separate from the one the metadata returned.
      List toolsCopy = new LinkedList(Arrays.asList(standardTools));
      ImageTool[] animates = (ImageTool[])toolsCopy.toArray(
          new ImageTool[toolsCopy.size()]);
      addTools(animates);

      // Set the mode based on this - select the standard mode if it exists
      for (int i=0; i<animates.length; i++) {
        if (animates[i] instanceof StandardMode) {
          requestMode(animates[i], false);
          break;
        }
      }
    }

    // Context lines from the previous image are dropped on every image change, even when the tools
    // were kept.
    mouseContextInfo.clear();

    // Listeners fire last, after tools and mode are set up. modeGranted is still pending at this
    // point, because requestMode defers it to invokeLater.
    protectedFireStateChanged();
  }

  /**
   * Loads a reflnlist and displays it
   * @param reflnlistFile the reflnlist file
   * @throws FileNotFoundException if the file can't be found
   * @throws IOException on other read problems
   * @throws DtFormatException if the file is malformed
   */
  public void loadReflnlist(String reflnlistFile) 
  throws FileNotFoundException, IOException, DtFormatException { 
    // assumes ImageTools can handle reflnlists, so if Standard-style
    // ImageTools are ever changed to a different system, this will
    // break.
    Iterator i = tools.iterator();
    // Only the first ReflnDisplay among the tools receives the list. With none, the call does
    // nothing.
    while (i.hasNext()) {
      Object next = i.next();
      if (next instanceof ReflnDisplay) {
        ReflnDisplay rd = (ReflnDisplay)next;
        rd.loadReflnlist(reflnlistFile);
        return;
      }
    }
    // no ReflnDisplay - should warn the user?
  }
  
  /**
   * Loads a reflnlist and displays it
   * @param reflnlistFile the reflnlist file
   * @param reflnlist the reflnlist itself
   * @throws DtFormatException if the file is malformed
   */
  public void loadReflnlist(String reflnlistFile, Reflnlist reflnlist) 
  throws DtFormatException { 
    // assumes ImageHelper can handle reflnlists, so if Standard-style
    // ImageTools are ever changed to a different system, this will
    // break.
    Iterator i = tools.iterator();
    // Same rule as above: the first ReflnDisplay only, and nothing happens if there is none.
    while (i.hasNext()) {
      Object next = i.next();
      if (next instanceof ReflnDisplay) {
        ReflnDisplay rd = (ReflnDisplay)next;
        rd.loadReflnlist(reflnlistFile, reflnlist);
        return;
      }
    }
    // no ReflnDisplay - should warn the user?
  }
  
  /**
   * Disposes of the ToolHelper
   */
  public void dispose() {
    // Unloads every tool, sending modeLost to the current one first. Listeners and context info
    // are left in place.
    removeAllTools();
  }
  
  /**
   * Return the image display panel
   * @return Returns the displayPanel.
   */
  public JScrollingImage getDisplay() {
      return displayPanel;
  }

  /**
   * If the info panel exists, then the infoPanel is returned
   * @return
   */
  public JComponent getInfoPanel() {
    return infoPanel;
  }

  /**
   * The toolbar that the user can select tools from
   * @return
   */
  public CompositeToolBarOrganizer getToolBar() {
    return toolBarManager.getToolBar();
  }
  
  /**
   * @return Returns the xprofile.
   */
  public JProfile getXProfile() {
    return xprofile;
  }

  /**
   * @return Returns the yprofile.
   */
  public JProfile getYProfile() {
    return yprofile;
  }

  /**
   * Adds the array of ImageTools into this display for use
   * @param newTools the array of tools
   */
  private void addTools(ImageTool[] newTools) {
    for (int i=0; i<newTools.length; i++) {
      // Each tool is loaded with this helper before it reaches the toolbar and the display. The
      // list is updated last.
      newTools[i].load(this);
      toolBarManager.insertTool(newTools[i]);
    }
    displayPanel.addTools(newTools);
    // The list allows duplicates, so adding a tool twice stores it twice. removeTools later drops
    // every occurrence.
    tools.addAll(Arrays.asList(newTools));
  }

  /**
   * Removes all ImageTools
   */
  private void removeAllTools() {
    // of course, inefficient way to do this
    // is to cast the list to an array
    ImageTool[] allTools = (ImageTool[])tools.toArray(
        new ImageTool[tools.size()]);
    // The snapshot is needed because removeTools mutates tools while working through the array.
    removeTools(allTools);
  }

  /**
   * Removes the tools selected from this display and passes control
   *if the current tool is removed
   * @param toolsx the array of Tools to be removed
   */
  private void removeTools(ImageTool[] toolsx) {
    for (int i=0; i<toolsx.length; i++) {
      // Removing the current tool leaves no tool in mode; control is not handed to any other tool
      // here.
      if (toolsx[i] == currentTool) {
        toolsx[i].modeLost(false);
        currentTool = null;
      }
      toolsx[i].unload(this);
      toolBarManager.removeTool(toolsx[i]);
    }

    // Must follow the unloading
    // JImagePanel is passed all ImageTools even those which don't 
    // participate in display
    displayPanel.removeTools(toolsx);
    // removeAll drops every occurrence of each tool, duplicates included.
    tools.removeAll(Arrays.asList(toolsx));
  }
  
  /**
   * This method is used to fire state changes to listeners. 
   */
  protected void protectedFireStateChanged() {
    // Listeners run synchronously on the calling thread. Each entry is cast to ChangeListener.
    EventListener[] listeners = changeListeners.getListenerList();
    ChangeEvent event = new ChangeEvent(this);
    for (int i=0; i<listeners.length; i++) {
      ((ChangeListener)listeners[i]).stateChanged(event);
    }
  }
  
  /**
   * Creates a complete view - see the standard ImageTool for an 
   * example of how this is used
   * @return the complete view to add to something else
   */
  public JComponent createCompleteView() {
    return createCompleteView(true);
  }
  
  /**
   * Creates a complete view - see the standard ImageTool for an 
   * example of how this is used.
   * See {@link SingleDisplay} for an explanation of the fitImage parameter.
   * @param fitImage Should the image be fitted to the size of the window
   * @return the complete view to add to something else
   */
  public JComponent createCompleteView(boolean fitImage) {
    // Each call builds a new SingleDisplay, but every view shares this helper and the same
    // toolbar.
    JComponent display = new SingleDisplay(toolBarManager.getToolBar(), 
        this, fitImage);
    return display;
  }
  
  /**
   * Returns class which does navigation - helps out if a seperate 
   * JCompleteImageDisplay is used to manage a JScrollingImage.
   */
  public Navigation getNavigation() {
    // The scrolling display itself serves as the Navigation.
    return displayPanel; 
  }
  
  /**
   * Get the canvas that displays the image
   * @return
   */
  public ImageCanvas getImageCanvas() {
    return displayPanel.getImagePanel();
  }
  
  /**
   * Gets the current IIOImage
   * @return the image
   */
  public IIOImage getIIOImage() {
    return image;
  }
  
  /**
   * Get the filename of the image (if available).
   * @return the filename associated with the image or null
   */
  public String getFilename() {
    return filename;
  }
  
  /**
   * Reads the image from the given file and displays it.
   * @param newFile new filename to update image from
   * @throws IOException 
   */
  public void updateImage(File newFile) throws IOException {
    try {
      updateImageAndReflnlist(newFile, null);
    } catch (DtFormatException e) {        
      // With no reflnlist file, neither createReflnlist nor loadReflnlist runs, so this exception
      // cannot arise here.
      assert false;
    }
  }

  /**
   * Reads the image and optionally a reflnlist, and displays them.
   *
   * @param newFile new filename to update image from
   * @param newReflnFile new reflnlist file to update from (or null if none)
   * @throws IOException if the reading fails
   * @throws FileNotFoundException if the file can't be found
   * @throws DtFormatException if the reflnlist is misformatted
   */
  public void updateImageAndReflnlist(File newFile, File newReflnFile) 
  throws FileNotFoundException, IOException, DtFormatException {
    
    final File file = newFile;
    final File reflnFile = newReflnFile;
    final Reflnlist reflnlist;
    // The reflnlist is parsed and the image read on the calling thread first. A failure in either
    // throws before any displayed state changes.
    if (reflnFile != null) {
      reflnlist = ReflnDisplay.createReflnlist(reflnFile.toString());
    } else {
      reflnlist = null;
    }
    
    final IIOImage img = readImage(file);
    
    // the setImage/loadReflnlist should be combined
    // as much as possible (just once transaction should take place)
    // (again, atomicity should prevail - either everything occurs or not)
    // of course, the threading of the ImageTools could be disastorous
    // so that the painting threads can occur before the display is ready 
    // to paint
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        // forceTools is false, so existing tools stay unless this is the first image. setImage
        // must come first so a ReflnDisplay exists before the list is loaded.
        setImage(img, file.toString(), false);

        if (reflnlist != null) {
          try {
            // The caller has already returned, so a format error here is only logged.
            loadReflnlist(reflnFile.toString(), reflnlist);
          } catch (DtFormatException e) {
            Logger.getLogger(ImageHelper.class).warn("Failed to load reflection list " +
                reflnFile.toString() + ": " + e.getMessage());
            Logger.getLogger(ImageHelper.class).debug("Failed to load reflection list " +
                reflnFile.toString() , e);
          }
        }            
        
        // Runs after setImage so it uses the new image's metadata. showImage comes last, once
        // tools and lists are in place.
        updateDisplayPropsListener();
        
        showImage();        
      }
    });
  }

  /** Replaces the current DisplayPropsListener tool (if any) with the
   * DisplayPropsListener tools of the current image.
   *
   */
  private void updateDisplayPropsListener() {
    assert SwingUtilities.isEventDispatchThread();
    DisplayPropsListener currentListener = null;
    // The loop keeps the last match, so only one DisplayPropsListener is removed even if several
    // are loaded.
    Iterator i = tools.iterator();
    while (i.hasNext()) {
      Object next = i.next();
      if (next instanceof DisplayPropsListener) {
        currentListener = (DisplayPropsListener)next;
      }
    }

    if (currentListener != null) {
      removeTool(currentListener);
    }

    // Every DisplayPropsListener in the new metadata is added, not just one.
    ImageTool[] displayTools = SsiMetadata.getDisplayTools(image.getMetadata());
    for (int j=0; j<displayTools.length; j++) {
      if (displayTools[j] instanceof DisplayPropsListener) {
        addTool(displayTools[j]);
      }
    }    
  }
  
  /**
   * Add a listener to be notified of state changes, specifically,
   * 1) the tools may have changed their modes so any given user
   *    interface needs to update, or
   * 2) the zoom has changed
   * Listeners should not notify the display (otherwise we get a
   * flurry of updates, apart from the fact that fireStateChanged()
   * actually calls the listeners.
   * @param listener the listener being added
   */
  public void addChangeListener(ChangeListener listener) {
    changeListeners.add(listener);
  }
  
  /**
   * Remove the given changeListener
   * @param listener
   */
  public void removeChangeListener(ChangeListener listener) {
    changeListeners.remove(listener);
  }
  
  /**
  * Add to the info panel (the bottom part of the display,
  * usually used for controls, reflnlists, etc.)
  * @param component the component to add
  * @return the component added (for chaining)
  */
 public Component addToInfoPanel(Component component) {
   infoPanel.addToMain(component);
   return component;
 }
 
 /**
  * Remove a component from the info panel
  * @param component the component to remove
  * @return the component removed (for chaining)
  */
 public Component removeFromInfoPanel(Component component) {
   infoPanel.removeFromMain(component);
   return component;
 }
 
 /**
  * Add a component to the tabbed info panel
  * @param component the component to add
  * @param name the name of the tab
  * @param icon the icon to use for the tab (or null)
  * @return the component added (for chaining)
  */
 public Component addTabToInfoPanel(Component component, String name, 
     Icon icon) 
 {
   infoPanel.addTab(component, name, icon);
   return component;
 }
 
 /**
  * Remove a component from the tabbed info panel
  * @param component the component to remove
  * @return the component removed (for chaining)
  */
 public Component removeTabFromInfoPanel(Component component) {
   infoPanel.removeTab(component);
   return component;
 }
 
 /**
  * Adds an ImageTool
  * @param newTool the ImageTool added
  * @return newTool (for chaining)
  */
 public ImageTool addTool(ImageTool newTool) {
   addTools(new ImageTool[]{newTool});
   return newTool;
 }

 /**
  * Removes a tool from the display
  * @param toolx the tool to remove
  * @return the Tool
  */
 public ImageTool removeTool(ImageTool toolx) {
   removeTools(new ImageTool[]{toolx});
   return toolx;
 }

 /**
  * Return a copy of the Tools currently added to this tool.
  * @return copy of the tool array.
  */
 public ImageTool[] getTools() {
   return (ImageTool[])tools.toArray(new ImageTool[tools.size()]);
 }

 /**
  * The tool requests that it becomes the mode of the display. Current
  * mode (if any) is given the modeLost method.
  * Then tool is given the modeGranted method.
  * All state is managed by the requesting tool.
  * The mode is granted asynchronously in the GUI thread, so modeGranted()
  * should avoid long tasks.
  * @param tool the tool requesting the mode.
  * @param temporary if true, that the tool is requesting the mode 
  * only until the operation is complete.
  * @return true (the request is always granted).
  */
 public boolean requestMode(ImageTool tool, boolean temporary) {
   if (temporary) {
     // suspendedTool changes only on temporary requests. A non-temporary request leaves any
     // earlier suspended tool in place.
     suspendedTool = currentTool;
   }
   
   if (currentTool != null) {
     // modeLost is called synchronously, while modeGranted is deferred to the GUI thread.
     currentTool.modeLost(temporary);
   }
   currentTool = tool;

   final boolean tmp = temporary;
   final ImageTool requested = tool;
   
   // Setup GUI within the GUI thread
   SwingUtilities.invokeLater(new Runnable() {
     public void run() {
       // The mode is granted only if the requesting tool is still current when the Runnable
       // runs. If another request arrives first, or the tool was removed, nothing is granted here.
       if (currentTool == requested) {
         requested.modeGranted(tmp);
       }
     }
   });
   return true;
 }

 /**
  * The current tool is passing control back to the previous tool.
  * This is useful when tools need to perform operations (for example,
  * selection) that cannot be easily handled inside of the normal 
  * mouseClicked/mouseReleased methods. 
  */
 public void releaseTemporaryMode(ImageTool tool) {
   assert currentTool == tool : "Current tool should be equal to tool";
   
   // Unlike requestMode, the previous tool is granted the mode synchronously here. suspendedTool
   // is not cleared.
   tool.modeLost(false);
   currentTool = suspendedTool;
   
   if (currentTool != null) {
     currentTool.modeGranted(false);
   }
 }
 
 /**
  * Undoables are currently ignored.
  * @param undoable the undoable to be added
  */
 public void addUndoable(Undoable undoable) {
 }
 
 
 /**
  * Updates the display
  */
 public void updateDisplay() {
   displayPanel.updateDisplay();
 }

public void putMouseContextInfo(Object key, String[] contextInfo) {
  // A null value removes the key. LinkedHashMap keeps first-insertion order, so replacing an
  // existing key keeps its position.
  if (contextInfo != null) {
    mouseContextInfo.put(key, contextInfo);
  } else {
    mouseContextInfo.remove(key);
  }
}

/**
 * Return an array (without nulls) of the various contexts for the mouse 
 * that are available. The lines are placed in the same order as there keys
 * were - order is not important. Also, each group is separated by a single
 * blank line.
 * @return the array of contexts
 */
public String[] getMouseContextInfo() {
  // Groups are joined with one blank line between them. For example, {"a","b"} then {"c"} gives
  // ["a","b","","c"]. A later empty group still adds a blank line.
  LinkedList allContexts = new LinkedList();
  Iterator keys = mouseContextInfo.keySet().iterator();
  while (keys.hasNext()) {
    Object currentKey = keys.next();
    String[] contextInfo = (String[])mouseContextInfo.get(currentKey);
    
    if (allContexts.size() > 0) {
      allContexts.add("");
    }
    
    for (int i=0; i<contextInfo.length; i++) {
      allContexts.add(contextInfo[i]);
    }
  }
  
  return (String[])allContexts.toArray(new String[allContexts.size()]);
}


/**
 * Method for tools to use. This will fire a stateChange for all 
 * listeners. Note that listeners that notify the ImageHelper
 * will lead to an infinite loop - the loop is terminated since the
 * changes are presumably made before the call to this method (otherwise
 * the changes would never be permanent) and therefore something will 
 * be unchanged semantically.
 *
 */
public void fireStateChanged() {
  protectedFireStateChanged();
  // Listeners are told before the repaint is requested.
  displayPanel.repaint();
}

public void setProfiles(ProfileInfo xprofileInfo, ProfileInfo yprofileInfo) {
  if (xprofile != null) {
    xprofile.setInfo(xprofileInfo);
    yprofile.setInfo(yprofileInfo);
  }
}
}
