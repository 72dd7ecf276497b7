package rentarel.ssi.core.step;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

import rentarel.ssi.core.swing.JView;
import rentarel.ssi.core.swing.JViewDialog;
import rentarel.ssi.core.tcl.TclListener;
import rentarel.ssi.core.tcl.TclThread;
import rentarel.ssi.core.tcl.TclThreadEvent;
import rentarel.ssi.core.util.Scriptable;

/**
 * The AbstractStep defines the methods necessary to create a step that can be
 * controlled by a TCL thread.
 */

public abstract class AbstractStep extends Step {

  /** 'Script' key **/
  public static final String SCRIPT = "Script";

  /** 'View key' **/
  public static final String VIEW = "View";

  /**
   * Listens for the completion of the script this step passed to eval.
   */
  private final TclListener tclListener = new TclListener() {
    public void eventProcessing(TclThreadEvent evt, Object requestor) {
    }

    public void eventCompleted(TclThreadEvent evt, Object requestor) {
      // Removing itself means each eval gets exactly one completion callback; eval adds the
      // listener again on every run.
      tclThread.removeTclListener(this, AbstractStep.this);
      eventCompletedInTcl(evt);
    }
  };

  /**
   * Handles the next action fired by the step's view.
   */
  private final ActionListener viewActionListener = new ActionListener() {
    public void actionPerformed(ActionEvent evt) {
      JView view = (JView) evt.getSource();
      // Removing itself on execute, cancel or close means each showDialog call completes once. A
      // cached dialog is shown again later, and without this its view would notify the step once
      // per earlier showing.
      if (JView.isExecute(evt) || JView.isCancel(evt) || JView.isClose(evt)) {
        view.removeActionListener(this);
      }
      actionPerformedOnView(evt);
    }
  };

  private final TclThread tclThread;

  private final Window parentWindow;

  /**
   * Dialogs keyed by view name, built once and reused on later showings.
   */
  private Map cachedDialogs = new HashMap(1);

  /**
   * Creates a new step with the specified name that will be evaluated by the
   * specified thread.
   */
  public AbstractStep(String name, TclThread tclThread) {
    this(name, tclThread, null);
  }

  /**
   * Creates a new step with the specified name that will be evaluated by the
   * specified thread.
   */
  public AbstractStep(String name, TclThread tclThread, Window parentWindow) {
    super(name);
    this.tclThread = tclThread;
    this.parentWindow = parentWindow;
  }

  /**
   * Sets the view to be used by the step, if any
   * 
   * @param jView
   *          The view to be associated with the step
   */
  public void setView(JView jView) {
    putValue(VIEW, jView);
  }

  /**
   * Returns the view associated with this step, if any
   * 
   * @return The view associated with this step, if any
   */
  public JView getView() {
    Object value = getValue(VIEW);
    return (value instanceof JView) ? (JView) value : null;
  }

  /**
   * Sets the script associated with this step
   * 
   * @param script
   *          The script of this step
   */
  public void setScript(Scriptable script) {
    putValue(SCRIPT, script);
  }

  /**
   * Gets the script associated with this step
   * 
   * @return The script
   */
  public Scriptable getScript() {
    Object value = getValue(SCRIPT);
    return (value instanceof Scriptable) ? (Scriptable) value : null;
  }

  /**
   * Executes the Tcl scriptable associated with this particular step
   * 
   * @see #getScript()
   */
  protected final void executeScript() {
    Scriptable script = getScript();
    if (script != null) {
      eval(script.getScript());
    } else {
      // Nothing will complete, so the step stops executing before it throws and can start again.
      setExecuting(false);
      throw new RuntimeException("Cannot execute null script for step " + getName());
    }
  }

  /**
   * Executes the Tcl script on the TclEventThread
   */
  protected final void eval(String script) {
    // The listener is added before eval, so a script that completes quickly still reaches it.
    tclThread.addTclListener(tclListener, this);
    tclThread.eval(script, this);
  }

  /**
   * Shows the dialog associated with this step.
   */
  protected final void showDialog() {
    JView view = getView();
    if (view != null) {
      showDialog(view);
    } else {
      throw new RuntimeException("Could not find the view for step \"" + getName() + "\"");
    }
  }

  /**
   * Shows the dialog associated with this step.
   */
  protected final void showDialog(JView view) {
    assert view != null;
    // A second view with the same name reuses the first view's dialog.
    JViewDialog dialog = (JViewDialog) cachedDialogs.get(view.getName());
    if (dialog == null) {
      // The parent must be a non-null Frame or Dialog the first time a view is shown; with
      // assertions off, anything else takes the Dialog cast.
      assert parentWindow != null;
      if (parentWindow instanceof Frame) {
        dialog = new JViewDialog((Frame) parentWindow, view);
      } else {
        assert parentWindow instanceof Dialog;
        dialog = new JViewDialog((Dialog) parentWindow, view);
      }
      cachedDialogs.put(view.getName(), dialog);
      // Packing and centring happen only on creation, so a reused dialog keeps its size and
      // position.
      dialog.pack();
      dialog.setLocationRelativeTo(parentWindow);
    }
    dialog.getView().addActionListener(viewActionListener);
    dialog.show();
  }

  /**
   * Notifies the caller on the EDT that an event has completed. The result is
   * successful for any completion code other than 1.
   */
  protected void eventCompletedInTcl(final TclThreadEvent evt) {
    // notifyCaller asserts it runs on the EDT, so it is posted there rather than called on the
    // thread delivering the event.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        notifyCaller(evt.getCompletionCode() != TclThreadEvent.ERROR);
      }
    });
  }

  /**
   * Perform an action as a response to the action including the view.
   * 
   * @param evt
   *          The action event that was sent to this step.
   * @see javax.swing.AbstractAction#actionPerformed(java.awt.event.ActionEvent)
   */
  protected void actionPerformedOnView(ActionEvent evt) {
    if (JView.isExecute(evt)) {
      // Completion is reported later through the Tcl listener, not here.
      executeScript();
    } else if (JView.isCancel(evt)) {
      notifyCaller(false);
    } else if (JView.isClose(evt)) {
      // Any other command is ignored, and the step stays executing.
      notifyCaller(true);
    }
  }

}
