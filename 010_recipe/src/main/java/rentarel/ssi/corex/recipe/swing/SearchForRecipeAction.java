/*
 * Swing action that searches from the working directory for valid recipes, lets the user pick one,
 * loads it into the RecipeManager, and offers to copy it into the recipe directory.
 * actionPerformed first lets the manager deal with unsaved changes. It then searches, and either
 * reports that nothing was found or shows a selection dialog whose choice goes to open. open
 * installs the recipe before asking about the copy, so the manager keeps the file's original
 * location even when a copy is made.
 */
package rentarel.ssi.corex.recipe.swing;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import rentarel.ssi.core.swing.JInputPane;
import rentarel.ssi.core.util.FileUtils;
import rentarel.ssi.corex.recipe.RecipeManager;
import rentarel.ssi.corex.recipe.RecipeModule;
import rentarel.ssi.corex.recipe.StepWrapper;
import rentarel.ssi.corex.recipe.Utilities;

public class SearchForRecipeAction extends AbstractAction
{
  private static final Logger LOGGER = Logger.getLogger(SearchForRecipeAction.class);

  private static final Icon SEARCH_ICON = new ImageIcon(SearchForRecipeAction.class.getResource("/images/Search16.gif"));

  private final RecipeManager rm;
  
  public SearchForRecipeAction(RecipeManager rm)
  {
    super("Search for recipe...", SEARCH_ICON);
    putValue(SHORT_DESCRIPTION, "Search for an existing recipe");
    this.rm = rm;
  }
  
  public void actionPerformed(ActionEvent e)
  {
    Window w = SwingUtilities.windowForComponent((Component)e.getSource());
    
    // Stops here when promptModified returns false, leaving the current recipe loaded.
    if (!rm.promptModified()) return;
    
    List l = Utilities.searchAndValidate(new File("."));
    if (l.size() == 0) {
      JOptionPane.showMessageDialog(w, "No recipes were found.");
    } else {
      JSearchResults results = new JSearchResults(l);
      results.setRequireSelection(true);
      results.setBorder(BorderFactory.createTitledBorder("Choose a recipe:"));
      // The results require a selection, so on OK the first selected entry exists.
      if (JInputPane.showInputDialog(w, results, "Recipe Search", results.getWarningSupport(), "Recipes found", "Open") == JInputPane.OK) {
        open(results.getSelectedSteps()[0]);
      }
    }
  }
  
  private void open(Utilities.SearchWrapper sw)
  {
    Frame f = null;
    if (rm.getVisualization() != null) {
      f = rm.getVisualization().getParentFrame();
    }
    
    File file = sw.getFile();
    StepWrapper swrec = sw.getStepWrapper();
    
    rm.setRecipe(swrec, file);
    
    // The copy is offered only when the file's parent directory differs from the recipe directory.
    if (!file.getParentFile().equals(RecipeModule.getRecipeDirectory())) {
      int resp = JOptionPane.showConfirmDialog(f, "Do you wish to copy this recipe into the \"recipes\" directory?",
          "File Copy", JOptionPane.YES_NO_OPTION);
      if (resp == JOptionPane.YES_OPTION) {
        try {
          // The copy keeps the file name; if it fails, a message is shown and the already-loaded
          // recipe still refers to the original file.
          FileUtils.copyFile(file, new File(RecipeModule.getRecipeDirectory(), file.getName()), false, true);
        } catch (IOException e) {
          JOptionPane.showMessageDialog(f, "Unable to copy " + file.getName() + ": " + e.getMessage());
        }
      }
    }
  }
}
