/*
 * Offers two static ways to add steps to a recipe tree: load reads a recipe file the user picks
 * and returns it as a step, and choose opens a non-modal dialog that lists step classes. The
 * dialog turns each selected class into a new step and hands it to insert, which places it in the
 * step tree relative to the tree's current selection. The static chooser field holds the open
 * dialog, so choose opens at most one, and the dialog resets the field to null when it closes.
 * choose opens a dialog only when the parent's window is a Frame.
 */
package rentarel.ssi.corex.recipe.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.IntrospectionException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

import rentarel.ssi.core.Visualization;
import rentarel.ssi.corex.recipe.Recipe;
import rentarel.ssi.corex.recipe.RecipeContext;
import rentarel.ssi.corex.recipe.RecipeModule;
import rentarel.ssi.corex.recipe.StepClassWrapper;
import rentarel.ssi.corex.recipe.StepWrapper;
import rentarel.ssi.corex.recipe.Utilities;
import rentarel.ssi.corex.recipe.swing.steptree.JStepTree;

/**
 * Allows selection and insertion of steps in a tree
 */
public class StepChooser {
  /**
   * The one open chooser dialog, or null. While it is set, choose() does nothing. OK, Close and
   * the window's close control reset it, so only one dialog exists at a time.
   */
  private static JChooser chooser = null;
  
  /**
   * Returns null when the user cancels or when the file cannot be read or decoded, and shows the
   * error in a dialog on the parent. Overrides in the decoded step are resolved against the given
   * context before the step is returned.
   */
  public static StepWrapper load (Component parent, RecipeContext context, Visualization visual) {
    JFileChooser fc = new JFileChooser();
    fc.setFileFilter(Utilities.getFileFilter());
    
    Window window = SwingUtilities.getWindowAncestor(parent);
    // The file dialog starts in the directory that RecipeModule reports for recipes.
    fc.setCurrentDirectory(RecipeModule.getRecipeDirectory());
    if (fc.showOpenDialog(window) != JFileChooser.APPROVE_OPTION) {
      return null;
    }
    
    File file = fc.getSelectedFile();
    try {
      return Utilities.resolveOverrides (Utilities.decode (new FileInputStream(file), visual), context);
    }
    catch (IOException ioe) {
      JOptionPane.showMessageDialog(parent, "Could not open recipe " + file.toString() + ": " + ioe.getMessage(), "Open Recipe Error", JOptionPane.ERROR_MESSAGE);
      return null;
    }
    catch (IntrospectionException ie) {
      JOptionPane.showMessageDialog(parent, "Could not add recipe " + file.toString() + ": " + ie.getMessage(), "Open Recipe Error", JOptionPane.ERROR_MESSAGE);
      return null;
    }
  }
  
  /**
   * Returns at once while a dialog is already open. A parent that is itself a Window is used
   * directly; otherwise its enclosing window is looked up.
   */
  public static void choose (Component parent, RecipeContext context, JStepTree stepTree) {
    if (chooser != null) {
      return;
    }

    Window window;
    if (parent instanceof Window) {
      window = (Window)parent;
    }
    else {
      window = SwingUtilities.getWindowAncestor(parent);
    }
    
    // JChooser needs a Frame as its owner, so when no Frame is found (for example, the parent sits
    // in a dialog or has no window) nothing opens and chooser stays null.
    if (window instanceof Frame) {
      chooser = new JChooser ((Frame)window, context, stepTree);
      chooser.setVisible(true);
    }
    else {
      chooser = null;
    }
  }
  
  /**
   * A null step is ignored, and only the first selected step counts. If nothing is selected, the
   * step is appended to the tree's root recipe, and only when that recipe is modifiable. Whether
   * or not the step was added, the tree is then asked to select it.
   */
  protected static void insert (StepWrapper step, JStepTree tree) {
    if (step == null) {
      return;
    }
    
    StepWrapper[] selections = tree.getSelectedSteps();
    if (selections.length > 0) {
      StepWrapper selection = selections[0];
      if (selection.isModifiableRecipe()) {
        Recipe recipe = selection.getStepAsRecipe();
        recipe.add(step);
      }
      else {
        // walk up looking for the first insertable parent
        StepWrapper insertAfter = selection;
        // On exit, insertAfter is the direct child of the modifiable ancestor. Example: step S in
        // unmodifiable R, inside modifiable M. The step goes into M at indexOf(R) + 1.
        while (selection != null && !selection.isModifiableRecipe()) {
          insertAfter = selection;
          selection = tree.getParentRecipe(selection);
        }
        
        if (selection != null) {
          Recipe recipe = selection.getStepAsRecipe();
          // Adding at indexOf + 1 puts the new step directly after the branch that holds the
          // selection rather than at the end of the recipe.
          recipe.add (recipe.indexOf(insertAfter) + 1, step);
        }
      }
    }
    else {
      Recipe recipe = tree.getRecipe().getStepAsRecipe();
      if (recipe.isModifiable()) {
        recipe.add(step);
      }
    }
    tree.setSelectedStep(step);
  }
  
  /**
   * Class that handles the creation and management of the step chooser
   */
  private static class JChooser extends JDialog {
    /**
     * The tree of step classes the user chooses from.
     */
    private final JStepClassTree tree;
    private final JButton apply;
    /**
     * The recipe tree that new steps are inserted into.
     */
    private final JStepTree stepTree;
    /**
     * The context given to each new StepWrapper.
     */
    private final RecipeContext recipeContext;
    
    /**
     * The dialog is non-modal (false), so the owner window stays usable while it is open. Add and
     * double-click insert steps and keep the dialog open. Close and the window's close control
     * both go through close().
     */
    private JChooser (final Frame parent, RecipeContext recipeContext, JStepTree stepTree) {
      super (parent, "Steps", false);
      this.recipeContext = recipeContext;
      this.stepTree = stepTree;

      tree = new JStepClassTree();
      
      JButton ok = new JButton("OK");
      ok.addActionListener(new ActionListener() { public void actionPerformed (ActionEvent ae) {ok();}});
      ok.setEnabled(false);
      
      JButton close = new JButton("Close");
      close.addActionListener(new ActionListener() { public void actionPerformed (ActionEvent ae) {close();}});
      // Routing the title-bar close through close() resets the static chooser field; without this,
      // later calls to choose would return at once.
      addWindowListener(new WindowAdapter() { public void windowClosing (WindowEvent we) {close();}});
      
      apply = new JButton("Add");
      apply.addActionListener(new ActionListener() { public void actionPerformed (ActionEvent ae) {apply();}});

      tree.addTreeSelectionListener(new TreeSelectionListener() {
        public void valueChanged (TreeSelectionEvent tse) {
          ok.setEnabled(tree.getSelectedStep() != null);
        }
      });
      
      tree.addMouseListener (new MouseAdapter() {
        public void mouseClicked (MouseEvent me) {
          // A left double-click with at least one class selected does the same as the Add button.
          if (me.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(me)) {
            if (tree.getSelectedStep() != null) {
              apply();
            }
          }
        }
      });
      
      JPanel buttons = new JPanel();
      buttons.add(apply);
      buttons.add(close);
      
      JPanel panel = new JPanel (new BorderLayout());
      panel.setBorder (BorderFactory.createEmptyBorder(5,5,5,5));
      panel.setLayout (new BorderLayout());
      panel.add (new JScrollPane(tree));
      panel.add (buttons, BorderLayout.SOUTH);
      getContentPane().setLayout (new BorderLayout());
      getContentPane().add(panel);
      pack();
      setLocationRelativeTo (parent);
    }
    
    /**
     * Inserts the selection, then clears the selection and disposes the dialog in the same way
     * close() does.
     */
    private void ok() {
      apply();
      tree.setSelectionInterval(-1, -1);
      setVisible(false);
      dispose();
      chooser = null;
    }

    /**
     * Clears the class selection, disposes the dialog and sets the shared chooser to null so the
     * next call to choose can open a new dialog.
     */
    private void close() {
      tree.setSelectionInterval(-1, -1);
      setVisible(false);
      dispose();
      chooser = null;
    }

    /**
     * All wrappers are built before any is inserted, so if one class fails to instantiate, none of
     * the selection is added and an error dialog appears. insert selects each step it adds, so
     * each later step is placed relative to the one before it. Example: with step X in modifiable
     * recipe R selected, A goes after X and becomes selected, then B goes after A. If A is itself
     * a modifiable recipe, B goes inside A.
     */
    private void apply() {
      StepClassWrapper[] choices = tree.getSelectedSteps();
      // The root component serves as the parent of the error dialogs.
      Component frame = SwingUtilities.getRoot(this);
      if (choices == null || choices.length == 0) {
        return;
      }
      
      try {
        StepWrapper[] steps = new StepWrapper[choices.length];
        for (int i=0; i<steps.length; i++) {
          steps[i] = new StepWrapper(choices[i], recipeContext);
        }
        
        for (int i=0; i<steps.length; i++) {
          insert (steps[i], stepTree);
        }
        // The selection is cleared only after a successful add; after an error it stays in place.
        tree.setSelectionInterval(-1, -1);
      }
      catch (InstantiationException ie) {
        JOptionPane.showMessageDialog(frame, "Unable to instantiate step: " + ie.getMessage(), "Step", JOptionPane.ERROR_MESSAGE);
      }
      catch (IllegalAccessException iae) {
        JOptionPane.showMessageDialog(frame, "Unable to instantiate step: " + iae.getMessage(), "Step", JOptionPane.ERROR_MESSAGE);
      }
      catch (IntrospectionException ie) {
        JOptionPane.showMessageDialog(frame, "Unable to instantiate step: " + ie.getMessage(), "Step", JOptionPane.ERROR_MESSAGE);
      }
    }
  }
}
