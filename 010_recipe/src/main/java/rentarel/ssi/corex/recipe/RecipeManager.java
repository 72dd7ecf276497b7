package rentarel.ssi.corex.recipe;

import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.EventListener;

import javax.swing.JOptionPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rentarel.ssi.core.ExitHookContext;
import rentarel.ssi.core.ExitHookManager;
import rentarel.ssi.core.SwingExitHook;
import rentarel.ssi.core.Visualization;
import rentarel.ssi.core.util.ListenerList;
import rentarel.ssi.corex.recipe.swing.SaveRecipeAction;

/**
 * The RecipeManager keeps track of the recipe currently being edited.
 */
public class RecipeManager {
     // --------------------------------------------------------------------
     // Static Section
     // --------------------------------------------------------------------

     /**
      * The default recipe manager instance.
      */
     private static final RecipeManager DEFAULT_INSTANCE = new RecipeManager();

     // --------------------------------------------------------------------
     // Static Methods Section
     // --------------------------------------------------------------------

     /**
      * @return The default recipe manager instance.
      */
     public static RecipeManager defaultInstance() {
          return DEFAULT_INSTANCE;
     }

     // --------------------------------------------------------------------
     // Constructor Section
     // --------------------------------------------------------------------

     /**
      * Creates a new recipe manager.
      */
     private RecipeManager() {
          // The singleton registers exactly one Swing exit hook, on first use of the class. The
          // hook passes on promptModified's answer, which is false only when the user cancels or
          // closes the dialog.
          ExitHookManager.INSTANCE.addSwingHook(new SwingExitHook() {
               public boolean exit(ExitHookContext ctx) {
                    return promptModified();
               }
          });
     }

     // --------------------------------------------------------------------
     // Data Section
     // --------------------------------------------------------------------

     /**
      * The file currently editing.
      */
     private File file = null;

     /**
      * The recipe currently editing.
      */
     private StepWrapper recipe = null;

     /**
      * The visualization this is a part of.
      */
     private Visualization visualization = null;

     /**
      * The change listener list for this manager.
      */
     private final ListenerList listeners = new ListenerList();

     // --------------------------------------------------------------------
     // Bean Methods Section
     // --------------------------------------------------------------------

     /**
      * Sets the visualization this is in.
      */
     void setVisualization(Visualization in) {
          visualization = in;
     }

     /**
      * @return The visualization this is in.
      */
     public Visualization getVisualization() {
          return visualization;
     }

     /**
      * @return The file currently editing.
      */
     public File getFile() {
          return file;
     }

     /**
      * @return The recipe currently editing.
      */
     public StepWrapper getRecipe() {
          return recipe;
     }

     // --------------------------------------------------------------------
     // Methods Section
     // --------------------------------------------------------------------

     /**
      * Sets a new recipe.
      */
     public void setNewRecipe() {
          // A new recipe has no file; promptModified asks about saving it once it is modified.
          setRecipe(Utilities.newRecipe(visualization), null);
     }

     /**
      * Sets the current recipe file. Note that the file must be encoded by
      * the recipe spi.
      */
     public void setRecipe(File f) throws IOException {
          // If opening or decoding fails, the exception propagates and the current recipe and file
          // stay unchanged.
          InputStream in = new FileInputStream(f);
          setRecipe(Utilities.decode(in, visualization), f);
     }

     /**
      * Sets the recipe and filename currently having loaded. If not saving
      * the recipe, file can be set to null.
      */
     public void setRecipe(StepWrapper recipe, File file) {
          // Both fields are assigned before the event, so listeners read the new recipe and file
          // through the getters.
          this.recipe = recipe;
          this.file = file;

          // Notify listeners of the new recipe
          fireStateChanged();
     }

     /**
      * Prompts the user if the current recipe is modified.
      *
      * @return True if can proceed.
      */
     public boolean promptModified() {
          // If recipe not loaded, proceed fine
          if (recipe == null)
               return true;

          // If not modified, proceed fine
          if (!recipe.getRecipeContext().isRecipeModified())
               return true;

          // Stays false for Cancel and for a dialog closed without a choice (CLOSED_OPTION, -1);
          // both fall to default. With three custom options, showOptionDialog returns the chosen
          // index: 0 "Save" matches YES_OPTION and 1 "Don't save" matches NO_OPTION.
          boolean result = false;
          Frame frame = null;

          if (visualization != null)
               frame = visualization.getParentFrame();

          // frame is null when no visualization is set, and JOptionPane then uses its default
          // frame.
          int option = JOptionPane.showOptionDialog(frame,
                                                    "Do you wish to save the current recipe?",
                                                    "Recipe",
                                                    JOptionPane.YES_NO_OPTION,
                                                    JOptionPane.QUESTION_MESSAGE,
                                                    null,
                                                    new Object[]{"Save", "Don't save", "Cancel"},
                                                    "Save");

          switch (option) {
          case JOptionPane.YES_OPTION:
               // Prompt for and save file to disk
               SaveRecipeAction.save(frame, recipe, file, false);
               result = true;
               break;

          case JOptionPane.NO_OPTION:
               // Don't bother saving
               result = true;
               break;

          default:
               break;
          }

          return result;
     }

     /**
      * Adds a change listener to this object which will be
      * notified of the recipe becoming available or not.
      */
     public void addChangeListener(ChangeListener cl) {
          listeners.add(cl);
     }

     /**
      * Removes a change listener.
      */
     public void removeChangeListener(ChangeListener cl) {
          listeners.remove(cl);
     }

     /**
      * Fire state changed.
      */
     protected void fireStateChanged() {
          EventListener[] ll = listeners.getListenerList();
          ChangeEvent ce = new ChangeEvent(this);

          for (int i = 0; i < ll.length; i++) {
               // Only addChangeListener fills this list, so the cast always holds. Every listener
               // receives the same event instance.
               ChangeListener cl = (ChangeListener) ll[i];
               cl.stateChanged(ce);
          }
     }
}
