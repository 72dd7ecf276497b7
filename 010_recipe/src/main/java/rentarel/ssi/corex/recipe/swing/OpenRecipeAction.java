/*
 * Swing action that lets the user pick a recipe file and loads it into a RecipeManager.
 * actionPerformed finds the window that owns the event source, falling back to the visualization's
 * parent frame, and passes it to the static open. Other code can call open directly with its own
 * window. open checks promptModified, shows a file chooser filtered by Utilities.getFileFilter,
 * and hands the chosen file to setRecipe. isEnabled reports false while the current recipe is
 * running.
 */
package rentarel.ssi.corex.recipe.swing;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import rentarel.ssi.corex.recipe.RecipeManager;
import rentarel.ssi.corex.recipe.RecipeModule;
import rentarel.ssi.corex.recipe.StepWrapper;
import rentarel.ssi.corex.recipe.Utilities;

public class OpenRecipeAction extends AbstractAction {
    private static final Logger LOGGER = Logger.getLogger(OpenRecipeAction.class);
    private static final Icon OPEN_ICON = new ImageIcon(OpenRecipeAction.class.getResource("/images/FileOpen16.gif"));

    private final RecipeManager rm;

    public OpenRecipeAction(RecipeManager rm) {
        super("Open recipe...", OPEN_ICON);
        putValue(SHORT_DESCRIPTION, "Open an existing recipe");

        this.rm = rm;
    }

    public void actionPerformed(ActionEvent evt) {
        Window win = SwingUtilities.windowForComponent(
            (Component)evt.getSource());

        // The visualization's frame is used only when the event source is not inside a window, so
        // the dialog still gets a parent.
        if (win == null && rm.getVisualization() != null)
        	win = rm.getVisualization().getParentFrame();

        open(win, rm);
    }
    
    public static void open(Window win, RecipeManager rm) {
        if (!rm.promptModified())  return;

        JFileChooser fc = new JFileChooser();
        fc.setFileFilter(Utilities.getFileFilter());

        // The chooser starts in the module's recipe directory, unless the manager already has a
        // file; then it opens in that file's folder.
        File currentDir = RecipeModule.getRecipeDirectory().getAbsoluteFile();
        File f = rm.getFile();
        if (f != null)
            currentDir = f.getParentFile();
        fc.setCurrentDirectory(currentDir);

        // Cancelling the chooser returns without any change.
        if (fc.showOpenDialog(win) == JFileChooser.APPROVE_OPTION) {
            f = fc.getSelectedFile();

            try {
                // The view is brought forward before the file is read, so this happens even when
                // reading fails.
                if (rm == RecipeManager.defaultInstance()) {
                    RecipeModule.bringViewToFront();
                }

                rm.setRecipe(f);
            }
            catch (IOException e) {
                // The full stack trace goes to the log, and the user sees the absolute path and
                // the exception message in an error dialog.
                LOGGER.warn("Failed to read file", e);
                JOptionPane.showMessageDialog(win,
                        "Unable to read " + f.getAbsolutePath() + ":\n" + e.getMessage(),
                        "File Error",
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    @Override
    public boolean isEnabled() {
    	StepWrapper w = rm.getRecipe();
    
    	if (w != null)
    		return !w.getRecipeContext().isRecipeRunning();
        
    	return true;
    }
}
