package rentarel.ssi.core.tcl;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import tcl.lang.Interp;
import tcl.lang.TclEvent;
import tcl.lang.TclException;
import tcl.lang.TclObject;

/******************************************************************************
*   File:   TclThreadEvent.java
*
*   A class for representing threadable Tcl events
******************************************************************************/
public abstract class TclThreadEvent extends TclEvent {
    /**
     * Type codes returned by getType. Here they only select the name used by toString and logging.
     */
    public static final int UNDEFINED       = -1;
    public static final int SYNCHRONOUS     = 0;
    public static final int CREATE_COMMAND  = 1;
    public static final int DELETE_COMMAND  = 2;
    public static final int GET_COMMAND     = 3;
    public static final int SET_VAR         = 4;
    public static final int GET_VAR         = 5;
    public static final int UNSET_VAR       = 6;
    public static final int TRACE_VAR       = 7;
    public static final int UNTRACE_VAR     = 8;
    public static final int EVAL            = 9;
    public static final int EVAL_FILE       = 10;
    public static final int PACKAGE_REQUIRE = 11;
    public static final int PACKAGE_PROVIDE = 12;
    public static final int SET_ASSOC_DATA  = 13;
    public static final int GET_ASSOC_DATA  = 14;
    public static final int DELETE_ASSOC_DATA = 15;
    
    public static final String ASYNC_SUCCESS = "Async = true";
    
    // Completion codes
    public static final int OK       = 0;
    /**
     * These values match Tcl's return codes (ok 0, error 1, return 2, break 3, continue 4),
     * because they are compared with TclException.getCompletionCode.
     */
    public static final int ERROR    = 1;
    public static final int CONTINUE = 4;
    public static final int BREAK    = 3;
    public static final int RETURN   = 2;
    
    
    /**
     * Set by TclThread before queuing. The protected Tcl operations below dereference it, so an
     * event run without it throws NullPointerException.
     */
    private Interp interp; // the interpreter associated with the event

    /**
     * Stays OK unless processEvent() throws a TclException.
     */
    protected int completionCode = OK;
    protected Object result = null;
    protected Level errorLevel = Level.ERROR;

    private static Logger logger = Logger.getLogger( TclThreadEvent.class);
    
/*****************************************************************************
*   Sets the interpreter associated with the event
*****************************************************************************/
    protected final void setInterp( Interp i) {
        interp = i;
    }
    
    /**************************************************************************
    *   Returns the error level used to log any exceptions in TclThread eval
    *   requests (or just returns Level.ERROR if no override error
    *   level was set).
    *   <b>Notes</b><br>Classes deriving from TclThreadEvent should feel 
    *   at liberty to override this with more fine grained error reporting 
    *   under different conditions.
    *   @return the error level used to log any exceptions in TclThread eval
    *   requests.
    **************************************************************************/
    public Level getErrorLevel() {
        return errorLevel;
    }
    
    /**************************************************************************
    *   Sets the error level used to log any exceptions in TclThread eval
    *   requests.
    *   @param errorLevel the error level used to log any exceptions in eval
    *   requests.
    **************************************************************************/
    public void setErrorLevel(Level errorLevel) {
        this.errorLevel = errorLevel;
    }
/*****************************************************************************
*   Returns the type of the event
*   <b>Notes</b><br>Override this to return a useful value for non-synch
*   operations.
*****************************************************************************/
    public int getType() {
        return UNDEFINED;
    }

/*****************************************************************************
*   Performs the event action. Called by the Tcl event dispatcher.
*****************************************************************************/
    public int processEvent( int flags) {
        // Only TclException is caught. Its completion code is stored, and the interpreter's result
        // text becomes result, so on error getErrorMessage returns Tcl's message. Always returns
        // 1, so the event leaves the queue even when it failed.
        try {
            processEvent();
            logger.debug(this);
        }
        catch ( TclException e) {
            completionCode = e.getCompletionCode();
            result = getInterpResultAsString(); // could be null
            if (completionCode == ERROR) {
                // Only ERROR is logged at errorLevel. break, continue and return are logged at
                // debug.
                logger.log(errorLevel, this);
            }
            else {
                logger.debug(this);
            }
        }
        return 1; // tell the dispatcher we handled the event
    }

/*****************************************************************************
*   Performs the prepared operation.
*   <b>Notes</b><br>In order to let TclExceptions escape for debugging purposes,
*   subclasses should use the methods provided in this class to perform 
*   syncronous operations but none should actually override processEvent. If 
*   processEvent is overridden, or there is otherwise any asynch activity, 
*   subclasses must either trap the exception and set completionCode; or trap 
*   the exception, log the stack trace, and rethrow the exception.
*****************************************************************************/
    public abstract void processEvent() throws TclException;
    
    /**************************************************************************
    *   Returns the completion code resulting from processing the event.
    *   The completion code is ERROR if the event could not be processed.
    *   @return the completion code
    **************************************************************************/
    public int getCompletionCode() {
        return completionCode;
    }
    
    /**************************************************************************
    *   Returns the name of the completion code resulting from processing
    *   the event.
    *   @return the completion code name
    **************************************************************************/
    public String getCompletionCodeString() {
        String result = null;
        switch (completionCode) {
            case OK:
                result = "ok";
                break;
            case ERROR:
                result = "error";
                break;
            case RETURN:
                result = "return";
                break;
            case BREAK:
                result = "break";
                break;
            case CONTINUE:
                result = "continue";
                break;
            default:
                result = "unknown completion code " + completionCode;
        }
        return result;
    }
    
    /**************************************************************************
    *   Returns the result of the event. 
    *   <b>Notes</b><br>Results of eval and getVar operations are converted to 
    *   Java objects before being returned by this method.
    *   @return the result of the event
    **************************************************************************/
    public Object getResult() {
        return result;
    }

    /**
     * A null result or an empty string counts as no result. Any other object counts, including an
     * empty array.
     */
    public boolean hasResult() {
        if (result == null) return false;
        if (result instanceof String) {
            if (((String) result).length() == 0) {
                return false;
            }
        }
        return true;
    }

    /**************************************************************************
    *   Returns true if the event failed to complete successfully.
    *   @return true if the event failed to complete successfully, false
    *   otherwise
    **************************************************************************/
    public boolean hadError() {
        return completionCode == ERROR;
    }

    /**************************************************************************
    *   Returns the error message for the event, if the event failed, or null
    *   if the event was successful. If during an eval operation Tcl catches
    *   the error with the catch command, the code for processing the event
    *   will not return an error.
    *   @return error message for the event if the event failed, otherwise null
    **************************************************************************/
    public String getErrorMessage() {
        // The cast holds because the error path stores only a String or null.
        return completionCode == ERROR ? (String) result : null;
    }

    // Return result as string
    public String getResultString() {
        // A null result gives null. Arrays are formatted as in TclThread.convertToString.
        return TclThread.convertToString(getResult());
    }

/******************************************************************************
*   Returns the string representation of the event.
******************************************************************************/
    public String toString() {
        return getTypeString();
    }
    
/*****************************************************************************
*    Methods for subclasses to perform Tcl operations
*****************************************************************************/
    //Registers a new command with this TclThread's interpreter.
    protected void createCommand(String name, Command cmd) {
        interp.createCommand(name, cmd);
    }

    // Deletes a command from this TclThread's interpreter.
    protected void deleteCommand(String name) {
        interp.deleteCommand(name);
    }
    
    // Tests the input string to see if it can be parsed into a Tcl command
    // as either a single command or series of complete commands - i.e.:
    // contains balanced curly braces and quotes.
    // Returns true if the input can be parsed as a single command or a
    // series of such commands; false otherwise.
    protected boolean commandComplete(String cmd) {
        return Interp.commandComplete(cmd);
    }

    // Evaluates a Tcl string
    protected Object eval(String cmd) throws TclException {
        interp.eval(cmd);
        // The result is converted by its internal rep. A Tcl error propagates before any
        // conversion.
        return getResultAsObject();
    }

    // Evalauates the contents of a Tcl file
    protected Object evalFile(String filename) throws TclException {
        interp.evalFile(filename);
        return getResultAsObject();
    }

    // Sets the value of a Tcl variable.
    protected void setVar( String varName, Object value, int flags) throws TclException {
        // The value is converted first, so Java arrays become Tcl lists and Numbers become
        // strings.
        interp.setVar(varName, TclThread.convertToTclObject(interp, value), flags);
    }

    // Sets the element at index of a Tcl array.
    protected void setVar( String name1, String name2, Object newval, int flags)
    throws TclException {
        interp.setVar(name1,name2, TclThread.convertToTclObject(interp, newval),flags);
    }

    // Returns the value of a Tcl variable.
    protected Object getVar( String varName, int flags) throws TclException {
        return TclThread.convertToObject( interp, interp.getVar(varName, flags));
    }

/*****************************************************************************
*    Private convenience methods
*****************************************************************************/
    // Returns the interp result as an object
    private Object getResultAsObject() throws TclException {
        TclObject retval = interp.getResult();
        if (retval == null) return null;
        return TclThread.convertToObject( interp, retval);
    }

    /**
     * Plain toString is used here because this runs in the error handler, where another conversion
     * exception would escape processEvent.
     */
    private String getInterpResultAsString() {
        TclObject retval = interp.getResult();
        return (retval == null) ? null : retval.toString();
    }

    // Returns a readable name for the event type
    private String getTypeString() {
        String ret;
        switch( getType() ) {
            case SYNCHRONOUS:
                ret =  "synchronous event"; break;
            case CREATE_COMMAND:
                ret =  "createCommand"; break;
            case DELETE_COMMAND:
                ret =  "deleteCommand"; break;
            case GET_COMMAND:
                ret =  "getCommand"; break;
            case SET_VAR:
                ret =  "setVar"; break;
            case GET_VAR:
                ret =  "getVar"; break;
            case UNSET_VAR:
                ret =  "unsetVar"; break;
            case TRACE_VAR:
                ret =  "traceVar"; break;
            case UNTRACE_VAR:
                ret =  "untraceVar"; break;
            case EVAL:
                ret =  "eval"; break;
            case EVAL_FILE:
                ret =  "evalFile"; break;
            case PACKAGE_REQUIRE:
                ret =  "packageRequire"; break;
            case PACKAGE_PROVIDE:
                ret =  "packageProvide"; break;
            case SET_ASSOC_DATA:
                ret =  "setAssocData"; break;
            case GET_ASSOC_DATA:
                ret =  "getAssocData"; break;
            case DELETE_ASSOC_DATA:
                ret =  "deleteAssocData"; break;
            default:
                ret =  "undefined event"; break;
        }
        return ret;
    }

}
