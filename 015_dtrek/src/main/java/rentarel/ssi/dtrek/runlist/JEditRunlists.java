/*
 * A panel for editing runlists. A JRunlist with no play buttons and no editor container picks the
 * runlist. Beside it, a list of available steps can be appended to that runlist with the "<"
 * button, and the editor of a single selected step is shown in a side panel. A further list shows
 * placeholder variable names. The button is enabled only while at least one step is selected.
 */
package rentarel.ssi.dtrek.runlist;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import rentarel.ssi.core.swing.TableLayout;

class JEditRunlists extends JPanel {
    private final JRunlist runlist;
    private final JList stepList;
    private final JButton add = new JButton("<");
    private final JPanel editPanel = new JPanel();

    /**
     * Steps arrive as a Set, so the order of the list follows the set's iteration order.
     */
    JEditRunlists(Runlist[] runlists, Set steps) {
        runlist = new JRunlist("", null, false);
        runlist.addRunlistChangeListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                JEditRunlists.this.runlistChanged();
            }
        });

        // JRunlist selects the first runlist added, so the panel opens with a runlist chosen.
        for (int i = 0; i < runlists.length; ++i) {
            runlist.addRunlist(runlists[i]);
        }

        stepList = new JList(steps.toArray());
        stepList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent evt) {
                JEditRunlists.this.stepChanged();
            }
        });

        add.setEnabled(false);
        add.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                JEditRunlists.this.addSelectedSteps();
            }
        });

        JList toggle = new JList(new String[]{
                "${SCAN_TEMPLATE}",
                "${START_COLLECT_IMAGE_NUMBER}",
                "${START_SCREEN_IMAGE_NUMBER}",
                "${END_COLLECT_IMAGE_NUMBER}",
                "${END_SCREEN_IMAGE_NUMBER}",
                "${IMAGE_DIRECTORY}"
        });

        double gapWidth = 0.5D;
        double size[][] = {
                {5d, gapWidth, 5d, -2d, 5d, gapWidth, 5d, -2d, 5d},
                {5d, -1d, 5d, -2d, 5d}
        };
        setLayout(new TableLayout(size));
        add(runlist, "1 1");
        add(add, "3 1 f c");
        add(new JScrollPane(stepList), "5 1");
        add(new JScrollPane(editPanel), "7 1");
        add(new JScrollPane(toggle), "5 3");
    }

    /**
     * Reached only through the "<" button, which is enabled only for a non-empty selection. The
     * runlist copies its steps on each read, so the view must be told to list them again.
     */
    private void addSelectedSteps() {
        Object selected[] = stepList.getSelectedValues();
        runlist.getSelectedRunlist().addSteps(selected);
        // Lists the edited runlist's steps again, the added ones at its end.
        runlist.runlistChanged();
    }

    /**
     * Enables "<" for any non-empty selection but shows an editor only when exactly one step is
     * selected. The panel is emptied first, so it holds no editor for an empty or multiple
     * selection.
     */
    private void stepChanged() {
        add.setEnabled(stepList.getSelectedValues().length > 0);
        editPanel.removeAll();

        Object selected[] = stepList.getSelectedValues();
        if (selected.length == 1) {
            // The cast holds because RunlistModule fills the step set with RunStep objects.
            RunStep step = (RunStep) selected[0];
            editPanel.add(step.createEditor());
            editPanel.revalidate();
            repaint();
        }
    }

    private void runlistChanged() {
    }
}
