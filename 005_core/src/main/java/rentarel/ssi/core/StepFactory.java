package rentarel.ssi.core;

import java.awt.Window;

import rentarel.ssi.core.step.DialogScriptStep;
import rentarel.ssi.core.step.DialogStep;
import rentarel.ssi.core.step.ScriptStep;
import rentarel.ssi.core.step.Step;
import rentarel.ssi.core.swing.JView;
import rentarel.ssi.core.tcl.TclThread;
import rentarel.ssi.core.util.Scriptable;

/**
 * 
 * Useful factory for creating various Steps, with some common fields being preset
 * for convenience.
 * 
 */
public class StepFactory {
	
	public static final String TCL_KEY_NAME = "Name";
	public static final String TCL_KEY_SCRIPT = "Script";
	public static final String TCL_KEY_CMD_MODEL = "CmdModel";
	public static final String TCL_KEY_DIALOG = "Dialog";
	public static final String TCL_KEY_CHILDREN = "Children";
	
	private final TclThread tclThread;
	private final Window window;
	
	/**
	 * Constructor for Step factory
	 * 
	 * @param tclThread  Thread to evaluate TCL script step in
	 * @param window     Parent window of the dialog steps
	 */
	public StepFactory(TclThread tclThread, Window window) {
		assert window != null;
		this.tclThread = tclThread;
		this.window = window;
	}
	
	/**
	 * Method to create a dialog step
	 * 
	 * @param stepName Name of the step
	 * @param view     JView that will be shown as the dialog step 
	 * @return the dialog step
	 */
	public Step createDialogStep(String stepName, JView view) {		
		DialogStep step = new DialogStep(stepName, window);
		step.setView(view);
		return step;
	}
	
	/**
	 * Method to create a script step with a given TCL script
	 * 
	 * @param stepName Name of the step
	 * @param script   TCL script body associated with this step  
	 * @return the script step
	 */
	public Step createScriptStep(String stepName, String script) {
		return createScriptStep(stepName, new DefaultScriptable(script));
	}
	
	/**
	 * Method to create a script step that evaluates the TCL script supplied
	 * by the given <code>Scriptable</code>.
	 * 
	 * @param stepName Name of the step
	 * @param script   <code>Scriptable</code> object that will be used by parent <code>Step</code>
	 *                 to retrieve the TCL script    
	 * @return the script step
	 */
	public Step createScriptStep(String stepName, Scriptable script) {
		assert tclThread != null;
		ScriptStep scriptStep = new ScriptStep(stepName, tclThread); 
		scriptStep.setScript(script);
		return scriptStep;
	}
	
	
	/**
	 * Convenience method for creating a Step that will show a dialog, and then evaluate
     * the given TCL script, once the dialog is closed.
	 * 
	 * @param stepName Name of the step
	 * @param view     JView to be shown to end user
	 * @param script   Plain-text TCL script 
	 * @return the dialog step with script
	 */
	public Step createDialogWithScriptStep(String stepName, JView view, String script){
		return createDialogWithScriptStep(stepName, view, new DefaultScriptable(script));
	}
	
	/**
	 * High level method for creating a Step that will show a dialog, and then evaluate
     * the given TCL <code>Scriptable</code> object, once the dialog is closed.
	 * 
	 * @param stepName Name of the step
	 * @param view     JView to be shown to end user
	 * @param script   <code>Scriptable</code> object supplying the TCL script
	 * @return the dialog step with script
	 */
	public Step createDialogWithScriptStep(String stepName, JView view, Scriptable script) {
		
		assert tclThread != null;
		
		DialogScriptStep dialogStep = 
			new DialogScriptStep( stepName, 
								  window, 
								  new ScriptStep(stepName, tclThread) );

		dialogStep.setView(view);
		
		dialogStep.setScript(script);
		return dialogStep;
	}
	
	private static class DefaultScriptable implements Scriptable{
		private final String script;
		
		public DefaultScriptable(String script){
			this.script = script;
		}
		public String getScript() {
			return script;
		}
	}

}
