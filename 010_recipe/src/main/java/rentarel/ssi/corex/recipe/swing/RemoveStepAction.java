/*
 * Action that removes every selected step of a JStepTree from its parent recipe and then selects a
 * nearby step. valueChanged enables it only when each selected step has a parent recipe; with an
 * empty selection the loop does not run and the action stays enabled. actionPerformed removes each
 * step whose recipe is modifiable. It then selects, in the last parent seen, the step now at the
 * last removed index, clamped to the end, or selects that parent if its recipe is now empty.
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

public class RemoveStepAction extends AbstractAction implements TreeSelectionListener {
    private static final ImageIcon REMOVE_ICON = new ImageIcon(RemoveStepAction.class.getResource("/images/Delete16.gif"));

    private final JStepTree tree;

    public RemoveStepAction(JStepTree tree) {
        super("Remove step", REMOVE_ICON);
        this.putValue(SHORT_DESCRIPTION, "Remove the selected steps");

        this.tree = tree;
        tree.addTreeSelectionListener(this);
        valueChanged(null);
    }

    @Override public void valueChanged(TreeSelectionEvent evt) {
        StepWrapper[] selectedSteps = tree.getSelectedSteps();

        // Every selected step must have a parent recipe
        boolean canRemove = true;
        // The loop stops at the first step that has no parent recipe.
        for (int i=0; i < selectedSteps.length && canRemove; ++i) {
            canRemove = tree.getParentRecipe(selectedSteps[i]) != null;
        }

        setEnabled(canRemove);
    }

    public void actionPerformed(ActionEvent evt) {
        StepWrapper[] selectedSteps = tree.getSelectedSteps();

        int index = -1;
        StepWrapper sw = null;
        Recipe r = null;

        for (int i=0; i < selectedSteps.length; ++i) {
            sw = tree.getParentRecipe(selectedSteps[i]);

            if (sw != null) {
                r = sw.getStepAsRecipe();

                // The index is looked up again after the earlier removals, so removing earlier
                // steps does not skew the position of later ones.
                index = r.indexOf(selectedSteps[i]);
                if (r.isModifiable())
                    r.remove(index);
            }
        }

        if (selectedSteps.length > 0) {    // At least one step was selected
            // r, sw and index hold the values from the last selected step that had a parent
            // recipe.
            int size = r.getSize();
            if (size > 0) {     // Still items in this recipe
                // For example, removing index 4 of 5 steps leaves size 4, so index becomes 3 and
                // the new last step is selected.
                index = Math.min(index, size - 1);
                tree.setSelectedStep(r.getStepWrapper(index));
            }
            else {  // Select the parent, it may be in another recipe
                tree.setSelectedStep(sw);
            }
        }
    }
}
