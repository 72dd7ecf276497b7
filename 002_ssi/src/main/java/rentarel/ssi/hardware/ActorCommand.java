/*
 * Turns a TCL command's key/value arguments into calls on a RobotProxy. Get, Status and Lock keys
 * are answered directly; otherwise the Action value is queued on the proxy, either waiting for and
 * returning the proxy's result or, with Async, attaching a completion handler. A failed
 * asynchronous action parks its error in a lock-guarded field. The next Action call queues and
 * waits on a no-op task, then reports and clears that error as a TclException. Each call enters
 * the "xtal" busy state and leaves it in a finally block.
 */
package rentarel.ssi.hardware;

import rentarel.ssi.core.Status;
import rentarel.ssi.core.tcl.Command;
import rentarel.ssi.core.tcl.TclParams;
import rentarel.ssi.core.util.concurrent.Task;
import rentarel.ssi.core.util.concurrent.TaskCompletionHandler;
import rentarel.ssi.robot.RobotProxy;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

//////////
/**
 * TCL command for basic automounter functions.
 */
public class ActorCommand extends Command
{
	private final RobotProxy proxy;
	/**
	 * errorLock guards lastError, which the completion handler writes and execute reads and
	 * clears. lastError holds one unreported asynchronous failure; a newer failure overwrites an
	 * older one.
	 */
	private final Object errorLock = new Object();
	private Exception lastError = null;


	public ActorCommand(RobotProxy proxy)
	{
		this.proxy = proxy;
	}


	/**
	 * Keys are tested in the order Get, Status, Lock, then Action, so a call carrying both Get and
	 * Action only performs the Get.
	 */
	protected void execute(final Interp interp, TclObject[] args) throws TclException
	{
		try {
			// Entered before argument parsing, so even a parse failure reaches the finally block
			// that leaves the busy state.
			Status.enterBusyState("xtal");

			// Get the parameters from the TCL command.
			TclParams params = TclParams.createFromStringValues(args);

			if (params.containsKey("Get")) {
				interp.setResult(proxy.get(params, params.getString("Get")));
			}
			else if (params.containsKey("Status")) {
				interp.setResult(proxy.status(params).toString());
			}
			else if (params.containsKey("Lock")) {
				String lockMode = params.getString("Lock");
				// Query returns the lock as "true" or "false". Release is queued without waiting
				// and sets no result. Any other mode, Acquire included, waits and returns the
				// proxy's result.
				if (lockMode.equals("Query"))
					interp.setResult(Boolean.toString(proxy.getRobotLock()));
				else if (lockMode.equals("Release"))
					proxy.queueAction(params);
				else {
					if (lockMode.equals("Acquire"))
						Status.dispatchMessage("Acquiring robot control lock", "StatusBar");
					interp.setResult(proxy.queueActionAndWait(params));
				}
			}
			else {
				// The status-bar messages below are picked by suffix in order, so Dismount is
				// tested before Mount and StopSoak before Soak; e.g. "StopSoak" shows "Moving
				// robot to ready position", not the soaking text.
				String action = params.getString("Action");

				// Execute a no-op as a "flush" so that if the last action
				// had an error, we will see it here.
				proxy.queueAndWait(
						new Task() {
							protected void run() {
							}
						}
				);

				// Read and clear happen together under the lock, so each asynchronous error is
				// reported exactly once, before this Action is queued.
				synchronized(errorLock) {
					if (lastError != null) {
						Exception error = lastError;
						lastError = null;

						throw new TclException(interp, error.toString());
					}
				}

				// Provide minimal feedback about what's going to happen.
				if (action.startsWith("Init"))
					Status.dispatchMessage("Initializing the robot", "StatusBar");
				else if (action.endsWith("Dismount"))
					Status.dispatchMessage("Dismounting", "StatusBar");
				else if (action.endsWith("Mount"))
					Status.dispatchMessage("Mounting", "StatusBar");
				else if (action.endsWith("StopSoak"))
					Status.dispatchMessage("Moving robot to ready position", "StatusBar");
				else if (action.endsWith("Soak"))
					Status.dispatchMessage("Soaking the end effector", "StatusBar");
				else if (action.endsWith("StopSoak"))
					Status.dispatchMessage("Moving robot to ready position", "StatusBar");
				else if (action.endsWith("Anneal"))
					Status.dispatchMessage("Annealing the sample", "StatusBar");
				else if (action.endsWith("Dry"))
					Status.dispatchMessage("Drying the end effector", "StatusBar");
				else if (action.equals("OpenDewar"))
					Status.dispatchMessage("Opening the dewar", "StatusBar");
				else if (action.equals("CloseDewar"))
					Status.dispatchMessage("Closing the dewar", "StatusBar");
				else if (action.endsWith("Run"))
					Status.dispatchMessage("Running robot program " + params.getString("Program"), "StatusBar");

				// Wait actions queue nothing of their own: after the flush above they return a
				// fixed "Robot Result = Ok", so they wait for earlier work and surface its error.
				if (action.startsWith("Wait")) {
					interp.setResult("Robot Result = Ok");
				}
				else if (params.containsKey("Async")) {
					// Be asynchronous...
					proxy.queueActionAndNotify(
							params,
							new TaskCompletionHandler() {
								// Only failures are recorded; a successful asynchronous action
								// leaves any pending error in place.
								public void handleCompletion(Task task) {
									if (task.hasError()) {
										synchronized(errorLock) {
											lastError = task.getError();
										}
									}
								}
							});
				}
				else {
					// ...else be synchronous
					interp.setResult(proxy.queueActionAndWait(params));
				}
			}
		}
		catch (Exception e) {
			// Every exception, including the TclException thrown for a parked error, is rewrapped
			// carrying only its message.
			throw new TclException(interp, e.getMessage());
		}
		finally {
			Status.exitBusyState("xtal");
		}
	}
}
