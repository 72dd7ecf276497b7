/*
 * Exposes a GonioState through the generic MoveHardwareModel interface, with axes as the piece
 * keys. The constructor subscribes the adapter to the state, and propertyChange relays the state's
 * events to the adapter's own listeners, dropping those for fixed axes. Every key passed in must
 * be an Axis; the asserts check this only when assertions are enabled.
 */
package rentarel.ssi.corex.instr;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class GonioStateMoveAdapter implements MoveHardwareModel, PropertyChangeListener {
  private final GonioState state;

  private final PropertyChangeSupport pcs;

  public GonioStateMoveAdapter(GonioState state) {
    pcs = new PropertyChangeSupport(this);
    this.state = state;
    state.addPropertyChangeListener(this);
  }

  public Object[] getPieces() {
    return state.getGonioConfig().getMoveableAxes();
  }

  public Object getPosition(Object name0) {
    assert (name0 instanceof Axis);
    return state.getPosition((Axis) name0);
  }

  public String getUnits(Object name0) {
    assert (name0 instanceof Axis);
    return ((Axis) name0).getUnits().toString();
  }

  public String getValid(Object name0, Object value0) {
    assert (name0 instanceof Axis);
    return ((Axis) name0).getPositionValidator().getValid(value0, state);
  }

  public Choices getValidPositions(Object name0) {
    assert (name0 instanceof Axis);
    // Passes a null context here, whereas getValid passes the state itself.
    return ((Axis) name0).getPositionValidator().getValidChoices(null);
  }

  public void setPosition(Object name0, Object value) {
    assert (name0 instanceof Axis);
    AxisPosition pos = null;
    // Values that are not already an AxisPosition are built from their toString text, so a null
    // value throws NullPointerException.
    if (value instanceof AxisPosition) {
      pos = (AxisPosition) value;
    } else {
      pos = new AxisPosition(value.toString());
    }

    state.setPosition((Axis) name0, pos);
  }

  public void addPropertyChangeListener(PropertyChangeListener listener) {
    pcs.addPropertyChangeListener(listener);
  }

  public void removePropertyChangeListener(PropertyChangeListener listener) {
    pcs.removePropertyChangeListener(listener);
  }

  public void propertyChange(PropertyChangeEvent evt) {
    String name = evt.getPropertyName();
    // The event's property name is taken as an axis name; the original event is re-fired
    // unchanged, so its source stays the state rather than the adapter.
    Axis a = state.getGonioConfig().getAxis(name);
    if (!a.isFixed())
      pcs.firePropertyChange(evt);
  }
}
