/*
 * Shows one tab per task from TaskModule above a content area and keeps the views of the current
 * task on screen through a Visualization. Choosing a tab sets the module's task. A "task" change
 * from the module disposes the visualization, reloads that task's list of view names from
 * preferences and shows each listed view from the registry. viewMap holds registered views by
 * name. viewList holds the names to show for the current task and is stored as a comma-separated
 * "viewList" value under a preferences node named after the task. setTaskVisualization must be
 * called before views are registered or the task changes, since taskVis is used without a null
 * check everywhere except taskChanged.
 */
package rentarel.ssi.core.swing.mainframe;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.prefs.Preferences;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rentarel.ssi.core.PrefProfile;
import rentarel.ssi.core.TaskModule;
import rentarel.ssi.core.Visualization;
import rentarel.ssi.core.event.ProfileListener;
import rentarel.ssi.core.swing.JView;

/**
 * JTaskedMainPane shows a tab for each task and maintains a set of JViews
 * for easy management.  Callers are expected to use the
 * {@link #registerView} and {@link #unregisterView} to maintain views.
 *
 * @see TaskModule
 */
public class JTaskedMainPane extends JPanel
{

    protected final TaskModule taskModule;
    /**
     * Keyed by view name, so registering a second view with the same name replaces the first.
     */
    private final HashMap viewMap = new HashMap();
    /**
     * Ordered names for the current task; a name may be listed before any view with that name is
     * registered.
     */
    private final ArrayList viewList = new ArrayList();
    private final Preferences prefs;
    private final JTabbedPane tabbedPane;
    /**
     * Set while tabs are rebuilt so the selection changes caused by removeAll, addTab and
     * setSelectedTab are not sent back to the module as task changes.
     */
    private boolean loadingTabs = false;
    
    /**
     * Create a new JTaskedMainPane with a tab for each task.
     * @param taskModule The communication object for task changes in the system.
     */
    public JTaskedMainPane(TaskModule taskModule)
    {
        super(new BorderLayout());
        this.prefs = PrefProfile.applicationRoot();
        this.taskModule = taskModule;
        
        this.tabbedPane = new JTabbedPane();
        tabbedPane.setFont(tabbedPane.getFont().deriveFont(16f));
        // The custom UI draws the selected tab in a bold font 6 points larger than this 16-point
        // font.
        tabbedPane.setUI(new TaskTabbedPaneUI(tabbedPane.getFont()));
        tabbedPane.setRequestFocusEnabled(false);
        tabbedPane.setFocusable(false);
        add(tabbedPane, BorderLayout.NORTH);

        // Tabs are built before the view list is loaded; both read the module's current task.
        loadTaskButtons();
        loadViewList();

        tabbedPane.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                // The index is -1 when no tab is selected, for example right after removeAll.
                int index = tabbedPane.getSelectedIndex();
                if (index > -1 && !loadingTabs)
                {
                    String task = tabbedPane.getTitleAt(index);
                    // If the module reports this as a "task" property change, the listener below
                    // runs taskChanged.
                    taskModule.setTask(task);
                }
            }
        });
        
        taskModule.addPropertyChangeListener("task",
            new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent event) {
                    // The casts require the module's task values to be Strings or null.
                    taskChanged((String)event.getOldValue(), (String)event.getNewValue());
                }
            });

        taskModule.addPropertyChangeListener("taskList",
            new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent event) {
                    taskListChanged();
                }
            });

        PrefProfile.addProfileListener(new ProfileListener() {
            public void profileChanging()
            {
                // Disposes the current views while the old profile is still active.
                closeTask(taskModule.getTask());
            }
            
            public void profileChanged() {
                // Rebuilds the tabs and view names, then reopens and reselects the module's
                // current task.
                loadTaskButtons();
                loadViewList();
                String task = taskModule.getTask();
                openTask(task);
                if (task != null)
                    setSelectedTab(task);
            }
        });
    }

    /**
     * Stays null until setTaskVisualization; taskChanged throws IllegalStateException while it is
     * null.
     */
    protected Visualization taskVis = null;
    
    /**
     * Add a visualization mechanism to this main pane.
     * @param taskVis The visualization engine for this pane
     */
    public void setTaskVisualization(Visualization taskVis)
    {
        this.taskVis = taskVis;
    }
    
    /**
     * Set the content of this main pane.
     * @param content the JPanel that occupies the main pane.
     */
    public void setContentPane(JPanel content)
    {
        add(content, BorderLayout.CENTER);
    }

    public Map getViewMap()
    {
        // Returns the live registry, so callers' changes affect which views openTask can find.
        return viewMap;
    }

    private String[] getTaskViewList()
    {
        return (String[])viewList.toArray(new String[viewList.size()]);
    }
    
    public boolean containsView(JView view)
    {
        // Checks by name, so a different view with the same name also counts as contained.
        return viewMap.containsKey(view.getName());
    }
    
    public JView registerView(JView aView)
    {
        // put returns the view previously registered under this name, or null. A view whose name
        // is already on the current task's list is shown at once, so views registered after the
        // task opened still appear.
        JView old = (JView)viewMap.put(aView.getName(), aView);
        if (viewList.contains(aView.getName()))
            taskVis.showView(aView);
        return old;
    }

    
    public boolean unregisterView(JView aView)
    {
        // Hides the view only if something was registered under its name. viewList is left as it
        // is, so the view reappears when registered again.
        if (viewMap.remove(aView.getName()) != null)
        {
            taskVis.hideView(aView);
            return true;
        }
        return false;
    }

    protected boolean showViewInTask(JView view)
    {
        if (taskVis.showView(view))
        {
            // The name is recorded and saved under the current task only when taskVis reports the
            // view as newly shown.
            viewList.add(view.getName());
            saveViewList();
            return true;
        }
        return false;
    }

    protected boolean hideViewInTask(JView view)
    {
        if (taskVis.hideView(view))
        {
            // ArrayList.remove(Object) drops only the first matching name.
            viewList.remove(view.getName());
            saveViewList();
            return true;
        }
        return false;
    }
    
    protected void openTask(String task)
    {
        // The task argument is not read; the names come from the list loaded for the module's
        // current task and are looked up in viewMap.
        Iterator i = viewList.iterator();
        while (i.hasNext())
        {
            JView view = (JView)viewMap.get(i.next());
            taskVis.showView(view);
        }
    }

    protected void closeTask(String task)
    {
        // Disposes the whole visualization, whatever task is passed.
        taskVis.dispose();
    }
    
    protected void taskChanged(String currentTask, String newTask)
    {
        if (taskVis == null)
            throw new IllegalStateException("must call setTaskVisualization before using JTaskedMainPane");

        // The order matters: the old views are disposed first, then the list for the module's
        // now-current task is read, and only then are the views shown.
        closeTask(currentTask);
        loadViewList();
        openTask(newTask);
        if (newTask != null)
            setSelectedTab(newTask);

        // repaint once the pending events have been processed
        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                // Queued on the event thread so the repaint runs after the layout changes caused
                // by showing the views.
                repaint();
            }
        });
    }

    protected void taskListChanged()
    {
        loadTaskButtons();
    }
    
    private void loadTaskButtons()
    {
        String[] tasks = taskModule.getTaskList();
        // Raised before removeAll and lowered after the loop, so no tab event during the rebuild
        // reaches taskModule.setTask.
        loadingTabs = true;
        tabbedPane.removeAll();
        for (int loop = 0; loop < tasks.length; loop++)
        {
            String task = tasks[loop];
            // Tabs have no content component; the tab row works only as a task selector.
            tabbedPane.addTab(task, null);
            
            // Reselects the module's current task when its tab is re-added.
            if (task.equals(taskModule.getTask()))
                setSelectedTab(task);
        }
        loadingTabs = false;
        tabbedPane.repaint();

    }

    private void setSelectedTab(String tabName)
    {
        // indexOfTab gives -1 for an unknown name, and setSelectedIndex(-1) leaves no tab
        // selected.
        tabbedPane.setSelectedIndex(tabbedPane.indexOfTab(tabName));
    }
    
    private void loadViewList()
    {
        viewList.clear();
        String task = taskModule.getTask();
        // With no current task, views are stored under a node named "null".
        if (task == null) task = "null";
        // A missing key reads as "", which gives an empty list. "Map,Log" gives [Map, Log], and
        // the tokenizer skips empty pieces, so "Map,,Log" gives the same list.
        String viewString = prefs.node(task).get("viewList", "");
        StringTokenizer tokens = new StringTokenizer(viewString, ",");
        while (tokens.hasMoreTokens())
        {
            String view = tokens.nextToken();
            viewList.add(view);
        }
    }

    private void saveViewList()
    {
        StringBuffer viewString = new StringBuffer();
        Iterator i = viewList.iterator();
        while (i.hasNext())
        {
            // Joins the names with commas and puts none after the last, so [Map, Log] is stored as
            // "Map,Log".
            viewString.append(i.next());
            if (i.hasNext())
            {
                viewString.append(',');
            }
        }
        String task = taskModule.getTask();
        if (task == null) task = "null";
        prefs.node(task).put("viewList", viewString.toString());
    }
}
