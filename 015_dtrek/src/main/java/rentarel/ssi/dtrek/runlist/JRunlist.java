/*
 * A Swing view that lists runlists in a combo box, shows the steps of the chosen one, and runs
 * them in order on a background thread, starting at the selected step. The combo's action listener
 * refills the step list, and the list's selection drives an optional editor container. The run
 * button or a double-click starts a run; the stop button sets a flag shared with the worker. The
 * worker sends selection and button updates back to the event thread through invokeLater.
 */
package rentarel.ssi.dtrek.runlist;

import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import rentarel.ssi.core.swing.JView;
import rentarel.ssi.core.swing.TableLayout;

public class JRunlist extends JView {
    private static final ImageIcon PLAY_RUN_ICON = new ImageIcon(JRunlist.class.getResource("/images/PlayNormal.gif"));
    private static final ImageIcon PLAY_STOP_ICON = new ImageIcon(JRunlist.class.getResource("/images/StopNormal.gif"));
    private final JButton runButton = new JButton(PLAY_RUN_ICON);
    private final JButton stopButton = new JButton(PLAY_STOP_ICON);
    private final JPanel playButtons = new JPanel(new GridLayout(1, 0));
    private final JComboBox combo;
    private final DefaultComboBoxModel comboModel = new DefaultComboBoxModel();
    private final JList stepList;
    private final DefaultListModel listModel = new DefaultListModel();
    private int runningIdx = -1;
    private final Container view;
    /**
     * Volatile because the stop button writes it on the event thread while the worker thread reads
     * it before each step.
     */
    private volatile boolean stop = false;

    public JRunlist(String title, Container view) {
        this(title, view, true);
    }

    /**
     * With showPlay false, the run and stop buttons are left out and the step list also spans
     * their row.
     */
    public JRunlist(String title, Container view, boolean showPlay) {
        super(title);
        this.view = view;
        combo = new JComboBox(comboModel);
        combo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                runlistChanged();
            }
        });
        JPanel combop = new JPanel(new GridLayout(1, 1));
        combop.add(combo);
        stepList = new JList(listModel);
        stepList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent evt) {
                stepChanged();
            }
        });
        // A double left-click runs from the clicked step, which the click has already selected,
        // just like the run button.
        stepList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                if (SwingUtilities.isLeftMouseButton(evt)) {
                    if (evt.getClickCount() == 2) {
                        run();
                        return;
                    }
                }
            }
        });
        runButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                run();
            }
        });
        stopButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                stop();
            }
        });
        runButton.setEnabled(true);
        stopButton.setEnabled(false);
        playButtons.add(runButton);
        playButtons.add(stopButton);
        JPanel labp = new JPanel();
        labp.add(playButtons);
        double border = 5D;
        double gapSize = 5D;
        double size[][] = {
                {border, -2d, gapSize, -1d, border},
                {border, -2d, gapSize, -1d, gapSize, -2d, border}
        };
        setLayout(new TableLayout(size));
        add(new JLabel("Runlist:"), "1 1 l c");
        add(combo, "3 1 f c");

        if (showPlay) {
            add(new JScrollPane(stepList), "1 3 3 3");
            add(labp, "1 5 3 5");
        } else {
            add(new JScrollPane(stepList), "1 3 3 5");
        }
    }

    /**
     * Only the first runlist added is selected automatically; later additions leave the current
     * selection alone.
     */
    public void addRunlist(Runlist runlist) {
        comboModel.addElement(runlist);
        if (comboModel.getSize() == 1) {
            combo.setSelectedIndex(0);
        }
    }

    Runlist getSelectedRunlist() {
        return (Runlist) combo.getSelectedItem();
    }

    void addRunlistChangeListener(ActionListener listener) {
        combo.addActionListener(listener);
    }

    void removeRunlistChangeListener(ActionListener listener) {
        combo.removeActionListener(listener);
    }

    /**
     * Rebuilds the list from a copy of the selected runlist's steps and selects the first step.
     * Through the selection listener, this also updates the editor. With no runlist or no steps,
     * the list is left empty.
     */
    void runlistChanged() {
        final Runlist r = getSelectedRunlist();
        listModel.clear();
        if (r != null) {
            final RunStep[] steps = r.getSteps();
            for (int step = 0; step < steps.length; ++step) {
                listModel.addElement(steps[step]);
            }
            if (steps.length > 0) {
                stepList.setSelectedIndex(0);
            }
        }
    }

    private void stepChanged() {
        // The editor container is optional
        if (view == null) {
            return;
        }
        // Emptied first, so with no single selected step the container is left blank.
        view.removeAll();
        if (selectedStep() != null) {
            view.add(selectedStep().createEditor());
            // Invalidate followed by validate lays the container out again with the new editor.
            view.invalidate();
            view.validate();
        }
    }

    /**
     * Returns null unless exactly one step is selected; for example, selecting two steps gives
     * null.
     */
    private RunStep selectedStep() {
        Object[] values = stepList.getSelectedValues();
        if (values.length != 1) {
            return null;
        }
        return (RunStep) values[0];
    }

    /**
     * Ignored when there are no steps or the run button is disabled. The button stays disabled for
     * the whole of a run, so a double-click cannot start a second worker.
     */
    private void run() {
        assert javax.swing.SwingUtilities.isEventDispatchThread();
        if (stepList.getModel().getSize() == 0 || !runButton.isEnabled()) {
            return;
        }
        // Disabled here on the event thread before the worker starts, so a second click cannot get
        // in before the worker's own button update.
        runButton.setEnabled(false);
        new RunThread().start();
    }

    /**
     * Matches by identity, so when the same step object appears more than once, the first position
     * holding it is selected.
     */
    private void setSelected(RunStep step) {
        assert javax.swing.SwingUtilities.isEventDispatchThread();
        for (int i = 0; i < listModel.getSize(); ++i) {
            if (listModel.get(i) == step) {
                stepList.setSelectedIndex(i);
                break;
            }
        }
    }

    private void stop() {
        // The worker checks the flag only between steps, so a step that is already running
        // finishes first.
        stop = true;
        if (runningIdx > -1) {
            runningIdx = stepList.getModel().getSize();
        }
    }

    private class RunThread extends Thread {
        private final RunStep[] steps;

        /**
         * Takes a snapshot on the event thread from the selected index to the end, or from the
         * start when nothing is selected. For example, with five steps and index 2 selected, the
         * array holds three steps: positions 2, 3 and 4.
         */
        private RunThread() {
            super("Runlist");
            assert javax.swing.SwingUtilities.isEventDispatchThread();
            int idx = stepList.getSelectedIndex();
            if (idx == -1) {
                idx = 0;
            }
            int size = listModel.getSize();
            steps = new RunStep[size - idx];
            for (int i = 0; idx < size; ++i, ++idx) {
                steps[i] = (RunStep) stepList.getModel().getElementAt(idx);
            }
        }

        public void run() {
            // Cleared at the start, so a stop pressed during an earlier run does not cancel this
            // one.
            stop = false;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    runButton.setEnabled(false);
                    stopButton.setEnabled(true);

                }
            });
            boolean running = true;
            // The loop ends after the last step, when stop is set, or as soon as a step returns
            // false.
            for (int i = 0; !stop && running && i < steps.length; ++i) {
                final RunStep step = steps[i];
                // The selection is updated asynchronously, so the highlight can lag behind the
                // running step. Each change of selection also swaps the editor container to that
                // step's editor.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        setSelected(step);
                    }
                });
                running = step.run();
            }
            // Once the loop ends normally, this restores the idle button states.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    runButton.setEnabled(true);
                    stopButton.setEnabled(false);

                }
            });
        }
    }
}
