/*
 * Exposes a Gonio to TCL. Get returns one state value, and Status returns a flat list of name,
 * "=", value triples. Action maps Move, Init or MoveToMountPosition to a command name and argument
 * array for the gonio's performAction. Synchronous actions run inside the "xtal" busy state, turn
 * failures into TclExceptions and then return the Init and Phi state. With Async, the pair goes to
 * executeInBackground and asyncExecute later runs it, reporting failures only as status messages.
 * State and axis names are lower-cased before they reach the gonio.
 */
package rentarel.ssi.hardware;

import rentarel.ssi.actor.gonio.Gonio;
import rentarel.ssi.core.Status;
import rentarel.ssi.core.tcl.AsyncCommand;
import rentarel.ssi.core.tcl.TclCommandArgs;
import rentarel.ssi.core.tcl.TclThread;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;
import tcl.lang.TclString;

public class GripGonioCommand extends AsyncCommand
{
	private String error = null;
	private final Gonio gonio;

	public GripGonioCommand(Gonio gonio)
	{
		this.gonio = gonio;

		if (error != null)
			Status.dispatchMessage("Gonio: " + error, "Error");
	}

	protected void execute(Interp interp, TclObject[] args)
		throws TclException
	{
		// A recorded error short-circuits every call: it is printed to standard error and the TCL
		// result is left untouched.
		if (error != null) {
			System.err.println(error);
			return;
		}

		TclCommandArgs xargs = new TclCommandArgs(interp, args);

		// Keys are tested in the order Get, Status, then Action.
		if (xargs.containsKey("Get")) {
			String param = xargs.getString(interp, "Get");
			interp.setResult(getState(interp, param));
			return;
		}
		else if (xargs.containsKey("Status")) {
			// Each named state adds three elements; e.g. a list {Init Phi} yields "Init = v1 Phi =
			// v2".
			String[] params = xargs.getStringList(interp, "Status");
			TclObject result = TclList.newInstance();
			for (int i = 0; i < params.length; i++) {
				appendToStatus(interp, result, params[i]);
			}
			interp.setResult(result);
			return;
		}
		else {
			String action = xargs.getString(interp, "Action");
			String command = null;
			Object[] commandArgs = null;
			String statusText = null;

			if (action.equals("Move")) {
				String axis = xargs.getString(interp, "Axis");
				double position = xargs.getDouble(interp, "Position");
				command = "move";
				// The gonio receives the lower-cased axis while the status text keeps the caller's
				// spelling; e.g. Axis Phi, Position 90 becomes move("phi", 90.0).
				commandArgs = new Object[] {axis.toLowerCase(), new Double(position)};
				statusText = "Moving goniometer " + axis + " axis...";
			}
			else if (action.equals("Init")) {
				command = "init";
				commandArgs = null;
				statusText = "Initializing goniometer...";
			}
			else if (action.equals("MoveToMountPosition")) {
				command = "moveToMountPosition";
				commandArgs = null;
				statusText = "Moving goniometer to mount position...";
			}
			else {
				// An unknown action is rejected before the gonio is touched or the busy state is
				// entered.
				throw new TclException(interp, "unknown action '" + action + "'");
			}

			if (xargs.containsKey("Async")) {
				// The two-element array is unpacked by asyncExecute in the same order (command,
				// then argument array); no status text or busy state is used on this path.
				executeInBackground(interp, 0, new Object[] {command, commandArgs});
			}
			else {
				if (statusText != null) {
					Status.enterBusyState("xtal");
					Status.dispatchMessage(statusText, "StatusBar");
				}
				// The finally block leaves the busy state even when performAction throws, so the
				// failure reaches TCL without leaving the state stuck.
				try {
					performAction(interp, command, commandArgs);
				}
				finally {
					if (statusText != null)
						Status.exitBusyState("xtal");
				}

				// Return the Init and Phi status.
				TclObject result = TclList.newInstance();
				appendToStatus(interp, result, "Init");
				appendToStatus(interp, result, "Phi");
				interp.setResult(result);
			}
		}
	}


	/**
	 * Runs after the TCL call has returned, so there is no interpreter result. Exceptions reach
	 * the user only as an Error status message.
	 */
	protected void asyncExecute(int id, Object[] commandArgs)
	{
		System.out.println("GripGonioCommand executing asynchronously");

		try {
			gonio.performAction((String)commandArgs[0], (Object[])commandArgs[1]);
		}
		catch (Exception e) {
			// Errors are reported to the user here.
			Status.dispatchMessage("Gonio: performAction failed: " + e.getMessage(), "Error");
		}
	}


	/**
	 * A null state becomes the string "Unknown"; other values are converted by TclThread. Any
	 * exception is rewrapped with a "getState failed:" prefix.
	 */
	private TclObject getState(Interp interp, String param)
		throws TclException
	{
		TclObject obj = null;
		try {
			Object value = gonio.getState(param.toLowerCase());
			if (value == null)
				obj = TclString.newInstance("Unknown");
			else
				obj = TclThread.convertToTclObject(interp, value);
		}
		catch (Exception e) {
			throw new TclException(
					interp, "getState failed: " + e.getMessage());
		}
		return obj;
	}


	private void performAction(Interp interp, String command, Object[] commandArgs)
		throws TclException
	{
		try {
			gonio.performAction(command, commandArgs);
		}
		catch (Exception e) {
			throw new TclException(
					interp, "performAction failed: " + e.getMessage());
		}
	}


	/**
	 * Appends name, "=" and value. If the state lookup throws, the exception aborts the whole
	 * command, so the partial list is never returned.
	 */
	private void appendToStatus(Interp interp, TclObject status, String param)
		throws TclException
	{
		TclList.append(interp, status, TclString.newInstance(param));
		TclList.append(interp, status, TclString.newInstance("="));
		getState(interp, param);
		TclList.append(interp, status, getState(interp, param));
	}
}
