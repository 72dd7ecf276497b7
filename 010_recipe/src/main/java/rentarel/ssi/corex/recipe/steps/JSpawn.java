/*
 * Swing customizer for a Spawn: a step class tree on the left and the chosen step's editor on the
 * right. setObject seeds the cache with the Spawn's current step and selects its class in the
 * tree. Each selection in the tree runs update, which reuses or builds a StepWrapper for that
 * class, stores it in the Spawn and shows its editor.
 */
package rentarel.ssi.corex.recipe.steps;

import java.awt.BorderLayout;
import java.beans.Customizer;
import java.beans.IntrospectionException;
import java.util.HashMap;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

import rentarel.ssi.corex.recipe.StepClassWrapper;
import rentarel.ssi.corex.recipe.StepWrapper;
import rentarel.ssi.corex.recipe.swing.JStepClassTree;

/**
 * Design customiser for editing the Spawn.
 */
public class JSpawn extends JPanel implements Customizer {
   private Spawn spawn;
    private final JStepClassTree jtree;
    private final JPanel stepEditor;
    /**
     * Maps StepClassWrapper to StepWrapper, so returning to a class chosen earlier keeps its
     * edited wrapper.
     */
    private final HashMap cachedSteps;

    public JSpawn() {
        jtree = new JStepClassTree();
        stepEditor = new JPanel(new BorderLayout());
        cachedSteps = new HashMap();

        jtree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                update();
            }
        });

        setLayout(new BorderLayout());
        add(new JScrollPane(jtree),BorderLayout.WEST);
        add(stepEditor);
    }

    public void setObject(Object object) {
        assert (object instanceof Spawn);
        spawn = (Spawn)object;
        StepWrapper stepWrapper = spawn.getStep();

        // Clearing first drops wrappers made for a previously edited Spawn.
        cachedSteps.clear();
        if (stepWrapper != null) {
            StepClassWrapper wrapper =
                StepClassWrapper.valueOf(stepWrapper.getStep().getClass());
            cachedSteps.put(wrapper, spawn.getStep());
            jtree.setSelectedStep(wrapper);
        }
    }

    private void update() {
        // Selections made before setObject has run are ignored, because there is no Spawn to
        // update.
        if (spawn == null) return;

        stepEditor.removeAll();

        StepClassWrapper selectedStep = jtree.getSelectedStep();
        if (selectedStep != null) {
            try {
                // A wrapper cached for this class is reused. Otherwise a new one is built with the
                // Spawn's recipe context and cached.
                StepWrapper wrapper = (StepWrapper) cachedSteps.get(selectedStep);
                if (wrapper == null) {
                    wrapper = new StepWrapper(selectedStep, spawn.getStepContext().getRecipeContext());
                    cachedSteps.put(selectedStep, wrapper);
                }
                // The Spawn is updated before the editor is built. If createEditor throws, the
                // Spawn keeps the new wrapper but the panel stays empty and the error is shown in
                // a dialog.
                spawn.setStep(wrapper);
                stepEditor.removeAll();
                stepEditor.add(wrapper.createEditor());
            } catch (InstantiationException e) {
                JConcurrent.reportError(this, e);
            } catch (IllegalAccessException e) {
                JConcurrent.reportError(this, e);
            } catch (IntrospectionException e) {
                JConcurrent.reportError(this, e);
            } catch (IllegalArgumentException e) {
                JConcurrent.reportError(this, e);
            }
        }

        // The panel's children have changed, so it must be laid out again and repainted.
        stepEditor.revalidate();
        stepEditor.repaint();
    }
}
