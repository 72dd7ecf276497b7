package rentarel.ssi.instrument;

import java.io.File;
import java.util.Set;

import org.apache.log4j.Logger;

import rentarel.ssi.core.comm.TclServerProxy;
import rentarel.ssi.core.tcl.Command;
import rentarel.ssi.core.tcl.KeyNotFoundException;
import rentarel.ssi.core.tcl.TclParams;
import rentarel.ssi.core.tcl.TclParseException;
import rentarel.ssi.corex.singlextal.ScanTclCodec;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclObject;

/**
 * This interface provides a simple wrapper around instrument calls, using the
 * rentarel.ssi.core.tcl.Command interface.
 * <p>
 * This command allows third parties to go through a single interface to
 * interact with the Instrument without having to be tightly coupled to the
 * znet and xnet packages.
 * <p>
 * Changes to Instrument implementations should be relatively independent from
 * using applications.
 * @see rentarel.ssi.core.tcl.Command
 * 
 */

public class InstrumentCommand extends Command {
	private static final Logger LOGGER = Logger
			.getLogger(InstrumentCommand.class);

	public static final String NEEDS_INIT = "NeedsInitialization";

	public static final String CHANGE_WORKING_DIR = "ChangeWorkingDirectory";

	public static final String COLLECT_IMAGES = "CollectImages";

	protected final TclServerProxy proxy;

	private ScanTclCodec codec = null;

	/**
	 * Creates a command that forwards instrument calls to the given proxy.
	 */
	public InstrumentCommand(TclServerProxy proxy) {
		this.proxy = proxy;
	}

	/**
	 * Sets the codec used to decode the CollectImages command. setCodec() must
	 * be called before executing CollectImages.
	 */
	public void setCodec(ScanTclCodec codec) {
		this.codec = codec;
	}

	/**
	 * This method translates between an Instrument execution and the
	 * rentarel.ssi.core.tcl.Command.execute method.
	 * <p>
	 * NOTE: the Instrument wrapper has a special secondary command,
	 * "NeedsInitialization". This allows Tcl commands to find out during
	 * initialization, whether the instrument needs initialization or not.
	 * <p>
	 * 
	 * @see Interp
	 * @throws TclException
	 */
	protected void execute(final Interp interp, TclObject[] objv)
			throws TclException {
		try {
			InstrTclParams params = new InstrTclParams(objv);

			final int waitTime = params.getWaitTime();
			boolean async = params.getAsync();
			final boolean immediate = params.getImmediate();

			// ASK THE INSTRUMENT WHETHER IT NEEDS INITIALIZATION
			if (params.getAction().equals(NEEDS_INIT)) {
				TclParams response = proxy.execute(new TclParams(NEEDS_INIT));
				if (response.containsKey(NEEDS_INIT)) {
					interp.setResult(response.getBoolean(NEEDS_INIT));
				} else {
					LOGGER
							.warn("Using old instrument server API with NeedsInitialization returning 1 or 0.  Defaulting to true.");
					interp.setResult(1);
				}
				return;
			}
			// The directory is created or checked locally first; the command is then still
			// forwarded to the instrument.
			if (params.getAction().equals(CHANGE_WORKING_DIR)) {
				// create the directory
				File dir = new File(params.getString("Directory"), "");
				if (!dir.exists()) {
					if (!dir.mkdirs()) {
						// failed to create dir
						throw new TclException(interp, "Unable to create "
								+ dir);
					}
				} else if (!dir.canWrite()) {
					// we can't write to this
					throw new TclException(interp, "Unable to write to " + dir);
				}
			} else if (params.getAction().equals(COLLECT_IMAGES)) {
				if (codec == null) {
					throw new IllegalStateException(
							"setScanCodec() must be called before collecting"
									+ " images");
				}
				try {
					// Builds the scan from Scan1 before dispatch; a parse failure stops the
					// command from being sent.
					codec.createScan(params.getTclParams("Scan1"));
				} catch (TclParseException ex) {
					throw new TclException(interp,
							"Unable to collect scan: " + ex.getMessage());
				}
			}
			// DISPATCH THE INSTRUMENT COMMAND ON A SEPARATE THREAD

			final TclParams instrCmd = params.getInstrCmd();
			// Every value is replaced by its string form before dispatch, so nested params reach
			// the proxy as text.
			for (String key : (Set<String>) instrCmd.keySet()) {
				try {
					instrCmd.putString(key, instrCmd.getObject(key).toString());
				} catch (KeyNotFoundException e) {
					assert (false);
				}
			}
			// Holder object because the thread below can only capture final locals; its result is
			// read only after join has returned.
			class Result {
				TclParams result = null;
			}
			final Result result = new Result();
			Thread thread = new Thread("WaitForInstrumentProxyToComplete") {
				public void run() {
					// Abort goes through proxy.abort() and an immediate command through
					// sendImmediately(); neither fills result, so the interpreter result is left
					// unchanged.
					if (instrCmd.getCommand().equalsIgnoreCase("Abort")) {
						proxy.abort();
					} else if (immediate) {
						proxy.sendImmediately(instrCmd);
					} else {
						result.result = proxy.execute(instrCmd);
					}
				}
			};
			thread.start();
			// NOW, WAIT FOR A RETURN MESSAGE UNLESS THE COMMAND IS
			// ASYNCHRONOUSLY EXECUTED (A WAIT TIME OF 0 WAITS FOREVER)
			if (!async) {
				// wait for the instrument command to complete, but timeout
				// automatically
				boolean done = false;
				while (thread.isAlive() && !done) {
					try {
						// A wait time of 0 joins with no limit. An interrupt leaves done false, so
						// the loop joins again for the full wait time.
						thread.join(waitTime);
						done = true;
					} catch (InterruptedException e) {
						// go again
					}
				}
				// Still alive after join means the wait time ran out; the command thread keeps
				// running in the background.
				if (thread.isAlive()) {
					// we timed out
					throw new TclException(interp, "Wait time of " + waitTime
							+ " expired in " + "executing instrument command "
							+ instrCmd.getCommand());
				} else if (result.result != null) {
					// A reply marked Failure becomes a Tcl error carrying the server's
					// ErrorMessage.
					if (result.result.getString("Result").equals("Failure")) {
						throw new TclException(interp, result.result
								.getString("ErrorMessage"));
					}
					// set the interp the returned params
					interp.setResult(result.result.toString());
				}
			} else if (waitTime != 0) {
				LOGGER
						.warn("Makes no sense to run asynchronously and still have specified a "
								+ "wait time.  Ignoring the wait time.");
			}
		} catch (TclParseException e) {
			// WE COULDN'T PARSE THE TCL COMMAND
			e.printStackTrace();
			throw new TclException(interp, e.toString());
		}
	}

	/** Sends Abort. */
	public final synchronized void abort() {
		// Synchronized, so concurrent calls send one at a time; this path uses proxy.execute,
		// while the Abort action in execute calls proxy.abort().
		TclParams abort = new TclParams();
		abort.setCommand("Abort");
		proxy.execute(abort);
	}
}
