/*
 * Wraps a boxed Integer in a MutableObject; every setInteger call notifies listeners, even when
 * the value is unchanged.
 */
package rentarel.ssi.image.prefs;

public class MutableInteger extends MutableObject {
  
  public MutableInteger(int value) {
    super(new Integer(value));
  }

  public synchronized int getInteger() {
    return ((Integer)getObject()).intValue();
  }

  public synchronized void setInteger(int value) {
    setObject(new Integer(value));
  }
}
