/*
 * Moves the single selected step one place down in the recipe tree: past its next sibling, into a
 * following sub-recipe, or out of its parent recipe when it is already last. valueChanged enables
 * the action only when such a move exists. actionPerformed relies on that and reads the first
 * selected step and its parent without checking them again.
 */
package rentarel.ssi.corex.recipe.swing;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

import rentarel.ssi.corex.recipe.Recipe;
import rentarel.ssi.corex.recipe.StepWrapper;
import rentarel.ssi.corex.recipe.swing.steptree.JStepTree;

public class MoveStepDownAction extends AbstractAction implements
        TreeSelectionListener {

  private static final ImageIcon DOWN_ICON
          = new ImageIcon(MoveStepDownAction.class.getResource("/images/Down16.gif"));
  private final JStepTree tree;

  public MoveStepDownAction(JStepTree tree) {
    super("Move step down", DOWN_ICON);
    putValue(SHORT_DESCRIPTION, "Move the selected step down");
    this.tree = tree;
    tree.addTreeSelectionListener(this);
    // Called with null once to set the initial enabled state from the current selection.
    valueChanged(null);
  }

  public void valueChanged(TreeSelectionEvent e) {
    StepWrapper[] steps = tree.getSelectedSteps();
    boolean b = false;
    if (steps.length == 1) {
      StepWrapper w = steps[0];
      StepWrapper parent = tree.getParentRecipe(w);
      if (parent != null) {
        final Recipe recipe = parent.getStepAsRecipe();
        // A step that is not last can always move; a last step can move only if its parent recipe
        // itself sits inside another recipe.
        if (recipe.indexOf(w) < recipe.getSize() - 1) {
          b = true;
        } else {
          b = tree.getParentRecipe(parent) != null;
        }
      }
    }
    setEnabled(b);
  }

  public void actionPerformed(ActionEvent e) {
    final StepWrapper w = tree.getSelectedSteps()[0];
    final StepWrapper parent = tree.getParentRecipe(w);
    final Recipe recipe = parent.getStepAsRecipe();
    // Nothing happens if the parent recipe cannot be edited.
    if (!recipe.isModifiable()) {
      return;
    }
    final int index = recipe.indexOf(w);
    int endIndex = recipe.getSize() - 1;
    recipe.remove(index);
    // After removal, index names the former next sibling. With [A, B, C] and A selected: index 0,
    // endIndex 2, removal leaves [B, C], and since B is not a modifiable recipe A goes to index 1,
    // giving [B, A, C]. Were B a modifiable recipe, A would become its first step instead.
    if (index < endIndex) {
      final StepWrapper subStep = recipe.getStepWrapper(index);
      if (subStep.isModifiableRecipe()) {
        // we were moved into a subrecipe
        subStep.getStepAsRecipe().add(0, w);
      } else {
        recipe.add(index + 1, w);
      }
    } else {
      // A last step leaves its recipe. The loop climbs past unmodifiable ancestors to the nearest
      // modifiable one and inserts the step right after the branch that held it, so parent P in
      // [P, Q] gives [P, w, Q]. With no such ancestor the step goes back to its old index.
      StepWrapper insertAfter = parent;
      StepWrapper grandParent = tree.getParentRecipe(insertAfter);
      while (grandParent != null && !grandParent.isModifiableRecipe()) {
        insertAfter = grandParent;
        grandParent = tree.getParentRecipe(grandParent);
      }
      if (grandParent != null) {
        final Recipe grandParentRecipe = grandParent.getStepAsRecipe();
        int insertIndex = grandParentRecipe.indexOf(insertAfter);
        insertIndex++;
        grandParentRecipe.add(insertIndex, w);
      } else {
        recipe.add(index, w);
      }
    }
    // Selecting the moved step keeps it the target of the next move.
    tree.setSelectedStep(w);
  }
}
