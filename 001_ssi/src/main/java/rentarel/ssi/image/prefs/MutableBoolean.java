/*
 * Wraps a boxed Boolean in a MutableObject; every setBoolean call notifies listeners, even when
 * the value is unchanged.
 */
package rentarel.ssi.image.prefs;

public class MutableBoolean extends MutableObject {

  public MutableBoolean(boolean value) {
    super(new Boolean(value));
  }

  public synchronized boolean getBoolean() {
    return ((Boolean)getObject()).booleanValue();
  }

  public synchronized void setBoolean(boolean value) {
    setObject(new Boolean(value));
  }
}
