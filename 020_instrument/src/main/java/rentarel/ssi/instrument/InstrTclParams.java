package rentarel.ssi.instrument;

import rentarel.ssi.core.tcl.KeyNotFoundException;
import rentarel.ssi.core.tcl.TclParams;
import rentarel.ssi.core.tcl.TclParseException;
import rentarel.ssi.core.tcl.ValueFormatException;

/**
 * This class is used to contain Instrument-specific Tcl commands.
 */
public class InstrTclParams extends TclParams {
	// keys
	private static final String INSTRUMENT = "Instrument";

	private static final String INSTRUMENT_INFO = "InstrumentInfo";

	// top level keys
	private static final String OPTIONS = "CommandOptions";

	private static final String ACTION = "Action";

	// option keys
	private static final String ASYNC = "Async";

	private static final String IMMEDIATE = "Immediate";

	private static final String WAIT_TIME = "WaitTime";

	private TclParams options = new TclParams();

	public InstrTclParams() {
		this.setCommand(INSTRUMENT);
		// Puts an explicit Async=false into the options, so the CommandOptions key is present from
		// construction on.
		this.setAsync(false);
	}

	public InstrTclParams(Object[] argv) throws TclParseException {
		super(argv);
		assert (this.getCommand().equals(INSTRUMENT) || this.getCommand()
				.equals(INSTRUMENT_INFO));
		// options might have been sent in as part of the argv, so deal with
		// them
		if (this.containsKey(OPTIONS)) {
			// Replaces the empty default so the getters below read the options that arrived in
			// argv.
			this.options = this.getTclParams(OPTIONS);
		}
	}

	/**
	 * Builds an InstrTclParams from a TclParams that has the instrument
	 * command keyed as the command (instead of as a key in the TclParams as
	 * with a {@link rentarel.ssi.core.tcl.Command}).
	 * 
	 * e.g. { Instrument <command> {paramName value}+ } e.g. { Instrument Add
	 * {Path path} {File filename} }
	 * 
	 * 
	 * @param params
	 *            the TclParams containing the command
	 * @return an InstrTclParams with the command of params as its action
	 */
	public static InstrTclParams createFromTclParams(TclParams params) {
		InstrTclParams instrParams = new InstrTclParams();
		instrParams.putAll(params);
		// Runs after putAll, so the command of params overwrites any Action key copied from it.
		instrParams.setAction(params.getCommand());
		return instrParams;
	}

	/**
	 * This method sets the action part of a TCL command. e.g. open for { Open {
	 * Path /tmp/run Name myrun } }
	 * 
	 * @param action
	 */
	public void setAction(String action) {
		this.putString(ACTION, action);
		// This exact action switches the command to InstrumentInfo; every other action, including
		// an unknown one, resets it to Instrument.
		if (action.equals("GetInstrumentParameters")) {
			setCommand(INSTRUMENT_INFO);
		} else {
			setCommand(INSTRUMENT);
		}
	}

	/**
	 * This method returns the action part of a TCL command. e.g. open for { Open {
	 * Path /tmp/run Name myrun } }, or an empty string if there is no action.
	 */
	public String getAction() {
		try {
			return this.getString(ACTION);
		} catch (KeyNotFoundException e) {
			// we don't have a action, this is an error
		}
		return "";
	}

	/**
	 * This method sets whether the command is run asynchronously. For
	 * synchronous commands, be aware that the Instrument server will wait for a
	 * reply before continuing to process commands.
	 * 
	 * @param b
	 */
	public void setAsync(boolean b) {
		this.putOption(ASYNC, new Boolean(b).toString());
	}

	public boolean getAsync() {
		if (options.containsKey(ASYNC)) {
			try {
				return options.getBoolean(ASYNC);
			} catch (KeyNotFoundException e) {
				throw new RuntimeException(e);
			} catch (ValueFormatException e) {
				throw new RuntimeException(e);
			}
		}
		// Absent means synchronous; a value that is not a boolean throws instead of falling back
		// to false.
		return false;
	}

	/**
	 * This method sets whether this command is run immediately (and not placed
	 * into the queue of commands for the Instrument). If this command has an
	 * immediate priority, then it is not placed on the queue, but sent directly
	 * to the instrument. Be aware that some Instruments may not accept
	 * immediate execution of certain commands.
	 * 
	 * @param b
	 */
	public void setImmediate(boolean b) {
		this.putOption(IMMEDIATE, new Boolean(b).toString());
	}

	public boolean getImmediate() {
		if (options.containsKey(IMMEDIATE)) {
			try {
				return options.getBoolean(IMMEDIATE);
			} catch (KeyNotFoundException e) {
				throw new RuntimeException(e);
			} catch (ValueFormatException e) {
				throw new RuntimeException(e);
			}
		}
		return false;
	}

	/**
	 * This method represents a wait time in milliseconds. If an instrument
	 * command is synchronous (rather than asynchronous), and the return message
	 * of the Instrument command is not received in this wait time, then the
	 * Instrument wrapper will throw a TclException. This is considered an error
	 * in Tcl commands and can be caught.
	 * 
	 * @param waitTime
	 */
	public void setWaitTime(int waitTime) {
		putOption(WAIT_TIME, new Integer(waitTime).toString());
	}

	public int getWaitTime() {
		if (options.containsKey(WAIT_TIME)) {
			return Integer.parseInt(getOption(WAIT_TIME));
		} else {
			// A missing WaitTime gives 0, which InstrumentCommand treats as waiting forever; a
			// non-numeric value throws NumberFormatException.
			return 0;
		}
	}

	/**
	 * This method provides a lower level interface to setting options.
	 * 
	 * @param optionKey
	 * @param value
	 */
	public void putOption(String optionKey, String value) {
		options.putString(optionKey, value);
		// Re-putting the same options object keeps the CommandOptions entry present once any
		// option has been set.
		this.putObject(OPTIONS, options);
	}

	/**
	 * This method provides low level access to getting options.
	 * 
	 * @param optionKey
	 */
	public String getOption(String optionKey) {
		try {
			return options.getString(optionKey);
		} catch (KeyNotFoundException e) {
			// this should never happen
			throw new RuntimeException(e);
		}
	}

	public TclParams getInstrCmd() {
		// This copy is what the instrument receives: the action becomes its command and ACTION and
		// OPTIONS are removed, so options never leave this side.
		TclParams instrCmd = new TclParams(this);
		instrCmd.setCommand(this.getAction());
		// remove out the action and the options
		instrCmd.remove(ACTION);
		instrCmd.remove(OPTIONS);
		return instrCmd;
	}

}
