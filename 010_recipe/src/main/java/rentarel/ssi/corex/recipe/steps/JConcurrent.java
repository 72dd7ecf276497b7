/*
 * Swing customizer that lets the user choose and edit two steps of a Concurrent. Each slot has a
 * step class tree and an editor panel. setObject loads the Concurrent's current steps into the
 * trees. A selection in a tree calls update for that slot, which finds or builds a StepWrapper,
 * writes it into the Concurrent at that index and shows its editor. A map per slot keeps the
 * wrappers already made, so switching to another class and back keeps earlier edits.
 */
package rentarel.ssi.corex.recipe.steps;

import java.awt.BorderLayout;
import java.awt.Component;
import java.beans.Customizer;
import java.beans.IntrospectionException;
import java.util.HashMap;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.corex.recipe.StepClassWrapper;
import rentarel.ssi.corex.recipe.StepWrapper;
import rentarel.ssi.corex.recipe.swing.JStepClassTree;

/**
 * Design customiser for editing the Concurrent.
 */
public class JConcurrent extends JPanel implements Customizer {
    /**
     * Number of slots. The layout below places only indexes 0 and 1, so changing this also needs
     * matching layout cells.
     */
    private static final int NUM_STEPS = 2;

    private Concurrent concurrent;
    private final JStepClassTree[] jtree;
    private final JPanel[] stepEditor;
    /**
     * One map per slot, from StepClassWrapper to the StepWrapper made for that class. Choosing the
     * same class again reuses the same wrapper and its settings.
     */
    private final HashMap[] cachedSteps;

    public JConcurrent() {
        jtree = new JStepClassTree[NUM_STEPS];
        stepEditor = new JPanel[NUM_STEPS];
        cachedSteps = new HashMap[NUM_STEPS];

        for (int i = 0; i < NUM_STEPS; i++) {
            jtree[i] = new JStepClassTree();
            stepEditor[i] = new JPanel(new BorderLayout());
            cachedSteps[i] = new HashMap();

            final int idx = i;
            jtree[i].addTreeSelectionListener(new TreeSelectionListener() {
                public void valueChanged(TreeSelectionEvent e) {
                    update(idx);
                }
            });
        }

        // Columns are margin, tree at its preferred width, gap, editor filling the rest, and
        // margin. The rows split the height evenly between the two slots.
        double[][] split = {
            {5, TableLayout.PREFERRED, 5, TableLayout.FILL, 5},
            {5, 0.5, 5, 0.5, 5}
        };
        setLayout(new TableLayout(split));

        JScrollPane treePane = new JScrollPane(jtree[0]);
        add(treePane, "1 1 f f");
        treePane = new JScrollPane(jtree[1]);
        add(treePane, "1 3 f f");

        add(stepEditor[0], "3 1 f f");
        add(stepEditor[1], "3 3 f f");
    }

    public void setObject(Object object) {
        // The assert is checked only when assertions are enabled. Otherwise an object of the wrong
        // type fails at the cast.
        assert (object instanceof Concurrent);
        concurrent = (Concurrent) object;

        // Expects getSize() to be at most NUM_STEPS, because the per-slot arrays hold only that
        // many entries.
        for (int i = 0; i < concurrent.getSize(); i++) {
            StepWrapper stepWrapper = concurrent.getStepWrapper(i);

            // Clearing first drops wrappers cached for a previously edited Concurrent before the
            // current step is seeded.
            cachedSteps[i].clear();
            if (stepWrapper != null) {
                StepClassWrapper wrapper =
                    StepClassWrapper.valueOf(stepWrapper.getStep().getClass());
                cachedSteps[i].put(wrapper, stepWrapper);
                jtree[i].setSelectedStep(wrapper);
            }
        }
    }

    private void update(int i) {
        // Selections made before setObject has run are ignored, because there is no Concurrent to
        // write into yet.
        if (concurrent == null) return;

        stepEditor[i].removeAll();

        StepClassWrapper selectedStep = jtree[i].getSelectedStep();
        if (selectedStep != null) {
            // Any failure while building the wrapper or its editor is shown in a dialog, and this
            // slot's editor panel stays empty.
            try {
                // A cached wrapper is reused. Otherwise a new one is built from the chosen class
                // with the Concurrent's recipe context and cached.
                StepWrapper wrapper = (StepWrapper)cachedSteps[i].get(selectedStep);
                if (wrapper == null) {
                    wrapper = new StepWrapper(selectedStep, concurrent.getStepContext().getRecipeContext());
                    cachedSteps[i].put(selectedStep, wrapper);
                }
                // The chosen wrapper is written into slot i before its editor is built.
                concurrent.setStepWrappers(wrapper, i);
                stepEditor[i].add(wrapper.createEditor());
            } catch (InstantiationException e) {
                reportError(this, e);
            } catch (IllegalAccessException e) {
                reportError(this, e);
            } catch (IntrospectionException e) {
                reportError(this, e);
            } catch (IllegalArgumentException e) {
                reportError(this, e);
            }
        }

        // removeAll and add change the component tree, so the panel must be laid out again and
        // repainted to show the change.
        stepEditor[i].revalidate();
        stepEditor[i].repaint();
    }

    /** Prints the error and shows it in a dialog over parent; JSpawn reports through it too. */
    static void reportError(Component parent, Exception e) {
        e.printStackTrace();
        JOptionPane.showMessageDialog(parent, e.toString(), "Step", JOptionPane.ERROR_MESSAGE);
    }
}
