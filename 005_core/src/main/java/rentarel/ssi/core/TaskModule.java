/*
 * Keeps an ordered list of named tasks and one current task, and mirrors them as radio items in an
 * Open Task menu. The list is stored in the preferences profile as one comma-joined string, and
 * the current task under its own key. setTask, addTask and deleteTask update the list, the menu
 * and the profile together. They fire "task" and "taskList" property changes through pcs. init
 * rebuilds everything from the profile when the module loads and again whenever the profile
 * changes.
 */
package rentarel.ssi.core;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.SwingPropertyChangeSupport;

import rentarel.ssi.core.event.ProfileListener;
import rentarel.ssi.core.swing.mainframe.JDockedMainPane;

/**
 * Maintains list of task and allows switching between them
 */
public class TaskModule extends Module implements Visual, ActionListener {

    private static final String TASK_MENU_PATH = "Window.task";
    private static final String CUR_TASK_PREF_KEY = "currentTask";
    private static final String TASK_LIST_PREF_KEY = "taskList";
    /**
     * Null means no task is current. While non-null, it names an entry of taskList that has a
     * selected radio item.
     */
    protected String task = null;
    /**
     * Holds task name strings in insertion order. init and addTask append menu items in the same
     * order.
     */
    protected final ArrayList taskList = new ArrayList();
    protected Visualization vis;
    private final JMenu openTaskMenu;
    /**
     * Makes the radio items mutually exclusive, so selecting one task's item deselects the
     * previous one.
     */
    private final ButtonGroup buttonGroup = new ButtonGroup();
    private final JMenuItem newTaskMI;
    private final JMenuItem deleteTaskMI;
    private final JMenuItem arrangeTaskMI;
    private final SwingPropertyChangeSupport pcs = new SwingPropertyChangeSupport(this);
    private final Preferences profile = PrefProfile.applicationRoot();

    /**
     * Constructor
     */
    public TaskModule() {
        super("task");

        openTaskMenu = new JMenu("Open Task");
        // Stays disabled until addTaskToMenu adds the first item, and is disabled again when the
        // last item is removed.
        openTaskMenu.setEnabled(false);

        newTaskMI = new JMenuItem("New Task...");
        newTaskMI.setToolTipText("Create a new Task");
        newTaskMI.addActionListener(this);

        deleteTaskMI = new JMenuItem("Delete Current Task");
        deleteTaskMI.setToolTipText("Delete the current Task");
        deleteTaskMI.setEnabled(false);
        deleteTaskMI.addActionListener(this);

        arrangeTaskMI = new JMenuItem("Task Options...");
        arrangeTaskMI.setToolTipText("Rearrange and Rename Tasks");
        arrangeTaskMI.setEnabled(false);
        // Task Options is enabled only while the menu holds at least two tasks (see
        // addTaskToMenu).
        arrangeTaskMI.addActionListener(new ArrangeTasksAction(this));

        PrefProfile.addProfileListener(new ProfileListener() {
            public void profileChanging() {
            }

            // Reloads the list and current task from the new profile. init assigns task directly,
            // so no "task" event is fired for this change.
            public void profileChanged() {
                init();
            }
        });
    }

    public void load(ModuleContext moduleContext) {
        super.load(moduleContext);
        // Must run after super.load, so the task list and menu come from the profile once the
        // module is loaded.
        init();
    }

    /**
     * Method to get swing property change support
     * @return swing property change support
     */
    public SwingPropertyChangeSupport getPcs() {
        return pcs;
    }

    public void visualize(Visualization vis) {
        this.vis = vis;
        this.vis.add(newTaskMI, TASK_MENU_PATH);
        this.vis.add(openTaskMenu, TASK_MENU_PATH);
        this.vis.add(deleteTaskMI, TASK_MENU_PATH);
        this.vis.add(arrangeTaskMI, TASK_MENU_PATH);
    }

    /**
     * Method to add a property change listener
     * @param s property name
     * @param pcl listener
     */
    public void addPropertyChangeListener(String s, PropertyChangeListener pcl) {
        pcs.addPropertyChangeListener(s, pcl);
    }

    /**
     * Method to remove a property change listener
     * @param s property name
     * @param pcl listener
     */
    public void removePropertyChangeListener(String s, PropertyChangeListener pcl) {
        pcs.removePropertyChangeListener(s, pcl);
    }

    /**
     * The New and Delete items are matched by source. Any other source is a task radio item, whose
     * action command defaults to its text, which is the task name.
     */
    public void actionPerformed(ActionEvent ae) {
        if (ae.getSource() == newTaskMI) {
            String taskName = promptForTaskName();
            if (taskName != null) {
                addTask(taskName);
            }
        } else if (ae.getSource() == deleteTaskMI) {
            // The dialog names the current task. OK deletes it and moves the selection as
            // deleteTask describes.
            int answer = JOptionPane.showConfirmDialog(vis.getParentFrame(),
                    "Delete the current task (" + task + ")?", "Delete Task...",
                    JOptionPane.OK_CANCEL_OPTION);
            if (answer == JOptionPane.OK_OPTION) {
                deleteTask(task);
            }
        } else {
            setTask(ae.getActionCommand());
        }
    }

    /**
     * Method to get the current task
     * @return current task
     */
    public String getTask() {
        return task;
    }

    /**
     * Method to set the current task
     * @param newTask new task
     */
    public void setTask(String newTask) {

        // Returns without firing or saving when nothing changes, whether both values are null or
        // the names are equal.
        if (newTask == null) {
            if (task == null) {
                return;
            }
        } else if (newTask.equals(task)) {
            return;
        }

        String oldTask = task;
        task = newTask;

        if (task == null) {
            clearSelectedTask();
        } else {
            selectTask(task);
        }

        // Listeners see the new value before it is written to the profile.
        pcs.firePropertyChange("task", oldTask, task);

        saveCurrentTask();
    }

    /**
     * Method to get the number of tasks
     * @return number of tasks
     */
    public int getTaskCount() {
        return taskList.size();
    }

    /**
     * Returns a list of task strings
     * @return list of task strings
     */
    public String [] getTaskList() {
        // Returns a new array each call, so callers cannot change taskList through it.
        return (String []) taskList.toArray(new String [taskList.size()]);
    }

    /**
     * Allow removable modules to add task
     * @param newTask new task
     */
    public void addTask(String newTask) {
        // Null, empty and duplicate names are ignored silently, with no event and no change of
        // current task.
        if (newTask != null && newTask.length() > 0 && !taskList.contains(newTask)) {
            taskList.add(newTask);
            addTaskToMenu(newTask);
            // Both old and new values are null, so listeners must re-read the list with
            // getTaskList.
            pcs.firePropertyChange("taskList", null, null);
            saveTaskList();
            // A newly added task always becomes current.
            setTask(newTask);
        }
    }

    /**
     * Allow removable modules to delete task
     * @param oldTask old task
     */
    public void deleteTask(String oldTask) {
        int taskIndex = taskList.indexOf(oldTask);

        // An unknown name still clears the current task.
        if (taskIndex == -1) {
            setTask(null);
        } else {
            taskList.remove(taskIndex);
            removeTaskFromMenu(oldTask);
            pcs.firePropertyChange("taskList", null, null);
            saveTaskList();

            // The selection moves to the task that took the removed one's place, or to the
            // previous task when the last was removed. With [A,B,C], deleting C (index 2 == new
            // size 2) selects B. Deleting A (index 0) selects B, now at index 0.
            if (taskList.size() == 0) {
                setTask(null);
            } else if (taskIndex == taskList.size()) {
                setTask(taskList.get(taskIndex - 1).toString());
            } else {
                setTask(taskList.get(taskIndex).toString());
            }
        }
    }

    /**
     * Method to save task list
     */
    public void saveTaskList() {
        // Joins names with commas, for example [A,B] gives "A,B". An empty list stores "".
        StringBuffer taskListPref = new StringBuffer();
        Iterator i = taskList.iterator();
        while (i.hasNext()) {
            taskListPref.append((String)i.next());
            if (i.hasNext()) {
                taskListPref.append(',');
            }
        }
        profile.put(TASK_LIST_PREF_KEY, taskListPref.toString());
    }

    /**
     * Method to rename task
     * @param oldTask old task
     * @param newTask new task
     * @throws BackingStoreException
     */
    public void renameTask(String oldTask, String newTask) 
                        throws BackingStoreException {
        // if the names differ, copy the view positions to the new name,
        // then add the new task and delete the old one
        if (oldTask.equals(newTask))
            return;
        
        for (int i = 0; i < getTaskCount(); i++) {
            if (oldTask.equals(taskList.get(i))) {
            	Preferences oldTaskPrefs = JDockedMainPane.getTaskViewPositionsNode(oldTask);
                // Clears whatever is stored under the new name first, so the copy starts from an
                // empty node.
                JDockedMainPane.getTaskViewPositionsNode(newTask).removeNode();
                Preferences newTaskPrefs = JDockedMainPane.getTaskViewPositionsNode(newTask);


                copyNode(oldTaskPrefs, newTaskPrefs);

                // With [A,B] and current A, renaming A to C runs addTask, giving [A,B,C] with C
                // current. deleteTask(A) then gives [B,C] and selects B, so setTask(C) makes C
                // current again.
                addTask(newTask);
                deleteTask(oldTask);
                setTask(newTask);
            }
        }

        pcs.firePropertyChange("taskList", null, null);
    }

    /**
     * Recursively copies every key and child node from oldNode into newNode. Existing keys are
     * overwritten, and keys only in newNode are kept.
     */
    private void copyNode(Preferences oldNode, Preferences newNode) throws BackingStoreException{
        int numKeys = oldNode.keys().length;
        String [] keyNames = oldNode.keys();
        for (int i = 0; i < numKeys; i++) {
            String s = oldNode.get(keyNames[i], null);
            newNode.put(keyNames[i], s);
        }
        
        int numChildrenNodes = oldNode.childrenNames().length;
        String [] childNodeNames = oldNode.childrenNames();
        for(int i = 0; i < numChildrenNodes; i++){
            copyNode(oldNode.node(childNodeNames[i]), newNode.node(childNodeNames[i]));
        }
    }
    
    private void init() {
        // The stored current task is read before the list, and is kept below only if the list
        // contains it.
        task = profile.get(CUR_TASK_PREF_KEY, null);

        // Walks backwards because each removal shifts the indices of the items after it. Items are
        // removed by text, which also detaches their listener and button group.
        for (int i = openTaskMenu.getItemCount() - 1; i >= 0; i--) {
            removeTaskFromMenu(openTaskMenu.getItem(i).getText());
        }

        loadTaskList();

        for (Iterator i = taskList.iterator(); i.hasNext(); ) {
            String t = (String)i.next();
            addTaskToMenu(t);
        }

        // A missing or stale stored name falls back to no current task. contains(null) is false.
        if (taskList.contains(task)) {
            selectTask(task);
        } else {
            task = null;
            clearSelectedTask();
        }
    }

    private void saveCurrentTask() {
        if (task == null) {
            profile.remove(CUR_TASK_PREF_KEY);
        } else {
            profile.put(CUR_TASK_PREF_KEY, task);
        }
    }

    private void loadTaskList() {
        taskList.clear();

        String list = profile.get(TASK_LIST_PREF_KEY, "");

        // StringTokenizer skips empty tokens, so "" yields no tasks and "A,,B" yields [A,B].
        for (StringTokenizer st = new StringTokenizer(list, ","); st.hasMoreTokens();) {
            String tsk = st.nextToken();
            taskList.add(tsk);
        }
    }

    private void clearSelectedTask() {
        deleteTaskMI.setEnabled(false);
        // deselect anything that is already selected
        for (int i = 0; i < openTaskMenu.getItemCount(); i++) {
            JMenuItem menuItem = openTaskMenu.getItem(i);
            if (menuItem.isSelected()) {
                // Clears the group only when some item is actually selected.
                buttonGroup.clearSelection();
            }
        }
    }

    /**
     * Enables Delete and selects the first item whose text matches. The button group deselects the
     * others.
     */
    private void selectTask(String theTask) {
        assert theTask != null;
        deleteTaskMI.setEnabled(true);
        for (int i = 0; i < openTaskMenu.getItemCount(); i++) {
            JMenuItem menuItem = openTaskMenu.getItem(i);
            if (menuItem.getText().equals(theTask)) {
                menuItem.setSelected(true);
                break;
            }
        }
    }

    private void addTaskToMenu(String newTask) {
        JRadioButtonMenuItem radioItem = new JRadioButtonMenuItem(newTask);
        radioItem.addActionListener(this);
        buttonGroup.add(radioItem);
        openTaskMenu.add(radioItem);
        openTaskMenu.setEnabled(true);

        // One item alone leaves Task Options disabled, and two or more enable it.
        if (openTaskMenu.getItemCount() > 1) {
            arrangeTaskMI.setEnabled(true);
        } else {
            arrangeTaskMI.setEnabled(false);
        }
    }

    private void removeTaskFromMenu(String oldTask) {
        int menuIndex = findMenuIndex(oldTask);

        if (menuIndex == -1) {
        } else {
            JMenuItem oldItem = openTaskMenu.getItem(menuIndex);
            // Undoes all three registrations from addTaskToMenu, so the removed item no longer
            // fires actions or stays in the group.
            oldItem.removeActionListener(this);
            buttonGroup.remove(oldItem);
            openTaskMenu.remove(oldItem);
            if (openTaskMenu.getItemCount() == 0) {
                openTaskMenu.setEnabled(false);
            }
            if (openTaskMenu.getItemCount() > 1) {
                arrangeTaskMI.setEnabled(true);
            } else {
                arrangeTaskMI.setEnabled(false);
            }
        }
    }

    /**
     * Returns -1 for a null name or when no item has that text.
     */
    private int findMenuIndex(String menuTask) {
        int result = -1;
        if (menuTask != null) {
            for (int i = 0; i < openTaskMenu.getItemCount(); i++) {
                JMenuItem menuItem = openTaskMenu.getItem(i);
                if (menuItem.getText().equals(menuTask)) {
                    result = i;
                    break;
                }
            }
        }
        return result;
    }

    private String promptForTaskName() {
        String taskName = null;

        // Asks again until a name passes getTaskNameError. A null from showInputDialog means the
        // user cancelled, which returns null. A duplicate name passes here and is then ignored by
        // addTask.
        while (taskName == null) {
            taskName = JOptionPane.showInputDialog(vis.getParentFrame(),
                "Enter a name for the new task:",
                "New Task...",
                JOptionPane.QUESTION_MESSAGE);

            if (taskName == null) {
                return null;
            } else {
                String error = getTaskNameError(taskName);

                if (error != null) {
                    JOptionPane.showMessageDialog(vis.getParentFrame(), error,
                        "New Task...", JOptionPane.WARNING_MESSAGE);
                    taskName = null;
                }
            }
        }
        return taskName;
    }

    /**
     * Returns null for an acceptable name. Commas are rejected because saveTaskList uses them as
     * separators.
     */
    String getTaskNameError(String taskName) {
        String result = null;

        if (taskName == null || taskName.length() == 0) {
            result = "Task name must not be empty.";
        } else if (taskName.indexOf(',') != -1) {
            result = "Task name must not contain commas.";
        }
        return result;
    }

}
