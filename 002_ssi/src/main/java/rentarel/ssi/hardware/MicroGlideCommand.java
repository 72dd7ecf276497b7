/*
 * Exposes a three-axis stage to Tcl. Get and Status read the stage's positions and its initialized
 * flag. Actions initialize, home, move and send the stage to its mount position, either in the
 * foreground or on AsyncCommand's background thread. A foreground action first joins any pending
 * background action, posts a status bar message, runs the action and returns a status list. Wait
 * joins the background work and reports a stored background failure as a Tcl error. Each action is
 * bracketed by the "xtal" busy state.
 */
package rentarel.ssi.hardware;

import rentarel.ssi.actor.stage.Stage;
import rentarel.ssi.core.Status;
import rentarel.ssi.core.tcl.AsyncCommand;
import rentarel.ssi.core.tcl.TclCommandArgs;
import rentarel.ssi.core.util.HardwareException;
import rentarel.ssi.grip.Instrument;

import tcl.lang.Interp;
import tcl.lang.TclBoolean;
import tcl.lang.TclException;
import tcl.lang.TclInteger;
import tcl.lang.TclList;
import tcl.lang.TclObject;
import tcl.lang.TclString;

/**
 * MicroGlide Tcl command.
 */
public class MicroGlideCommand extends AsyncCommand {

	/**
	 * Keys that Get and Status accept. In get, the axis keys match case-insensitively, Init
	 * matches by prefix and Position must match exactly.
	 */
	public static final String X_AXIS_KEY = "X";
	public static final String Y_AXIS_KEY = "Y";
	public static final String Z_AXIS_KEY = "Z";
	public static final String INITIALIZED_KEY = "Init";
	public static final String POSITION_KEY = "Position";

	/**
	 * Action IDs carried through executeInBackground to asyncExecute, and then to the switch in
	 * performAction.
	 */
	static final int HOME = 0;
	static final int INIT = 1;
	static final int MOVE = 2;
	static final int MOUNT_POSITION = 3;

	/**
	 * The stage that receives every query and action.
	 */
	private final Stage microGlide;

	/** The failure of the last background action, reported and cleared by Wait. */
	private HardwareException asyncError = null;

	public MicroGlideCommand(final Stage microGlide) {
		this.microGlide = microGlide;
	}

	@Override
	protected void execute(final Interp ip, final TclObject[] v) throws TclException {
		// Keys are checked in a fixed order: Get, then Status, then Action. The first one present
		// wins, so a call with both Get and Action only reads a value.
		final TclCommandArgs args = new TclCommandArgs(ip, v);

		// get = name get = <key>
		if (args.containsKey("Get")) {
			ip.setResult(get(ip, args.getString(ip, "Get")));
			return;
		}

		// Status key1 key2 ... keyn
		if (args.containsKey("Status")) {
			// For example, "Status X Init" yields the list {X = 120 Init = 1}, where each value
			// comes from get.
			final String[] keys = args.getStringList(ip, "Status");
			final TclObject result = TclList.newInstance();
			for (int i = 0; i < keys.length; i++) {
				appendToStatus(ip, result, keys[i]);
			}
			ip.setResult(result);
			return;
		}

		// action = Wait == Join.
		// We can only ask if finished or wait until finished.
		final String action = args.getString(ip, "Action");
		// Wait is handled before Async is read, so Async has no effect on it. The busy state
		// covers only the join.
		if (action.equalsIgnoreCase("Wait")) {
			Status.enterBusyState("xtal");
			join();
			Status.exitBusyState("xtal");
			// The error is copied and cleared before the throw, so a later Wait does not report
			// the same failure again.
			if (asyncError != null) {
				final HardwareException e = asyncError;
				asyncError = null;
				throw new TclException(ip, e.getMessage());
			}
			return;
		}

		// Action = Keywords
		boolean async = false;
		if (args.containsKey("Async")) {
			async = args.getBoolean(ip, "Async");
		}

		try {
			// The finally below leaves the busy state even when a bad axis, a bad position or an
			// unknown action throws.
			Status.enterBusyState("xtal");

			// INIT
			if (action.startsWith(INITIALIZED_KEY)) {
				if (async) {
					executeInBackground(ip, INIT, null);
				} else {
					// Joining first keeps a foreground action from running on the stage at the
					// same time as a background one.
					join();
					Status.dispatchMessage("Homing all stage axes",
							"StatusBar");
					performAction(INIT, null);
					final TclObject result = TclList.newInstance();
					appendToStatus(ip, result, INITIALIZED_KEY);
					appendToStatus(ip, result, POSITION_KEY);
					ip.setResult(result);
				}
			} // Home
			else if (action.equals("Home")) {
				int actionID;
				Object[] actionArgs;
				String statusMsg;
				// Without an Axis key, Home homes every axis through INIT. With one, it homes only
				// that axis through HOME.
				if (!args.containsKey("Axis")) {
					actionID = INIT;
					actionArgs = null;
					statusMsg = "Homing stage";
				} else {
					actionID = HOME;
					// parseAxis looks only at the first character, so "x" and "xyz" both select X.
					final char axis = parseAxis(ip, args
							.getString(ip, "Axis"));
					actionArgs = new Object[] { new Character(axis) };
					statusMsg = "Homing " + axis + " stage axis";
				}

				// execute
				if (async) {
					executeInBackground(ip, actionID, actionArgs);
				} else {
					join();
					Status.dispatchMessage(statusMsg, "StatusBar");
					performAction(actionID, actionArgs);
					final TclObject result = TclList.newInstance();
					appendToStatus(ip, result, POSITION_KEY);
					ip.setResult(result);
				}
			} // Move
			else if (action.equals("Move")) {
				// determine axis
				final char axis = parseAxis(ip, args
						.getString(ip, "Axis"));
				// determine position
				final int position = args.getInteger(ip,
						"Position");
				// The bounds are inclusive and are checked before any stage call, so an
				// out-of-range value never reaches the hardware.
				if ((position < Instrument.MIN_STAGE_POSITION)
						|| (position > Instrument.MAX_STAGE_POSITION)) {
					throw new TclException(ip, "bad position value \""
							+ position + "\": must be an integer from -3000 to 3000");
				}
				// set arguments
				final Object[] actionArgs = { new Character(axis),
						new Integer(position) };

				// execute
				if (async) {
					executeInBackground(ip, MOVE, actionArgs);
				} else {
					join();
					final String statusMsg = "Moving " + axis + " stage axis";
					Status.dispatchMessage(statusMsg, "StatusBar");
					performAction(MOVE, actionArgs);
					final TclObject result = TclList.newInstance();
					appendToStatus(ip, result, POSITION_KEY);
					ip.setResult(result);
				}
			}

			// MoveTo Mount Position
			else if (action.equals("MountPosition")) {
				// execute
				if (async) {
					executeInBackground(ip, MOUNT_POSITION, null);
				} else {
					join();
					Status.dispatchMessage("Moving stage to mount position",
							"StatusBar");
					performAction(MOUNT_POSITION, null);
					final TclObject result = TclList.newInstance();
					appendToStatus(ip, result, POSITION_KEY);
					ip.setResult(result);
				}
			} else {
				throw new TclException(ip, "Unknown action \"" + action + "\"");
			}
		} catch (final HardwareException e) {
			// A hardware failure in a foreground action becomes a Tcl error with the same message.
			throw new TclException(ip, e.getMessage());
		} finally {
			Status.exitBusyState("xtal");
		}
	}

	/**
	 * Called by AsyncCommand after this command is issued in background.
	 */
	@Override
	protected void asyncExecute(final int actionID, final Object[] actionArgs) {
		try {
			// A failure is printed to stderr and kept for Wait, which reports it as a Tcl error.
			performAction(actionID, actionArgs);
		} catch (final HardwareException e) {
			System.err.println(e.getMessage());
			asyncError = e;
		}
	}

	/**
	 * Argument layout: HOME takes {Character axis}, MOVE takes {Character axis, Integer position},
	 * and INIT and MOUNT_POSITION take null. An unknown ID does nothing.
	 */
	protected void performAction(final int actionID, final Object[] actionArgs)
			throws HardwareException {
		switch (actionID) {
		case HOME:
			microGlide.home(((Character) actionArgs[0]).charValue());
			break;
		case INIT:
			microGlide.initialize();
			break;
		case MOVE:
			microGlide.move(((Character) actionArgs[0]).charValue(),
					((Integer) actionArgs[1]).intValue());
			break;
		case MOUNT_POSITION:
			microGlide.moveToMount();
			break;
		}
	}

	// test the giving Axis String data is "X" "Y" "Z".
	private char parseAxis(final Interp ip, final String data)
			throws TclException {
		// The empty check must come before charAt(0), which would otherwise throw on an empty
		// string.
		if (data.length() == 0) {
			throw new TclException(ip, "bad axis \"\": must be X, Y or Z");
		}
		final char axis = Character.toUpperCase(data.charAt(0));
		if (axis != 'X' && axis != 'Y' && axis != 'Z') {
			throw new TclException(ip, "bad axis \"" + axis
					+ "\": must be X, Y or Z");
		}
		return axis;
	}

	/**
	 * Position calls get once for each axis and returns {x y z}. Any other key that matches
	 * nothing becomes a Tcl error.
	 */
	private TclObject get(final Interp ip, final String key)
			throws TclException {
		if (key.equalsIgnoreCase(X_AXIS_KEY)) {
			return TclInteger.newInstance(microGlide.getX());
		} else if (key.equalsIgnoreCase(Y_AXIS_KEY)) {
			return TclInteger.newInstance(microGlide.getY());
		} else if (key.equalsIgnoreCase(Z_AXIS_KEY)) {
			return TclInteger.newInstance(microGlide.getZ());
		} else if (key.startsWith(INITIALIZED_KEY)) {
			return TclBoolean.newInstance(microGlide.isInitialized());
		} else if (key.equals(POSITION_KEY)) {
			final TclObject tclObject = TclList.newInstance();
			TclList.append(ip, tclObject, get(ip, X_AXIS_KEY));
			TclList.append(ip, tclObject, get(ip, Y_AXIS_KEY));
			TclList.append(ip, tclObject, get(ip, Z_AXIS_KEY));
			return tclObject;
		}

		throw new TclException(ip, "Unknown status key \"" + key + "\"");
	}

	// append result to TclList
	private void appendToStatus(final Interp ip, final TclObject tclObject,
			final String key) throws TclException {
		String keyString;
		// A one-letter key is uppercased so it is reported as "X", "Y" or "Z". Longer keys keep
		// their case, so the label echoes exactly what was passed in.
		if (key.length() == 1)
			keyString = key.toUpperCase();
		else
			keyString = key;

		TclList.append(ip, tclObject, TclString.newInstance(keyString));
		TclList.append(ip, tclObject, TclString.newInstance("="));
		TclList.append(ip, tclObject, get(ip, keyString));
	}
}
