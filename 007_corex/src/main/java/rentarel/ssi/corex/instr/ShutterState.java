/*
 * Holds a shutter's position, its open time and its exposure time, and notifies listeners when
 * subclasses change them. Position is a closed set of five named constants; subclasses write the
 * protected fields and then call firePropertyChange with the old and new values. A new state
 * starts CLOSED with both times at zero.
 */
package rentarel.ssi.corex.instr;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.math.BigDecimal;

public abstract class ShutterState {
  /*
  ------------------------------------------------------------------------------------------
  * Change events
  ------------------------------------------------------------------------------------------
  */

	public static final String TIME_OPEN_PROPERTY = "TimeOpen";
  /**
   * Property names used in change events for the open time and exposure time.
   */
  public static final String EXP_TIME_PROPERTY = "ExpTime";

	public static class Position {
		private final String name;

		private Position(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public String toString() {
			return name;
		}

    public boolean isClosed() { return this == CLOSED; }

    /**
     * Opening and Closing both count as open, so isOpen and isClosed are both false only for
     * Unknown.
     */
    public boolean isOpen() { return this == OPEN || this == OPENING || this == CLOSING; }

    public boolean isUnknown() { return this == UNKNOWN; }

    /**
     * Matches the exact, case-sensitive constant name; for any other name, an AssertionError
     * carrying the name is thrown when assertions are enabled, and null is returned otherwise.
     */
    public static Position valueOf(String name) {
      Position p = null;
      if (name.equals(OPEN.getName()))
        p = OPEN;
      else if (name.equals(OPENING.getName()))
        p = OPENING;
      else if (name.equals(CLOSED.getName()))
        p = CLOSED;
      else if (name.equals(CLOSING.getName()))
        p = CLOSING;
      else if (name.equals(UNKNOWN.getName()))
        p = UNKNOWN;
      else
        assert(false): name;
      return p;
    }
	}

	public static final Position OPEN = new Position("Open");

	public static final Position OPENING = new Position("Opening");

	public static final Position CLOSED = new Position("Closed");

	public static final Position CLOSING = new Position("Closing");

	public static final Position UNKNOWN = new Position("Unknown");

	protected Position position = CLOSED;	

  protected BigDecimal timeOpen = new BigDecimal(0);

  protected BigDecimal expTime = new BigDecimal(0);				

	
	public Position getPosition() {
		return position;
	}

  public BigDecimal getTimeOpen() {
    return timeOpen;
  }				

  public BigDecimal getExpTime() {
    return expTime;
  }


  /*
 ------------------------------------------------------------------------------------------
 * Property change
 ------------------------------------------------------------------------------------------
 */

  private final PropertyChangeSupport pcs;

  protected ShutterState() {
    pcs = new PropertyChangeSupport(this);
  }

  public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
    pcs.addPropertyChangeListener(listener);
  }

  public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
    pcs.removePropertyChangeListener(listener);
  }

  /**
   * PropertyChangeSupport skips the event when old and new values are equal and non-null, so
   * setting a field to its current value notifies no one.
   */
  protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
    pcs.firePropertyChange(propertyName, oldValue, newValue);
  }
}
