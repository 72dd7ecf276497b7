/*
 * Implements a Tcl command that turns key/value arguments into calls on Status. With an Action key
 * the value picks one Status call, and the other keys supply its arguments. Without an Action key
 * the command dispatches a Message, typed when a Type key is present. ExecuteInBusyState is the
 * only action that evaluates Tcl itself: it wraps a Script between entering and exiting a busy
 * state.
 */
package rentarel.ssi.core;

import rentarel.ssi.core.tcl.Command;
import rentarel.ssi.core.tcl.TclCommandArgs;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

/**
 * 
 * A scriptable command for working with the status API.
 *
 */
public class StatusCommand extends Command {

	/**
	 * Keys supported by this command.
	 * All the keys have a direct relationship with various {@link Status} API.
	 */
    public static final String ACTION_KEY = "Action";
    public static final String MESSAGE_KEY = "Message";
    public static final String DELAY_KEY = "Delay";
    public static final String MIN_KEY = "Min";
    public static final String MAX_KEY = "Max";
    public static final String TYPE_KEY = "Type";
    public static final String STEP_KEY = "Step";
    public static final String SCRIPT_KEY = "Script";

    /** Status API Actions*/
    public static final String START_TIMED_WORK_ACTION = "StartTimedWork";
    public static final String START_INCR_WORK_ACTION = "StartIncrementalWork";
    public static final String STEP_WORK_ACTION = "StepWork";
    public static final String STOP_WORK_ACTION = "StopWork";
    public static final String ENTER_BUSY_STATE_ACTION = "EnterBusyState";
    public static final String EXIT_BUSY_STATE_ACTION = "ExitBusyState";
    public static final String EXECUTE_IN_BUSY_STATE_ACTION = "ExecuteInBusyState";

    @Override
	protected void execute(Interp interp, TclObject[] objv)
			throws TclException {

		TclCommandArgs args = new TclCommandArgs(interp, objv);

		if (args.containsKey(ACTION_KEY)) {
			String action = args.getString(interp, ACTION_KEY);

			if (action.equals(START_TIMED_WORK_ACTION)) {

				Status.startTimedWork(args.getString(interp, MESSAGE_KEY), args
						.getInteger(interp, DELAY_KEY));

			} else if (action.equals(START_INCR_WORK_ACTION)) {

				// Min is optional and defaults to 0. Max and Message are always read. For example,
				// Max=10 alone starts work over 0..10.
				int min = 0;
				if (args.containsKey(MIN_KEY)) {
					min = args.getInteger(interp, MIN_KEY);
				}
				Status.startIncrementalWork(
						args.getString(interp, MESSAGE_KEY), min, args
								.getInteger(interp, MAX_KEY));

			} else if (action.equals(STEP_WORK_ACTION)) {

				// Step is optional and defaults to 1, so a bare StepWork advances the work by one
				// unit.
				int step = 1;
				if (args.containsKey(STEP_KEY)) {
					step = args.getInteger(interp, STEP_KEY);
				}
				Status.stepWork(step);

			} else if (action.equals(STOP_WORK_ACTION)) {

				Status.stopWork();

			} else if (action.equals(ENTER_BUSY_STATE_ACTION)) {

				Status.enterBusyState(args.getString(interp, TYPE_KEY));

			} else if (action.equals(EXIT_BUSY_STATE_ACTION)) {

				Status.exitBusyState(args.getString(interp, TYPE_KEY));

			} else if (action.equals(EXECUTE_IN_BUSY_STATE_ACTION)) {
				
				String type = args.getString(interp, TYPE_KEY);
				String script = args.getString(interp, SCRIPT_KEY);

				// The busy state is entered before the script runs. The finally block exits the
				// same type even when eval throws, so a failing script does not leave the busy
				// state set.
				Status.enterBusyState(type);
				try {
					interp.eval(script);
				} catch (TclException e) {
					throw e;
				} finally {
					Status.exitBusyState(type);
				}
			}
		} else {

			// A null type selects the one-argument dispatchMessage. Message is always required on
			// this path.
			String typeString = null;
			if (args.containsKey(TYPE_KEY)) {
				typeString = args.getString(interp, TYPE_KEY);
			}

			String messageString = args.getString(interp, MESSAGE_KEY);

			if (typeString == null) {
				Status.dispatchMessage(messageString);
			} else {
				Status.dispatchMessage(messageString, typeString);
			}
		}
	}

}
