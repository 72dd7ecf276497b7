package rentarel.ssi.core.step;

import java.awt.Window;
import java.awt.event.ActionEvent;

import rentarel.ssi.core.swing.JView;
import rentarel.ssi.core.util.Scriptable;

/**
 * A class capable of showing a dialog associated with the step
 */
public class DialogScriptStep extends DialogStep {

  /**
   * The script step keeps its own executing flag, separate from this step's.
   */
  protected final ScriptStep scriptStep;

  /**
   * Creates a new Step with the specified name and window parent
   * 
   * @param name
   *          The name of the step
   * @param parentWindow
   *          The parent window of this step, or null
   */
  public DialogScriptStep(String name, Window parentWindow, ScriptStep scriptStep) {
    super(name, parentWindow);
    this.scriptStep = scriptStep;
  }

  /**
   * Sets the script associated with this step
   * 
   * @param script
   *          The script of this step
   */
  public void setScript(Scriptable script) {
    scriptStep.setScript(script);
  }

  /**
   * Gets the script associated with this step
   * 
   * @return The script
   */
  public Scriptable getScript() {
    return scriptStep.getScript();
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
      // If the script step is still running, this throws IllegalStateException. Its result is
      // forwarded as this step's result.
      scriptStep.executeAndNotify(new StepCaller() {
        public void executionComplete(Step step, boolean successful) {
          notifyCaller(successful);
        }
      });
    } else if (JView.isCancel(evt)) {
      notifyCaller(false);
    } else if (JView.isClose(evt)) {
      notifyCaller(true);
    }
  }

  protected void execute() {
    // In "Quick" mode the dialog is skipped, and the script step receives this step's caller
    // directly. Any other value, including null, shows the dialog.
    if ("Quick".equals(getValue("Mode"))) {
      scriptStep.executeAndNotify(getCaller());
    } else {
      super.execute();
    }
  }

}
