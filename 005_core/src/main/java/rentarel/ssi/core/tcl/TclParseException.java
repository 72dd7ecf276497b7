package rentarel.ssi.core.tcl;

/** Thrown in the case that a Tcl string is formatted illegally. */
public class TclParseException extends Exception {
    public TclParseException(String str) {
        // Checked exception carrying only a message, with no cause attached.
        super(str);
    }
}
