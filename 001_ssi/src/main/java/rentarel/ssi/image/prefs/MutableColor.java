/*
 * Typed Color view of MutableObject; setColor stores the given instance and notifies every
 * listener.
 */
package rentarel.ssi.image.prefs;

import java.awt.Color;

public class MutableColor extends MutableObject {

  public MutableColor(Color color) {
    super(color);
  }

  public synchronized Color getColor() {
    return (Color) getObject();
  }

  public synchronized void setColor(Color color) {
    setObject(color);
  }

}
