/*
 * Shows a dialog listing the tasks of a TaskModule, where each row pairs the name the task had
 * when the dialog opened with a pending new name. Move Up, Move Down and Rename change only this
 * list model. On OK, apply renames each task through the module and rebuilds its task list in the
 * shown order. It then saves the list, fires a taskList change and selects the current task again
 * under its new name.
 */
package rentarel.ssi.core;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.BackingStoreException;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.apache.log4j.Logger;

/**
 * Window > Task Options...: lets the user put the tasks in another order and rename them.
 */
public class ArrangeTasksAction implements ActionListener {
    private static final Logger LOGGER = Logger.getLogger(ArrangeTasksAction.class);

    private final TaskModule taskModule;

    public ArrangeTasksAction(TaskModule taskModule) {
        this.taskModule = taskModule;
    }

    public void actionPerformed(ActionEvent e) {
        final String[] tasks = taskModule.getTaskList();
        // each entry is {original name, new name}
        final DefaultListModel model = new DefaultListModel();
        for (int i = 0; i < tasks.length; i++) {
            model.addElement(new String[] { tasks[i], tasks[i] });
        }
        final JList list = new JList(model);
        list.setCellRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList l, Object value, int index,
                    boolean selected, boolean focus) {
                // Index 1 is shown so a row displays its pending name, while index 0 still names
                // the task for renameTask.
                return super.getListCellRendererComponent(l, ((String[]) value)[1], index, selected, focus);
            }
        });
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        JButton up = new JButton("Move Up");
        JButton down = new JButton("Move Down");
        JButton rename = new JButton("Rename...");
        ActionListener move = new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                int i = list.getSelectedIndex();
                // One listener serves both buttons, since the action command is the button text:
                // "Move Up" targets i - 1, and the other button targets i + 1.
                int j = i + (ae.getActionCommand().equals("Move Up") ? -1 : 1);
                // No selection gives i = -1, and moving past either end is ignored; with 3 rows,
                // Move Down on i = 2 gives j = 3, so nothing moves.
                if (i != -1 && j >= 0 && j < model.size()) {
                    // Because j is next to i, removing then inserting at j swaps the two
                    // neighbouring rows.
                    model.add(j, model.remove(i));
                    list.setSelectedIndex(j);
                }
            }
        };
        up.addActionListener(move);
        down.addActionListener(move);
        rename.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                String[] entry = (String[]) list.getSelectedValue();
                if (entry != null) {
                    String name = JOptionPane.showInputDialog(list, "Enter a new name for the task:", entry[1]);
                    // Cancelling the input dialog gives null, which skips validation and leaves
                    // the row unchanged.
                    String error = (name == null) ? null : taskModule.getTaskNameError(name);
                    if (error == null && name != null && isTaken(model, name, entry)) {
                        error = "A task named " + name + " already exists.";
                    }
                    if (error != null) {
                        JOptionPane.showMessageDialog(list, error, "Task Options", JOptionPane.WARNING_MESSAGE);
                    } else if (name != null) {
                        // The row array is changed in place; the model holds that same array, so a
                        // repaint is enough to show the new name.
                        entry[1] = name;
                        list.repaint();
                    }
                }
            }
        });

        JPanel buttons = new JPanel(new GridLayout(0, 1, 0, 5));
        buttons.add(up);
        buttons.add(down);
        buttons.add(rename);
        JPanel east = new JPanel(new BorderLayout());
        east.add(buttons, BorderLayout.NORTH);
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.add(new JScrollPane(list));
        panel.add(east, BorderLayout.EAST);

        // With no vis the dialog has no owner frame.
        int answer = JOptionPane.showConfirmDialog(taskModule.vis == null ? null : taskModule.vis.getParentFrame(),
                panel, "Task Options", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (answer == JOptionPane.OK_OPTION) {
            String[][] entries = new String[model.size()][];
            model.copyInto(entries);
            apply(entries);
        }
    }

    /**
     * Other rows are checked against both their original and their pending name, so a new name
     * cannot clash with a task not yet renamed. The row itself is skipped by identity, so keeping
     * its own original name is allowed.
     */
    private static boolean isTaken(DefaultListModel model, String name, String[] entry) {
        for (int i = 0; i < model.size(); i++) {
            String[] other = (String[]) model.get(i);
            if (other != entry && (other[0].equals(name) || other[1].equals(name))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Renames the tasks, then puts them in the given order.
     * 
     * @param entries {original name, new name} of each task, in the new order
     */
    void apply(String[][] entries) {
        // The current task is read before any rename so its new name can be followed and selected
        // again at the end.
        String current = taskModule.getTask();
        for (int i = 0; i < entries.length; i++) {
            try {
                taskModule.renameTask(entries[i][0], entries[i][1]);
                if (entries[i][0].equals(current)) {
                    current = entries[i][1];
                }
            } catch (BackingStoreException x) {
                LOGGER.error("Unable to rename task " + entries[i][0], x);
                // When a rename fails, the pending name is reset to the original, so the rebuilt
                // list keeps the name the task still has.
                entries[i][1] = entries[i][0];
            }
        }
        // The list is rebuilt only after all renames, from the new names in the order shown in the
        // dialog.
        taskModule.taskList.clear();
        for (int i = 0; i < entries.length; i++) {
            taskModule.taskList.add(entries[i][1]);
        }
        taskModule.saveTaskList();
        taskModule.getPcs().firePropertyChange("taskList", null, null);
        // The task is selected last, after the new list is saved and announced, so the name it
        // selects is already in that list.
        taskModule.setTask(current);
    }
}
