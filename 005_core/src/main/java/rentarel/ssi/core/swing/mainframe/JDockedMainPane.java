/*
 * Hosts task views inside a docked content panel and keeps each task's splitter positions in
 * preferences, one node per task. showView and hideView record views in taskVs and pass them to
 * dockedPanel. openTask restores a task's layout and closeTask saves it. A maximize event swaps
 * dockedPanel for one locked view, and the next event swaps it back. While the pane is in a
 * component hierarchy, a profile listener carries the "dockedLaF" subtree across profile switches.
 * The profileChanging flag blocks saves and restores during a switch.
 */
package rentarel.ssi.core.swing.mainframe;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.prefs.Preferences;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import rentarel.ssi.core.PrefProfile;
import rentarel.ssi.core.TaskModule;
import rentarel.ssi.core.Visualization;
import rentarel.ssi.core.VisualizationSupport;
import rentarel.ssi.core.event.ProfileListener;
import rentarel.ssi.core.swing.JView;
import rentarel.ssi.core.swing.splitternest.MaximizeEvent;
import rentarel.ssi.core.swing.splitternest.MaximizeListener;

public class JDockedMainPane extends JTaskedMainPane {
  private final JPanel contentPanel;
  private final JDockedContent dockedPanel;
  protected final VisualizationSupport taskVs = new VisualizationSupport();
  
  private final JPanel fillerPanel = new JPanel();
  /**
   * Non-null only while a view is maximized; viewMaximized uses it to choose which way to toggle.
   */
  private MaximizeEvent maxEvent = null;
  private final MaximizeListener maximizeListener = new MaximizeListener() {
    public void maximizeRequested(MaximizeEvent e) {
      viewMaximized(e);
    }
  };  
  private final ProfileListener profileListener = new SaveProfileListener(); 
  /**
   * Set from profileChanging() until profileChanged(); both save and restore return early while it
   * is true.
   */
  private boolean profileChanging = false;
  
  /** This static method is to get the preference node based on the current
  * task.  It alleviates some duplicate code.
  * @param task Task to get the preferences for
  * @return The preferences found for the task
  */
  public static Preferences getTaskViewPositionsNode(String task) {
    // For example, task "edit" maps to the node "dockedLaF/viewPositions/edit" under the
    // application root.
    return PrefProfile.applicationRoot().node("dockedLaF/viewPositions/"+task);
  }

  public JDockedMainPane( TaskModule module ) {
    super(module);
    
    contentPanel = new JPanel(new BorderLayout());
    dockedPanel = new JDockedContent(taskVs,true);
    dockedPanel.addMaximizeListener(maximizeListener);
    contentPanel.add(dockedPanel);
    setContentPane(contentPanel);
    
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        // Do this on the EventDispatchThread because some of the restoration will
        // be attempting to use this object before it is constructed.
        restoreSplitterPositions(taskModule.getTask(), getViewMap());
      }
    });
    
    // The profile listener is registered only while the pane sits in a hierarchy, so a removed
    // pane is no longer notified of profile switches.
    this.addAncestorListener(new AncestorListener() {
      public void ancestorAdded(AncestorEvent event) {
        PrefProfile.addProfileListener(profileListener);        
      }
      
      public void ancestorMoved(AncestorEvent event) {}
      
      public void ancestorRemoved(AncestorEvent event) {
        PrefProfile.removeProfileListener(profileListener);        
      }
    });
  }
  
  /**
   * Acts as a toggle: the first event shows the component returned by lock(), and any later event
   * releases it and brings back dockedPanel, whichever view sent it.
   */
  private void viewMaximized(MaximizeEvent e) {
    if (maxEvent == null) {
      maxEvent = e;
      contentPanel.removeAll();
      contentPanel.add(maxEvent.lock());
      contentPanel.revalidate();
      contentPanel.repaint();      
    }
    else {
      contentPanel.removeAll();
      maxEvent.release();
      maxEvent = null;
      contentPanel.add(dockedPanel);
      contentPanel.revalidate();
      contentPanel.repaint();            
    }
  }
    
  public void saveSplitterPositions() {
    saveSplitterPositions(taskModule.getTask());
  }
  
  private void saveSplitterPositions(String task) {
    if (profileChanging) {
      return;
    }
    
    // A null task is stored under a node literally named "null", so every save or restore with no
    // task shares that node.
    if (task == null) {
      task = "null";
    }
    
    // This is to save the positions for the old task incase we are in the view
    if (contentPanel.getComponent(0) != dockedPanel) {
      contentPanel.removeAll();
      // This relies on maxEvent being set whenever dockedPanel is not the shown component, which
      // viewMaximized maintains.
      maxEvent.release();
      maxEvent = null;
      contentPanel.add(dockedPanel);
    }
    
    Preferences prefs = getTaskViewPositionsNode(task);    
    try {
      dockedPanel.savePositions(prefs);
    } catch (BackingStoreException bse) {
      System.err.println("Unable to save splitter positions: " + bse);
    }
  }
  
  public void restoreSplitterPositions(String task, Map viewMap) {
    if (profileChanging) {
      return;
    }

    if (task == null) {
      task = "null";
    }

    Preferences prefs = getTaskViewPositionsNode(task);    
    try {
      dockedPanel.restore(prefs, viewMap);
    } catch (BackingStoreException bse) {
      System.err.println("Unable to restore splitter positions: " + bse);
    }
    
    // Revalidating lets the restored positions take effect in the layout.
    dockedPanel.revalidate();
  }

  public void setTaskVisualization(Visualization vs) {
    super.setTaskVisualization(vs);
    
    // A new item is added on each call; it starts selected with the panel locked, and each click
    // flips the panel's own lock state instead of reading the checkbox.
    final JCheckBoxMenuItem disableMaximize = new JCheckBoxMenuItem("Lock views");
    disableMaximize.setSelected(true);
    dockedPanel.setLocked(true);
    disableMaximize.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        dockedPanel.setLocked(!dockedPanel.isLocked());        
      } 
    });
    
    vs.add(disableMaximize,"Window.a");
  }
  
  public boolean showView(JView view) {
    // taskVs.add returns false for a view it already holds, and that view is only raised; the
    // method returns true in either case.
    if (taskVs.add(view)) {
      dockedPanel.add(view);
    }
    else {
      dockedPanel.bringToFront(view);
    }
    return true;
  }
  
  public boolean hideView(JView view) {
    // Returns true only when taskVs actually held the view.
    if (taskVs.remove(view)) {
      dockedPanel.remove(view);
      return true;
    }
    else {
      return false;
    }
  }
  
  /**
   * Tries the current task first, then switches through getTaskList in order and keeps the first
   * task where the view can be raised. For example, with tasks {A,B,C}, current C and the view in
   * B, it sets A and fails, then sets B and succeeds, so B stays active. If no task succeeds, the
   * original task is set back.
   */
  public boolean bringToFront(JView view) {
    boolean success = dockedPanel.bringToFront(view);
    if (!success) {
      String [] tasks = taskModule.getTaskList();
      String curTask = taskModule.getTask();
      int i = 0;      
      while (!success && i < tasks.length) {
        taskModule.setTask(tasks[i]);
        success = dockedPanel.bringToFront(view);
        i++;
      }
      
      if (!success) {
        taskModule.setTask(curTask);
      }
    }     
    return success;
  }
  
  public JView registerView(JView view) {
    // Keyed by the view's name; returns the view previously registered under that name, or null.
    return (JView) getViewMap().put(view.getName(), view);
  }
  
  protected void openTask(String task) {
    restoreSplitterPositions(task, getViewMap());
  }
  
  protected void closeTask(String task) {
    // Saves the closing task's positions before delegating to the superclass.
    saveSplitterPositions(task);
    super.closeTask(task);
  }
  
  private class SaveProfileListener implements ProfileListener {
    /**
     * Holds the exported "dockedLaF" subtree between the two callbacks.
     */
    private byte [] buffer;
    
    /**
     * Exports the layout subtree to buffer and then deletes the node from the outgoing profile.
     */
    public void profileChanging() {
      profileChanging = true;
      
      try {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Preferences prefs =  PrefProfile.applicationRoot().node("dockedLaF");
        prefs.exportSubtree(out);
        prefs.removeNode();
        buffer = out.toByteArray();
      } catch (BackingStoreException bse) {
        bse.printStackTrace();
      } catch (IOException ioe) {
        ioe.printStackTrace();
      }
    }
    
    public void profileChanged() {
      Preferences prefs = PrefProfile.applicationRoot();
      try {
        // The buffered layout is imported only when the new profile has no "dockedLaF" node of its
        // own.
        if (!prefs.nodeExists("dockedLaF")) {
          ByteArrayInputStream in = new ByteArrayInputStream(buffer);
          Preferences.importPreferences(in);
        }
      } catch (BackingStoreException bse) {
        bse.printStackTrace();
      } catch (IOException ioe) {
        ioe.printStackTrace();
      } catch (InvalidPreferencesFormatException ipfe) {
        ipfe.printStackTrace();
      }  
      
      // Cleared before restoring, because restoreSplitterPositions returns early while the flag is
      // set.
      profileChanging = false;
      
      restoreSplitterPositions(taskModule.getTask(), getViewMap());
    }
    
  }
}
