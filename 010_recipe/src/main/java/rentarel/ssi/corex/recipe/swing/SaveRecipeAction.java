package rentarel.ssi.corex.recipe.swing;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

import rentarel.ssi.corex.recipe.RecipeManager;
import rentarel.ssi.corex.recipe.RecipeModule;
import rentarel.ssi.corex.recipe.StepWrapper;
import rentarel.ssi.corex.recipe.Utilities;

/**
 * Save and Save As actions bound to a RecipeManager. They are enabled only while the manager holds
 * a recipe.
 */
public class SaveRecipeAction extends AbstractAction
{
  private static final Logger LOGGER = Logger.getLogger(SaveRecipeAction.class);

  private static final Icon SAVE_ICON = new ImageIcon(SaveRecipeAction.class.getResource("/images/FileSave16.gif"));
  private static final Icon SAVE_AS_ICON = new ImageIcon(SaveRecipeAction.class.getResource("/images/FileSaveAs16.gif"));

  private final boolean saveAs;
  private final RecipeManager rm;
 
  /**
   * Creates an action that saves a recipe on bound RecipeManager to the same location it
   * was originally read from.  It will prompt for a filename if none was supplied at startup.
   * @param rm
   * @return
   */
  public static SaveRecipeAction createSaveAction(RecipeManager rm)
  {
    return new SaveRecipeAction(rm, "Save recipe", SAVE_ICON, false);
  }

  /**
   * Creates an action that saves a recipe on the bound RecipeManager to a location
   * selected by the user using a JFileChooser.
   * @param rm
   * @return
   */
  public static SaveRecipeAction createSaveAsAction(RecipeManager rm)
  {
    return new SaveRecipeAction(rm, "Save recipe as...", SAVE_AS_ICON, true);
  }

  private SaveRecipeAction(RecipeManager rm, String title, Icon icon, boolean saveAs)
  {
    super(title, icon);
    this.saveAs = saveAs;
    if (saveAs) {
      putValue(SHORT_DESCRIPTION, "Save recipe as...");
    } else {
      putValue(SHORT_DESCRIPTION, "Save recipe");
    }
    
    this.rm = rm;
    // Keeps the enabled state in step with whether the manager currently has a recipe.
    rm.addChangeListener(new ChangeListener(){
      public void stateChanged(ChangeEvent ev)
      {
        setEnabled(rm.getRecipe() != null);
      }});
    setEnabled(rm.getRecipe() != null);
  }

  public void actionPerformed(ActionEvent e)
  {
    // The event source must be a Component. If it has no window, the visualization's parent frame
    // is used, and w may still end up null.
    Window w = SwingUtilities.windowForComponent((Component)e.getSource());
    if (w == null && rm.getVisualization() != null) {
      w = rm.getVisualization().getParentFrame();
    }
    
    File file = save(w, rm.getRecipe(), rm.getFile(), saveAs);
    // Rebinds the manager to the written file only after a Save As or a first save of a recipe
    // with no file. A plain save keeps the existing binding.
    if (file != null && (rm.getFile() == null || saveAs)) {
      rm.setRecipe(rm.getRecipe(), file);
    }
  }
  
  /**
   * 
   * @param w The window to use as a parent of any necessary dialogs
   * @param recipe The recipe to save.
   * @param startingFile The file the recipe was loaded from; it will be saved to the same place.  May be null;
   *  if so, a file will be selected by prompting the user.
   * @param saveAs If true, the user will be prompted for the new location of the file
   * @return The file that the recipe was saved to.  Null indicates an error occured or the user
   *  cancelled out of the prompt.
   */
  public static File save(Window w, StepWrapper recipe, File startingFile, boolean saveAs)
  {
    File file = startingFile;
    
    // Prompts on Save As, or when there is no file yet. A cancelled dialog saves nothing.
    if (saveAs || file == null) {
      JFileChooser jfc = new JFileChooser();
      jfc.setFileFilter(Utilities.getFileFilter());
      jfc.setCurrentDirectory(RecipeModule.getRecipeDirectory().getAbsoluteFile());
      if (jfc.showSaveDialog(w) == JFileChooser.APPROVE_OPTION) {
        file = jfc.getSelectedFile();
      } else {
        file = null;
      }
    }
    
    if (file != null) {
      file = Utilities.resolveFilename(file);
      // Save As, or a first save to a chosen file, asks before overwriting. A plain save replaces
      // its own file without asking. Any answer other than Yes abandons the save and returns null.
      if ((saveAs || startingFile == null) && file.exists()) {
        int choice = JOptionPane.showConfirmDialog(w, file.getName() + " exists.  Overwrite?", "Confirm Overwrite", JOptionPane.YES_NO_OPTION);
        if (choice != JOptionPane.YES_OPTION) file = null;
      }
    }
    
    if (file != null) {
      try {
        // Write the file in memory to prevent errors from screwing up the file we're
        // trying to write
        ByteArrayOutputStream bos = new ByteArrayOutputStream(256);
        Utilities.encodeRecipe(recipe, bos);
        byte buf[] = bos.toByteArray();
        
        // Now write the file
        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
        try {
          out.write(buf);
        } finally {
          out.close();
        }
        recipe.getRecipeContext().setRecipeModified(false);
      } catch (FileNotFoundException e) {
        // Any write failure is reported in a dialog and makes the result null, so callers do not
        // rebind to a file that was not written.
        LOGGER.warn("Failed to save file", e);
        JOptionPane.showMessageDialog(w, "Unable to save " + file.getAbsolutePath() + ":\n" + e.getMessage(), "File Error", JOptionPane.ERROR_MESSAGE);
        file = null;
      } catch (IOException e) {
        LOGGER.warn("Failed to save file", e);
        JOptionPane.showMessageDialog(w, "Unable to save " + file.getAbsolutePath() + ":\n" + e.getMessage(), "File Error", JOptionPane.ERROR_MESSAGE);
        file = null;
      }
    }
    
    return file;
  }

  
}
