/*
 * Forwards goniometer requests from Tcl to an external server process, using line-based text
 * streams. On the first call it connects, using the configured server path and port, and keeps the
 * reader and writer for later calls. Get and Status send "GetInstrumentParameters" and extract phi
 * from the parsed reply. Actions and raw RemoteCommand strings go through executeCommand, which
 * either runs them synchronously or hands them to asyncExecute. remoteExecute writes one command
 * and reads until the line that marks the command as finished.
 */
package rentarel.ssi.hardware;

import java.io.IOException;

import rentarel.ssi.actor.ActorUtils;
import rentarel.ssi.core.comm.TextReader;
import rentarel.ssi.core.comm.TextWriter;
import rentarel.ssi.core.tcl.ServerCommand;
import rentarel.ssi.core.tcl.TclCommandArgs;
import rentarel.ssi.core.tcl.TclParams;
import rentarel.ssi.core.tcl.TclParseException;
import rentarel.ssi.core.util.Configuration;
import rentarel.ssi.core.util.Hardware;
import rentarel.ssi.core.util.HardwareException;

import tcl.lang.Interp;
import tcl.lang.TclBoolean;
import tcl.lang.TclDouble;
import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;
import tcl.lang.TclString;

/**
 * This class sends commands to the gonio server
 * 
 */
public class RemoteGonioCommand extends ServerCommand {
	static final String SERVER_PATH = "serverPath";
	static final String SERVER_PORT = "serverPort";

	/**
	 * Read once, when the object is created. The constructor takes the server path and port from
	 * it.
	 */
	private final Configuration config = ActorUtils.getConfiguration();
	private TextReader reader;
	private TextWriter writer;

	public RemoteGonioCommand() {
		// fix server path
		final String serverPath = config.get(SERVER_PATH, Hardware
				.getAbsolutePath("GonioServer.exe"));

		// fix server port
		final int port = config.getInt(SERVER_PORT, 8050);

		setServerCommand(new String[] { serverPath });
		setServerPort(port);
	}

	protected void execute(final Interp ip, final TclObject[] v)
			throws TclException {

		// The streams are wrapped only when a new connection is made, and are reused while it
		// stays open.
		if (!isConnected()) {
			connect(ip, getServerCommand(), getServerPort());

			reader = new TextReader(getInputStream(ip));
			writer = new TextWriter(getOutputStream(ip));
		}
		final TclCommandArgs args = new TclCommandArgs(ip, v);

		try {
			// get = name get = <key>
			if (args.containsKey("Get")) {
				// Each Get asks the server for fresh parameters. Nothing is cached between calls.
				final String response = executeCommand(ip, false,
						"GetInstrumentParameters");
				final TclParams status = new TclParams(response);
				ip.setResult(get(ip, status, args
						.getString(ip, "Get")));
				return;
			}

			// Status key1 key2 ... keyn
			if (args.containsKey("Status")) {
				final String[] keys = args.getStringList(ip,
						"Status");
				final TclObject result = TclList.newInstance();
				final String response = executeCommand(ip, false,
						"GetInstrumentParameters");
				final TclParams status = new TclParams(response);
				for (int i = 0; i < keys.length; i++) {
					appendToStatus(ip, result, status, keys[i]);
				}
				ip.setResult(result);
				return;
			}

		} catch (final TclParseException e) {
			// from parsing the server response
			throw new TclException(ip, "Unable to parse response from server: "
					+ e.getMessage());
		}

		// Action = Keywords
		boolean async = false;
		if (args.containsKey("Async")) {
			async = args.getBoolean(ip, "Async");
		}

		// RemoteCommand takes precedence over Action. The raw reply becomes the Tcl result, which
		// is null when the command runs async.
		if (args.containsKey("RemoteCommand")) {
			ip.setResult(executeCommand(ip, async, args.getString(ip,
					"RemoteCommand")));
		} else {
			final String action = args.getString(ip, "Action");
			if (action.startsWith("Init")) {
				ip
						.setResult(executeCommand(ip, async,
								"Init Device = CrysGonio Plate = One Erase = Off"));
			} else if (action.equals("Move")) {
				// Example: Axis = phi and Position = 90 send "MoveCrys NumCrysTransAxes = 0
				// NumCrysRotAxes = 1 CrysRotAxisNames = phi CrysRotAxisPositions = 90.0".
				ip.setResult(executeCommand(ip, async, buildMoveAxisString(
						args.getString(ip, "Axis"), args
								.getDouble(ip, "Position"))));
			} else {
				throw new TclException(ip, "Unknown action \"" + action + "\"");
			}
		}
	}

	/**
	 * Called by AsyncCommand after this command is issued in background.
	 */
	@Override
	protected void asyncExecute(final int id, final Object[] commandArgs) {
		try {
			// commandArgs[0] is the command string packed by executeCommand, and the action ID is ignored.
			remoteExecute((String) commandArgs[0]);
		} catch (final HardwareException e) {
			if (isConnected())
				System.err.println("Error communicating with server: "
						+ e.getMessage());
			else
				System.err.println("Disconnected from server: "
						+ e.getMessage());
		}
	}

	/**
	 * Runs the given server command
	 * 
	 * @param ip
	 *            The Tcl interpreter
	 * @param async
	 *            Whether the command should be executed asynchronously
	 * @param command
	 *            The server command to execute
	 * @return If executed synchronously, the response
	 * @throws TclException
	 */
	String executeCommand(final Interp ip, final boolean async,
			final String command) throws TclException {
		if (async) {
			// The action ID 0 is not used. The command string is the only element of the array.
			executeInBackground(ip, 0, new Object[] { command.toString() });
			return null;
		}

		try {
			return remoteExecute(command.toString());
		} catch (final HardwareException e) {
			if (isConnected())
				throw new TclException(ip, "Error communicating with server: "
						+ e.getMessage());
			else
				throw new TclException(ip, "Disconnected from server: "
						+ e.getMessage());
		}
	}

	/**
	 * Writes the command, then returns the last line read before the finish line, with any "UID "
	 * prefix dropped. If no such line arrives, it returns the finish line itself. For example,
	 * "UID 42 Ready" followed by "RAXISCommandFinished Result = Success" returns "42 Ready". A
	 * Result other than Success throws the server's ErrorMessage.
	 */
	private String remoteExecute(final String command)
			throws HardwareException {
		String line = null;
		String previousResponse = null;

		try {
			writer.write(command);

			boolean done = false;
			// Once the finish line is seen, the loop keeps reading and discarding lines while more
			// are already buffered. This stops leftover output from being taken as the reply to
			// the next command.
			while (!done || reader.ready()) {
				if (done) {
					reader.readLine();
					continue;
				}
				line = reader.readLine();

				// Check for commmand finished results messages.
				if (line.startsWith("RAXISCommandFinished")) {
					done = true;

					try {
						final TclParams parsedLine = new TclParams(line);
						if (!parsedLine.getString("Result").equalsIgnoreCase(
								"Success")) {
							throw new HardwareException(parsedLine
									.getString("ErrorMessage"));
						}
					} catch (final TclParseException e) {
						// ignore
					}

					continue;
				}

				previousResponse = line;
			}

			if (previousResponse == null)
				return line;
			else {
				// Strip a leading "UID " prefix from the response.
				if (previousResponse.startsWith("UID ")) {
					return previousResponse.substring(4);
				} else {
					return previousResponse;
				}
			}
		} catch (final IOException e) {
			// An I/O failure is wrapped so callers deal with a single exception type,
			// HardwareException.
			throw new HardwareException(e.getMessage());
		}
	}

	private TclObject get(final Interp ip, final TclParams status,
			final String key) throws TclException {
		// Phi is the entry of CrysRotAxisPositions at the same index as the name "phi"
		// (case-insensitive) in CrysRotAxisNames. It is returned as a double when numeric,
		// otherwise as the raw string, and as "Unknown" when the arrays cannot be parsed.
		if (key.equalsIgnoreCase("Phi")) {
			try {
				final String[] axisNames = status
						.getStringArray("CrysRotAxisNames");
				final String[] axisPositions = status
						.getStringArray("CrysRotAxisPositions");

				for (int i = 0; i < axisNames.length; i++) {
					if (axisNames[i].equalsIgnoreCase("phi")) {
						try {
							return TclDouble.newInstance(Double
									.parseDouble(axisPositions[i]));
						} catch (final NumberFormatException e) {
							return TclString.newInstance(axisPositions[i]);
						}
					}
				}
			} catch (final TclParseException e) {
				// phi position unknown
				return TclString.newInstance("Unknown");
			}
		} else if (key.startsWith("Init")) {
			// Init reports true whenever the Phi lookup gives anything other than "Unknown".
			return TclBoolean.newInstance(!get(ip, status, "Phi").toString()
					.equalsIgnoreCase("Unknown"));
		}

		throw new TclException(ip, "Unknown status key \"" + key + "\"");
	}

	// append result to TclList
	private void appendToStatus(final Interp ip, final TclObject object,
			final TclParams status, final String key) throws TclException {
		TclList.append(ip, object, TclString.newInstance(key));
		TclList.append(ip, object, TclString.newInstance("="));
		TclList.append(ip, object, get(ip, status, key));
	}

	/**
	 * Only "z" is treated as a translation axis. Every other name is sent as a rotation axis, and
	 * position is written in Java's double format, for example 1.5.
	 */
	private String buildMoveAxisString(String axis, double position) {
		if (axis.equalsIgnoreCase("z")) {
			return "MoveCrys NumCrysTransAxes = 1 NumCrysRotAxes = 0 CrysTransAxisNames = "
					+ axis + " CrysTransAxisPositions = " + position;
		} else {
			return "MoveCrys NumCrysTransAxes = 0 NumCrysRotAxes = 1 CrysRotAxisNames = "
					+ axis
					+ " CrysRotAxisPositions = "
					+ position;
		}
	}
}
