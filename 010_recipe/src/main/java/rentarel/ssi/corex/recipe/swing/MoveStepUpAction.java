/*
 * Swing action that moves the single selected step in a JStepTree one place up, or out of the
 * front of its recipe into an enclosing modifiable recipe. The constructor registers the action as
 * a tree selection listener and calls valueChanged once, so the enabled state matches the
 * selection from the start; after that it is recomputed on every selection change. actionPerformed
 * edits the Recipe objects directly and then reselects the moved step.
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

public class MoveStepUpAction extends AbstractAction implements TreeSelectionListener {
    private static final ImageIcon UP_ICON = new ImageIcon(MoveStepUpAction.class.getResource("/images/Up16.gif"));

    private final JStepTree tree;

    public MoveStepUpAction(JStepTree tree) {
        super("Move step up", UP_ICON);
        this.putValue(SHORT_DESCRIPTION, "Move the selected step up");

        this.tree = tree;
        tree.addTreeSelectionListener(this);
        // Passing null works because valueChanged never reads the event.
        valueChanged(null);
    }

    @Override public void valueChanged(TreeSelectionEvent evt) {
        StepWrapper[] selectedSteps = tree.getSelectedSteps();
        boolean enable = false;

        if (selectedSteps.length == 1) {
            StepWrapper parent = tree.getParentRecipe(selectedSteps[0]);

            if (parent != null) {
                // A step that is not first in its parent can always move up; a first step can move
                // only if its parent recipe itself sits inside another recipe.
                if (parent.getStepAsRecipe().indexOf(selectedSteps[0]) > 0) {
                    enable = true;
                }
                else {
                    // Is its parent in a recipe
                    enable = tree.getParentRecipe(parent) != null;
                }
            }
        }
        this.setEnabled(enable);
    }

    public void actionPerformed(ActionEvent evt) {
        StepWrapper selectedStep = tree.getSelectedSteps()[0];

        StepWrapper parent = tree.getParentRecipe(selectedStep);
        
        Recipe r = parent.getStepAsRecipe();
        if (!r.isModifiable())  return;
        int index = r.indexOf(selectedStep);
        // Removing first shifts the later steps down, so index - 1 still names the step that was
        // directly above.
        r.remove(index);

        if (index > 0) {    // Simply move up one
            StepWrapper n = r.getStepWrapper(index - 1);

            // If the step above is a modifiable recipe, the moved step is appended to the end of
            // that recipe rather than placed before it. For example, [A, R, S] with R a modifiable
            // recipe becomes [A, R] with S as the last step inside R.
            if (n.isModifiableRecipe())
                n.getStepAsRecipe().add(selectedStep);
            else
                r.add(index-1, selectedStep);
        }
        else {  // Move it up in the next recipe; index == 0
            StepWrapper prev = parent;
            parent = tree.getParentRecipe(parent);
            // Climbs past unmodifiable recipes; prev is always the child of parent that holds the
            // step, so inserting at prev's index puts the step just before that whole branch.
            while (parent != null && !parent.isModifiableRecipe()) {
                prev = parent;
                parent = tree.getParentRecipe(parent);
            }

            if (parent != null) {
                r = parent.getStepAsRecipe();
                index = r.indexOf(prev);

                r.add(index, selectedStep);
            }
            else {
                // No modifiable enclosing recipe; put the step back where it was.
                r.add(0, selectedStep);
            }
        }

        // Reselecting makes the tree follow the step to its new position.
        tree.setSelectedStep(selectedStep);
    }
}
