package rentarel.ssi.core.step;

import javax.swing.SwingUtilities;

import org.apache.log4j.Level;

import rentarel.ssi.core.tcl.TclListener;
import rentarel.ssi.core.tcl.TclThread;
import rentarel.ssi.core.tcl.TclThreadEvent;
import rentarel.ssi.core.util.Scriptable;

/**
 * A step that has a script associated with it. The script is by default
 * evaluated with an error level.
 */

public class ScriptStep extends Step {

  /** 'Script' key **/
  public static final String SCRIPT = "Script";

  /**
   * Listens for the completion of the script this step passed to eval.
   */
  private final TclListener tclListener = new TclListener() {
    public void eventProcessing(TclThreadEvent evt, Object requestor) {
    }

    public void eventCompleted(TclThreadEvent evt, Object requestor) {
      // Removing itself means each eval gets exactly one completion callback; eval adds the
      // listener again on every run.
      tclThread.removeTclListener(this, ScriptStep.this);
      eventCompletedInTcl(evt);
    }
  };

  private final TclThread tclThread;

  /**
   * This level is passed to the Tcl thread with every eval.
   */
  private Level level = Level.ERROR;

  /**
   * Creates a new step with the specified name that will be evaluated by the
   * specified thread.
   */
  public ScriptStep(String name, TclThread tclThread) {
    super(name);
    this.tclThread = tclThread;
  }

  /**
   * Creates a new step with the specified name that will be evaluated by the
   * specified thread.
   */
  public ScriptStep(String name, TclThread tclThread, Scriptable script) {
    super(name);
    this.tclThread = tclThread;
    putValue(SCRIPT, script);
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
   * Returns the level with which the script of this step is evaluated.
   */
  public Level getLevel() {
    return level;
  }

  /**
   * Sets the level of the script associated with this step
   */
  public void setLevel(Level level) {
    this.level = level;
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
    tclThread.eval(script, this, level);
  }

  /**
   * Stores the error message or the result of the completed event and notifies
   * the caller on the EDT. The result is successful unless the event had an
   * error.
   */
  protected void eventCompletedInTcl(final TclThreadEvent evt) {
    // notifyCaller asserts it runs on the EDT, so completion is posted there.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        boolean hadError = evt.hadError();

        // The matching key is written and the other is cleared, so no outcome of an earlier run remains.
        // Both are stored before notifyCaller, so the caller can read them in executionComplete.
        if (hadError) {
          putValue(RESULT, null);
          putValue(ERROR, evt.getErrorMessage());
        } else {
          putValue(ERROR, null);
          putValue(RESULT, evt.getResult());
        }

        notifyCaller(!hadError);
      }
    });
  }

  /**
   * Executes the step
   */
  protected void execute() {
    executeScript();
  }

}
