package rentarel.ssi.core.tcl;

/**
 * A class which represents an event which occurs during the execution of a TCL
 * Command.
 */
public class CommandEvent {

  /** Reference to command that generated this event */
  final Command command;

  /** The tcl invocation name */
  final String invocationName;

  /** Possible result from command */
  final Object result;

  /** A flag to indicate that this event occured a result of a command error */
  final boolean error;


  /**
   * Constructs a CommandEvent.
   */
  public CommandEvent(Command command, String invocationName, Object result, boolean error) {
    this.command        = command;
    this.invocationName = invocationName;
    this.result         = result;
    // For error events the result holds the message string instead of a command result.
    this.error          = error;
  }

  /**
   * Gets the command that generated this event.
   */
  public Command getCommand() {
    return command;
  }

  /**
   * Returns the invocation name (tcl command string).
   */
  public String getInvocationName() {
    return invocationName;
  }

  /**
   * Returns true if this event occured upon error completion of the command.
   */
  public boolean isError() { 
    return error; 
  }

  /**
   * Returns a possible result from the completion of the command.
   */
  public Object getResult() { 
    return result; 
  }

  /**
   * Returns the error message associated with this command event.  Null is
   * returned when there is no error.
   */
  public String getErrorMessage() { 
    // Relies on error events carrying a String result. Any other type fails this cast.
    return (error ? (String) result : null); 
  }

  /**
   * Returns a the event information as a string.
   */
  public String toString() {
    return (getClass().getName()+"["+
      "command="+command+","+
      "invocationName="+invocationName+","+
      "result="+result+","+
      "error="+error+"]");
  }
}
