package rentarel.ssi.core.tcl;

/******************************************************************************
*   Thrown to indicate the format of a Tcl value is invalid.
******************************************************************************/
public class ValueFormatException
extends TclParseException {
    public ValueFormatException(String valueName) { super("Bad "+valueName+" value");}
    /**
     * valueName "speed" with value 3 gives "Bad speed value '3'".
     */
    public ValueFormatException(String valueName, Object value) { super("Bad "+valueName+" value '"+value+"'");}
}
