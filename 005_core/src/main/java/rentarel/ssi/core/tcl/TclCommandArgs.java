/*
 * Parses a Tcl command's trailing words as repeated key = value triples into an insertion-ordered
 * map, then serves typed lookups. The constructor checks the whole argument layout up front. Each
 * getter looks up the raw TclObject by key and converts it on demand, through the tcl.lang type
 * helpers or TclThread.convertToObject. List getters split the value as a Tcl list, check its
 * length against optional bounds, and convert each element. Bad syntax, a missing key, a wrong
 * list length and a failed conversion all surface as a TclException tied to the given interpreter.
 */
package rentarel.ssi.core.tcl;

import java.util.LinkedHashMap;
import java.util.Map;

import tcl.lang.Interp;
import tcl.lang.TclBoolean;
import tcl.lang.TclDouble;
import tcl.lang.TclException;
import tcl.lang.TclInteger;
import tcl.lang.TclList;
import tcl.lang.TclObject;

/**
 * Wrapper for command arguments that come with a syntax of
 * <pre>
 *   key = value
 * </pre>
 * repeat
 *
 */
public final class TclCommandArgs {

  /**
   * Maps each key to its raw TclObject value; LinkedHashMap keeps keys in first-appearance order,
   * and a repeated key keeps its first position but takes the later value.
   */
  final Map map;

  final String command;

  /**
   * Treats objv[0] as the command name and parses every remaining word, so objv must hold at least
   * one element.
   */
  public TclCommandArgs(Interp interp,TclObject[] objv) throws TclException {
    this(interp,objv[0].toString(),objv,1,objv.length);
  }


  /**
   * len is an end index into objv, not a count starting from offset.
   */
  public TclCommandArgs(Interp interp,String command,TclObject[] objv,int offset,int len) throws TclException {
    this.command = command;

    map = new LinkedHashMap();

    int ind = offset;
    // Each pass consumes a key, the = sign and the value. Example: for the words cmd a = 1 b = 2
    // with offset 1 and len 7, ind goes 1, 4, 7, storing a and b.
    while (ind < len-2) {
      String key = objv[ind].toString();
      if (! objv[ind+1].toString().equals("="))
        throw new TclException(interp,"Expected \"=\" after key \"" + key + "\"");

      map.put(key,objv[ind+2]);
      ind+=3;
    }
    // Catches leftover words that cannot form a full triple: for cmd a = (len 3) the loop never
    // runs and ind stays 1, so this throws. When offset equals len, the check passes and the map
    // stays empty.
    if (ind != len)
      throw new TclException(interp,"Expected \"key = value\" syntax");
  }

  public String getCommand() {
    return command;
  }

  public boolean containsKey(String key) {
    return map.containsKey(key);
  }

  public TclObject get(Interp interp,String key) throws TclException {
    // A null lookup means the key is absent; it is reported as a plain TclException, not as
    // KeyNotFoundException.
    Object obj = map.get(key);
    if (obj == null)
      throw new TclException(interp,"Key \"" + key + "\" not found");

    // get the actual TclObject associated
    return (TclObject)obj;
  }

  public Object getObject(Interp interp,String key) throws TclException {
    // Converts the value to a Java object only when it is asked for; nothing is converted at parse
    // time.
    return TclThread.convertToObject(interp,get(interp,key));
  }

  public String getString(Interp interp,String key) throws TclException {
    return get(interp,key).toString();
  }
  public double getDouble(Interp interp,String key) throws TclException {
    return TclDouble.get(interp,get(interp,key));
  }
  public int getInteger(Interp interp,String key) throws TclException {
    return TclInteger.get(interp,get(interp,key));
  }
  public boolean getBoolean(Interp interp,String key) throws TclException {
    return TclBoolean.get(interp,get(interp,key));
  }


  /**
   * The default bounds of 0 and Integer.MAX_VALUE accept a list of any length, including an empty
   * one.
   */
  public TclObject[] getList(Interp interp,String key) throws TclException {
    return getList(interp,key,0,Integer.MAX_VALUE);
  }
  public TclObject[] getList(Interp interp,String key,int minLength) throws TclException {
    return getList(interp,key,minLength,Integer.MAX_VALUE);
  }
  public TclObject[] getList(Interp interp,String key,int minLength,int maxLength) throws TclException {
    // The value is parsed as a Tcl list, so a single plain word gives a one-element array.
    TclObject[] ret = TclList.getElements(interp,get(interp,key));
    // Both bounds are inclusive: with 2 and 4, lists of 2, 3 or 4 elements pass.
    if (ret.length < minLength || ret.length > maxLength)
      throw new TclException(interp,wrongListSizeError(key,minLength,maxLength));
    return ret;
  }

  public String[] getStringList(Interp interp,String key,int minLength,int maxLength) throws TclException {
    TclObject[] objv = getList(interp,key,minLength,maxLength);

    String[] ret = new String[objv.length];
    for (int ind=0;ind < objv.length; ind++)
      ret[ind] = objv[ind].toString();
    return ret;
  }
  public String[] getStringList(Interp interp,String key,int minLength) throws TclException {
    return getStringList(interp,key,minLength,Integer.MAX_VALUE);
  }
  public String[] getStringList(Interp interp,String key) throws TclException {
    return getStringList(interp,key,0,Integer.MAX_VALUE);
  }
  public double[] getDoubleList(Interp interp,String key,int minLength,int maxLength) throws TclException {
    TclObject[] objv = getList(interp,key,minLength,maxLength);

    double[] ret = new double[objv.length];
    // The first element that fails to convert aborts the whole call with the interpreter's
    // conversion error.
    for (int ind=0;ind < objv.length; ind++)
      ret[ind] = TclDouble.get(interp,objv[ind]);
    return ret;
  }
  public double[] getDoubleList(Interp interp,String key,int minLength) throws TclException {
    return getDoubleList(interp,key,minLength,Integer.MAX_VALUE);
  }
  public double[] getDoubleList(Interp interp,String key) throws TclException {
    return getDoubleList(interp,key,0,Integer.MAX_VALUE);
  }
  public int[] getIntegerList(Interp interp,String key,int minLength,int maxLength) throws TclException {
    TclObject[] objv = getList(interp,key,minLength,maxLength);

    int[] ret = new int[objv.length];
    for (int ind=0;ind < objv.length; ind++)
      ret[ind] = TclInteger.get(interp,objv[ind]);
    return ret;
  }
  public int[] getIntegerList(Interp interp,String key,int minLength) throws TclException {
    return getIntegerList(interp,key,minLength,Integer.MAX_VALUE);
  }
  public int[] getIntegerList(Interp interp,String key) throws TclException {
    return getIntegerList(interp,key,0,Integer.MAX_VALUE);
  }
  public boolean[] getBooleanList(Interp interp,String key,int minLength,int maxLength) throws TclException {
    TclObject[] objv = getList(interp,key,minLength,maxLength);

    boolean[] ret = new boolean[objv.length];
    for (int ind=0;ind < objv.length; ind++)
      ret[ind] = TclBoolean.get(interp,objv[ind]);
    return ret;
  }
  public boolean[] getBooleanList(Interp interp,String key,int minLength) throws TclException {
    return getBooleanList(interp,key,minLength,Integer.MAX_VALUE);
  }
  public boolean[] getBooleanList(Interp interp,String key) throws TclException {
    return getBooleanList(interp,key,0,Integer.MAX_VALUE);
  }
  public Object[] getObjectList(Interp interp,String key,int minLength,int maxLength) throws TclException {
    TclObject[] objv = getList(interp,key,minLength,maxLength);

    Object[] ret = new Object[objv.length];
    for (int ind=0;ind < objv.length; ind++)
      ret[ind] = TclThread.convertToObject(interp,objv[ind]);
    return ret;
  }
  public Object[] getObjectList(Interp interp,String key,int minLength) throws TclException {
    return getObjectList(interp,key,minLength,Integer.MAX_VALUE);
  }
  public Object[] getObjectList(Interp interp,String key) throws TclException {
    return getObjectList(interp,key,0,Integer.MAX_VALUE);
  }

  /**
   * Picks the message by bounds: an upper bound of Integer.MAX_VALUE gives "at least", equal
   * bounds give an exact count, and anything else gives a range. For example, key pts with 2 and 4
   * yields "must be a list with 2 to 4 elements".
   */
  String wrongListSizeError(String key,int lowerBounds,int upperBounds) {
    if (upperBounds == Integer.MAX_VALUE)
      return "Parameter \"" + key + "\" must be a list with at least " +  lowerBounds + " elements";
    else
      if (lowerBounds == upperBounds)
        return "Parameter \"" + key + "\" must be a list with " +  lowerBounds + " elements";

    return "Parameter \"" + key + "\" must be a list with " + lowerBounds + " to " + upperBounds + " elements";
  }
}
