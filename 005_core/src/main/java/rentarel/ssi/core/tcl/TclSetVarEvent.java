package rentarel.ssi.core.tcl;

import tcl.lang.TclException;

/** An event for setting the value of a Tcl variable. */
public class TclSetVarEvent extends TclNotifyEvent {
  
  // Protected instance variables ...........................................
  
  /** The first part of the variable to set. */
  protected final String part1;
  
  /** The second part of the variable to set, null if not applicable. */
  protected final String part2;
  
  /** The value of the variable to set. */
  protected final Object value;
  
  // Constructors ...........................................................
  
  /** Create a set var event with the part as the only variable name. */
  public TclSetVarEvent(TclThread thread, Object source, String part1, 
                        Object value) {
    // Passes a null part2, which toString renders as a plain variable name.
    this(thread, source, part1, null, value);
  }
  
  /** Create a set var event with part1(part2) as the variable. */
  public TclSetVarEvent(TclThread thread, Object source, String part1, 
                        String part2, Object value) {
    super(thread, source);
    this.part1 = part1;
    this.part2 = part2;
    this.value = value;
  }
  
  // Event methods ..........................................................
  
  /** Returns the set variable event type.. */
  public int getType() { 
    return SET_VAR; 
  }

  /** Gets the result of the set variable, null always. */
  public void processEvent() throws TclException {
    // result is cleared only after setVar returns; if setVar throws TclException, result is left
    // as it was.
    setVar(part1, part2, value, 1);
    result = null;
  }
  
  /** Get the event description. */
  public String toString() { 
    // Example: part1 "x", part2 "y" and value 5 give "setVar x[y] 5"; with part2 null, "setVar x
    // 5".
    return part2 == null ? "setVar " + part1 + " " + value : 
                           "setVar " + part1 + "[" + part2 + "] " + value;
  }

}
