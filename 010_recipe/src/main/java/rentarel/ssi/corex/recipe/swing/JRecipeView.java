/*
 * Provides the main recipe panel, joining the shared RecipeManager to a JRecipe editor, the file
 * actions and the run, step and stop actions, with the open file's location shown above the
 * editor. Each change the manager reports goes to updateGui, which refreshes the labels and title
 * and records the file in user preferences. updateGui replaces the editor document and the action
 * targets only when the manager holds a different recipe object. The constructor reopens the file
 * stored in preferences, so the last recipe that had a file comes back in the next session.
 */
package rentarel.ssi.corex.recipe.swing;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.prefs.Preferences;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

import rentarel.ssi.core.swing.JView;
import rentarel.ssi.core.swing.toolbar.CompositeToolBarOrganizer;
import rentarel.ssi.core.util.ListenerList;
import rentarel.ssi.corex.recipe.RecipeManager;
import rentarel.ssi.corex.recipe.StepWrapper;
import rentarel.ssi.corex.recipe.Utilities;

public class JRecipeView extends JView {

  /**
   * Per-package user preferences node; the code here uses it for one key, the path of the last
   * recipe that had a file.
   */
  private static final Preferences PREFS = Preferences.userNodeForPackage(JRecipeView.class);
  private static final String CUR_RECIPE_KEY = "currentrecipe";
  private static final String BASE_TITLE = "Recipe";
  private static final Logger LOGGER = Logger.getLogger(JRecipeView.class);
  private final RecipeManager rm = RecipeManager.defaultInstance();
  private final Action newAction, openAction;
  private final SaveRecipeAction saveAction;
  private final Action saveAsAction;
  private final RunAction runAction;
  private final StepAction stepAction;
  private final StopAction stopAction;
  private final JRecipe jrecipe;
  private final JLabel fileNameLabel1, fileNameLabel2;
  private final ListenerList listeners = new ListenerList();

  public JRecipeView() {
    super(BASE_TITLE);
    jrecipe = new JRecipe(rm.getVisualization());
    newAction = new NewRecipeAction(rm);
    openAction = new OpenRecipeAction(rm);
    saveAction = SaveRecipeAction.createSaveAction(rm);
    saveAsAction = SaveRecipeAction.createSaveAsAction(rm);
    runAction = new RunAction(true);
    stepAction = new StepAction(jrecipe.getTree());
    final JPopupMenu menu = new JPopupMenu();
    menu.add(new JMenuItem(stepAction));
    menu.add(new JMenuItem(runAction));
    stopAction = new StopAction();
    // The combined toolbar shows the file actions first, then the editor's own toolbar.
    final CompositeToolBarOrganizer fileToolBar = CompositeToolBarOrganizer.create(new Action[]{
            newAction, openAction, saveAction, saveAsAction});
    final CompositeToolBarOrganizer recipeToolBar = jrecipe.getToolBar();
    final CompositeToolBarOrganizer toolBar = CompositeToolBarOrganizer.create();
    toolBar.add(fileToolBar);
    toolBar.add(recipeToolBar);
    setIcon(Utilities.CUTLERY_ICON);

    setToolBar(toolBar);
    // Two labels let the directory part stay plain while the file name alone is bold, e.g.
    // "/recipes/" followed by a bold "soup.xml".
    fileNameLabel1 = new JLabel("No recipe is open");
    fileNameLabel2 = new JLabel();
    final Font font = fileNameLabel2.getFont();
    fileNameLabel2.setFont(font.deriveFont(Font.BOLD));
    final JPanel infoPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 5));
    infoPanel.add(fileNameLabel1);
    infoPanel.add(fileNameLabel2);
    add(infoPanel, BorderLayout.NORTH);
    add(jrecipe);
    // Registered before the remembered recipe is loaded, so any change event that setRecipe raises
    // already reaches updateGui.
    rm.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        updateGui();
      }
    });
    // An empty string means no path has been stored yet. Load failures are only logged, and the
    // view keeps whatever recipe the manager already had.
    final String filename = PREFS.get(CUR_RECIPE_KEY, "");
    if (filename.length() > 0) {
      final File file = new File(filename);
      try {
        rm.setRecipe(file);
      } catch (FileNotFoundException ex) {
        LOGGER.warn("Unable to open recipe " + file + ": " + ex.getMessage());
        LOGGER.debug("Unable to open recipe " + file, ex);
      } catch (IOException ex) {
        LOGGER.warn("Unable to open recipe " + file + ": " + ex.getMessage());
        LOGGER.debug("Unable to open recipe " + file, ex);
      }
    }
  }

  private void updateGui() {
    final File file = rm.getFile();
    if (file == null) {
      fileNameLabel1.setText("Unsaved recipe");
      fileNameLabel2.setText("");
      setTitle(BASE_TITLE);
    } else {
      // getParent is null for a bare name such as "soup.xml", so the path label is blanked rather
      // than showing a lone separator.
      final String path = file.getParent();
      if (path != null && path.length() > 0) {
        fileNameLabel1.setText(path + File.separator);
      } else {
        fileNameLabel1.setText("");
      }
      fileNameLabel2.setText(file.getName());
      // Storing the path on each update is what lets the constructor reopen this file later; an
      // unsaved recipe leaves the previous entry in place.
      PREFS.put(CUR_RECIPE_KEY, file.toString());
      setTitle(file.getName() + " - " + BASE_TITLE);
    }
    // Compared by identity, so ordinary edits to the same recipe do not rebuild the editor; only a
    // replaced recipe swaps the document and rebinds the actions.
    if (rm.getRecipe() != jrecipe.getDocument()) {
      jrecipe.setDocument(rm.getRecipe());
      updateToolBar();
      JRecipeView.this.revalidate();
      JRecipeView.this.repaint();
    }
  }

  /**
   * The file actions hold the manager itself, but these three are bound to one recipe object and
   * must be rebound whenever the manager's recipe is replaced.
   */
  private void updateToolBar() {
    final StepWrapper recipe = rm.getRecipe();
    runAction.setRecipe(recipe);
    stepAction.setRecipe(recipe);
    stopAction.setRecipe(recipe);
  }
}
