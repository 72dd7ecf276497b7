package rentarel.ssi.core;

/**
 * A model of a command that can be written as a Tcl script.
 */
public interface CommandModel {
	public String getScript();
}
