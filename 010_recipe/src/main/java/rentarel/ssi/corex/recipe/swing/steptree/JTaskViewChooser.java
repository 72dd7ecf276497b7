package rentarel.ssi.corex.recipe.swing.steptree;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import rentarel.ssi.core.Visualization;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.core.util.ListenerList;
import rentarel.ssi.corex.recipe.StepContext;
import rentarel.ssi.corex.recipe.StepWrapper;

/*
 * A panel that allows a user to choose the tasks and views to associate with a given
 * step.
 */
public class JTaskViewChooser extends JPanel {
  /** The visualization to interact with. */
  private final Visualization vis;
  /** A Task to be switched to via a combo box. */
  private final JComboBox preTaskCombo;
  /** A list of views. */
  private final JList preViewList;
  /** A Task to be switched to via a combo box. */
  private final JComboBox postTaskCombo;
  /** A list of views. */
  private final JList postViewList;
  /** Clears all selections. */
  private final JButton clear;
  /** A close button. */
  private final JButton close;
  /** The steps to manipulate. */
  private StepWrapper[] steps;
  /** Whether changes are to be listened to or not. */
  private boolean suppressChangeEvents = false;
  /** A list of change listeners. */
  private final ListenerList listeners = new ListenerList();

  
  /*
   * Listen for changes to the combo boxes and list of views.
   */
  private class Listener implements ActionListener, ListSelectionListener {
    public void actionPerformed(ActionEvent ev) {
      // Every combo or list change is reported unless suppressChangeEvents is set.
      fireStateChanged();
    }
    public void valueChanged(ListSelectionEvent ev) {
      fireStateChanged();
    }
  }
  
  /**
   * Constructs a new task/view chooser. 
   */
  public JTaskViewChooser(Visualization vis) {
    this.vis = vis;

    
    preTaskCombo = new JComboBox();
    preViewList = new JList();
    postTaskCombo = new JComboBox();
    postViewList = new JList();

    Listener listener = new Listener();
    preTaskCombo.addActionListener(listener);
    preViewList.getSelectionModel().addListSelectionListener(listener);
    postTaskCombo.addActionListener(listener);
    postViewList.getSelectionModel().addListSelectionListener(listener);
    
    clear = new JButton("Clear");
    clear.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ev) {
        // Index -1 leaves the combo with no item selected. Each of these four calls fires its own
        // change event.
        preTaskCombo.setSelectedIndex(-1);
        preViewList.clearSelection();
        postTaskCombo.setSelectedIndex(-1);
        postViewList.clearSelection();
      }
    });
    close = new JButton("Close");
    // A component has only one parent, so adding this panel to several containers moves it each
    // time. The last add, into this panel, decides where the buttons appear.
    JPanel buttons = new JPanel(new GridLayout(1, 0));
    buttons.add(clear);
    buttons.add(close);
    
    JPanel tasksPanel = new JPanel();
    tasksPanel.setBorder(BorderFactory.createTitledBorder("Before this step starts..."));
    tasksPanel.setLayout(new TableLayout(new double[][]{
        {5, TableLayout.FILL, 5},
        {5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 5,
         TableLayout.FILL, 5, TableLayout.PREFERRED, 5}}));
    tasksPanel.add(new JLabel("Switch to the selected task:"), "1 1 l c");
    tasksPanel.add(preTaskCombo, "1 3 f c");
    tasksPanel.add(new JLabel("Bring the selected views to the front:"), "1 5 l t");
    tasksPanel.add(new JScrollPane(preViewList), "1 7 f f");
    tasksPanel.add(buttons, "1 9 r c");
    
    JPanel tasksPanel2 = new JPanel();
    tasksPanel2.setBorder(BorderFactory.createTitledBorder("After this step completes..."));
    tasksPanel2.setLayout(new TableLayout(new double[][]{
        {5, TableLayout.FILL, 5},
        {5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 5,
         TableLayout.FILL, 5, TableLayout.PREFERRED, 5}}));
    tasksPanel2.add(new JLabel("Switch to the selected task:"), "1 1 l c");
    tasksPanel2.add(postTaskCombo, "1 3 f c");
    tasksPanel2.add(new JLabel("Bring the selected views to the front:"), "1 5 l t");
    tasksPanel2.add(new JScrollPane(postViewList), "1 7 f f");
    tasksPanel2.add(buttons, "1 9 r c");

    setLayout(new TableLayout(new double[][]{
        {5, 0.5, 5, 0.5, 5},
        {5, TableLayout.FILL, 5, TableLayout.PREFERRED, 5}}));
    add(tasksPanel, "1 1 f f");
    add(tasksPanel2, "3 1 f f");
    add(buttons, "1 3 3 3");

    // Set an initial blank set of data and selections
    setSteps(new StepWrapper[0]);
  }
  
  /** Adds an listener to the close button. */
  public void addCloseListener(ActionListener listener) {
    close.addActionListener(listener);
  }
  
  /** Returns a task to transition to before the step is run. */
  public String getPreTask() {
    // Returns "" when the blank entry is chosen, and null when nothing is selected.
    return (String)preTaskCombo.getSelectedItem();
  }

  /** Returns a task to transition to after the step has completed. */
  public String getPostTask() {
    return (String)postTaskCombo.getSelectedItem();
  }

  /** Returns views to transition to before the step is run. */
  public String[] getPreViews() {
    Object[] views = preViewList.getSelectedValues();
    String[] data = new String[views.length];
    // The lists hold only the strings from getRegistered("view"), so the copy into a String array
    // succeeds.
    System.arraycopy(views, 0, data, 0, views.length);
    return data;
  }

  /** Returns views to transition to after the step has completed. */
  public String[] getPostViews() {
    Object[] views = postViewList.getSelectedValues();
    String[] data = new String[views.length];
    System.arraycopy(views, 0, data, 0, views.length);
    return data;
  }

  /** Reloads the available and selected tasks and views from the previous set of steps. */
  public void refresh() {
    // Before any refresh(steps) call, this reuses the empty array set by the constructor.
    refresh(steps);
  }

  /** Reloads the available and selected tasks and views from the indicated set of steps. */
  public void refresh(StepWrapper[] steps) {
    // Rebuilding the models and restoring selections changes the controls, and these changes must
    // not reach change listeners.
    suppressChangeEvents = true;
    
    DefaultComboBoxModel dcbm = new DefaultComboBoxModel(vis.getRegistered("task"));
    // The blank entry at index 0 stands for no task; setSteps selects it when a step has none.
    dcbm.insertElementAt("", 0);
    preTaskCombo.setModel(dcbm);
    // Each combo gets its own model because a combo box model stores its selected item, and a
    // shared model would tie the two selections together.
    dcbm = new DefaultComboBoxModel(vis.getRegistered("task"));
    dcbm.insertElementAt("", 0);
    postTaskCombo.setModel(dcbm);

    DefaultListModel dlm = new DefaultListModel();
    String[] views = vis.getRegistered("view");
    for (int i = 0; i < views.length; i++) dlm.addElement(views[i]);
    preViewList.setModel(dlm);
    // Sharing one list model is possible because JList keeps its selection in a separate selection
    // model.
    postViewList.setModel(dlm);

    setSteps(steps);

    suppressChangeEvents = false;
  }
  
  /*
   * Resets most of the display parameters based on the current steps set for this component.
   */
  private void setSteps(StepWrapper[] steps) {
    this.steps = steps;
    TitledBorder newBorder = BorderFactory.createTitledBorder("When the selected steps run...");
    
    if (steps.length == 0) {
      preTaskCombo.setEnabled(false);
      preViewList.setEnabled(false);
      postTaskCombo.setEnabled(false);
      postViewList.setEnabled(false);
      clear.setEnabled(false);
      newBorder = BorderFactory.createTitledBorder("When the selected step runs...");
      preTaskCombo.setSelectedIndex(-1);
      preViewList.clearSelection();
      postTaskCombo.setSelectedIndex(-1);
      postViewList.clearSelection();
    }
    else {
      preTaskCombo.setEnabled(true);
      preViewList.setEnabled(true);
      postTaskCombo.setEnabled(true);
      postViewList.setEnabled(true);
      clear.setEnabled(true);
      
      // Only the state of the first step is shown
      if (steps.length == 1) newBorder = BorderFactory.createTitledBorder("When the selected step (" + steps[0].getStep() + ") runs...");
      StepContext context = steps[0].getStepContext();
      String task = context.getPreTask();
      // A null or empty task selects the blank entry.
      if ((task == null) || (task.length() == 0)) preTaskCombo.setSelectedIndex(0);
      else preTaskCombo.setSelectedItem(task);
      String[] views = context.getPreViews();
      int[] indexes = new int[views.length];
      for (int i = 0; i < indexes.length; i++) { 
        // A view that is not in the registered list maps to -1.
        indexes[i] = ((DefaultListModel)preViewList.getModel()).indexOf(views[i]);
      }
      preViewList.setSelectedIndices(indexes);
      task = context.getPostTask();
      if ((task == null) || (task.length() == 0)) postTaskCombo.setSelectedIndex(0);
      else postTaskCombo.setSelectedItem(task);
      views = context.getPostViews();
      indexes = new int[views.length];
      for (int i = 0; i < indexes.length; i++) { 
        indexes[i] = ((DefaultListModel)postViewList.getModel()).indexOf(views[i]);
      }
      postViewList.setSelectedIndices(indexes);
    }
    
    /*
     * Set the description of what the above group of settings is.
     */
    setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5), newBorder));
  }
  
  /** Register a change listener for this control. */
  public void addChangeListener(ChangeListener listener) {
    listeners.add(listener);
  }

  /** Unregister a change listener for this control. */
  public void removeChangeListener(ChangeListener listener) {
    listeners.remove(listener);
  }

  /** Notifies all registered listeners about a change in state. */
  protected void fireStateChanged() {
    // The flag is set only while refresh(steps) runs.
    if (suppressChangeEvents) return;
    EventListener[] listeners = this.listeners.getListenerList();
    ChangeEvent event = new ChangeEvent(this);
    for (int i = 0; i < listeners.length; i++) {
      ((ChangeListener)listeners[i]).stateChanged(event);
    }
  }
}
