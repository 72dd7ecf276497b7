/*
 * Registers a runlist view and three steps, Collect, Screen and Solve, whose run returns true and
 * whose editor is an empty panel. It also adds a Tools menu item that opens a modal dialog for
 * editing runlists. Steps are kept by name in insertion order, and the dialog builds two sample
 * runlists by looking up step names in that map. The view is created without an editor container.
 */
package rentarel.ssi.dtrek.runlist;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

import rentarel.ssi.core.Module;
import rentarel.ssi.core.ModuleContext;
import rentarel.ssi.core.Visual;
import rentarel.ssi.core.Visualization;

public class RunlistModule extends Module implements Visual {
    private static final String NAME = "runlist";
    private final JRunlist runlistView = new JRunlist("Runlist", null);
    /**
     * Keyed by step name, so adding a step under an existing name replaces the earlier step and
     * keeps its position.
     */
    private final Map steps = new LinkedHashMap();

    public RunlistModule() {
        super("runlist");
    }

    public void load(ModuleContext context) {
        super.load(context);

    }

    public void visualize(final Visualization visualization) {
        visualization.registerView(runlistView);
        addStep(new RunStep() {

            public JComponent createEditor() {
                return new JPanel();
            }

            public boolean run() {
                return true;
            }

            public String getName() {
                return "Collect";
            }

            public String toString() {
                return getName();
            }
        });

        addStep(new RunStep() {

            public JComponent createEditor() {
                return new JPanel();
            }

            public boolean run() {
                return true;
            }

            public String getName() {
                return "Screen";
            }

            public String toString() {
                return getName();
            }
        });

        addStep(new RunStep() {

            public JComponent createEditor() {
                return new JPanel();
            }

            public boolean run() {
                return true;
            }

            public String getName() {
                return "Solve";
            }

            public String toString() {
                return getName();
            }
        });
        AbstractAction simulatedAction = new AbstractAction("Edit runlists...") {

            public void actionPerformed(ActionEvent evt) {
                Runlist runlist[] = {
                        new Runlist("Test1", new RunStep[]{
                                (RunStep) steps.get("Collect")
                        }), new Runlist("Test2", new RunStep[]{
                        (RunStep) steps.get("Screen"),
                        (RunStep) steps.get("Find Spots"), (RunStep) steps.get("Index"), (RunStep) steps.get("Refine"),
                        (RunStep) steps.get("Collect"), (RunStep) steps.get("Refine"),
                        (RunStep) steps.get("Integrate"), (RunStep) steps.get("Solve")
                })
                };
                Frame parent = visualization.getParentFrame();
                // Modal, so setVisible(true) returns only after the dialog is closed.
                JDialog dlg = new JDialog(parent, true);
                // The steps are passed as a HashSet, so their order in the dialog need not match
                // the order in which they were added.
                dlg.getContentPane().add(new JEditRunlists(runlist, new HashSet(steps.values())));
                dlg.pack();
                dlg.setLocationRelativeTo(parent);
                dlg.setVisible(true);
            }
        };

        JMenuItem calcCellsItem = new JMenuItem(simulatedAction);
        visualization.add(calcCellsItem, "Tools");
    }

    /**
     * Registers the step under the name from its getName, which must be unique to avoid replacing
     * another step.
     */
    public void addStep(RunStep step) {
        steps.put(step.getName(), step);
    }
}
