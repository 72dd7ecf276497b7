package rentarel.ssi.core.tcl;

import tcl.lang.TclException;

public class TclEvalEvent extends TclNotifyEvent {

  protected final String script;

  public TclEvalEvent(TclThread tclThread, Object source, String script) {
    super(tclThread,source);

    // double every backslash that is not followed by an 'n', so that
    // only \n sequences keep their escape meaning in the interpreter
    StringBuffer sb = new StringBuffer(script);
    // For example, a\b becomes a\\b, a\n stays unchanged, and a trailing \ becomes \\. The ++ind
    // steps past the inserted backslash so it is not doubled again.
    for(int ind=0;ind<sb.length();ind++)
      if (sb.charAt(ind) == '\\'
        && (ind == sb.length()-1 || sb.charAt(ind+1) != 'n'))
           sb.insert(++ind,'\\');
    this.script = sb.toString();
  }

  public int getType() {
    return EVAL;
  }

  public String getScript() {
    return script;
  }

  public void processEvent() throws TclException {
    result = eval(script);
  }

  public String toString() {
    // Appends the result only when it is non-empty.
    if (result != null) {
      String msg = TclThread.convertToString(result);
      if (msg.length() > 0)
        return "eval " + script + " | " + msg;
    }
    return "eval " + script;
  }
}
