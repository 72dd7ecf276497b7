package rentarel.ssi.corex.instr;

import java.beans.PropertyChangeListener;
import java.util.LinkedList;
import java.util.List;

/**
 * This interface defines the methods required for a move object hardware model.
 *
 */
public interface MoveHardwareModel {

	/**
	 * Get the piece keys/names.
	 * 
	 * @return an array of the keys/names (as {@link Object Object[]})
	 */
	public Object[] getPieces();

  /**
   * Get the position for the piece with the specified key/name.
   * 
   * @param name
   *            the piece key/name
   * @return position value
   * @see {@link #getUnits(Object)}
   */
  public Object getPosition(Object name);

  /**
   * Get the units for the piece with the specified key/name.
   * 
   * @param name
   *            the piece key/name
   * @return string with units description.
   */
  public String getUnits(Object name);

  /**
   * Check that the value is a valid position for the piece with the specified
   * key/name.
   * 
   * @param name
   *            the key/name
   * @return error message or <code>null</code> if valid.
   */
  public String getValid(Object name, Object value);

  /**
   * Get the valid positions choices for the axis.
   *
   * @return the valid positions choices as {@link Choices}
   */
  public Choices getValidPositions(Object name);

  /**
   * Set the position for the piece with the specified key/name.
   * 
   * @param name
   *            the piece key/name
   * @param position
   *            the position
   * @see {@link #getUnits(Object)}
   */
  public void setPosition(Object name, Object position);

  /**
   * Add a PositionChanged listener to this object.
   */
  public void addPropertyChangeListener(PropertyChangeListener listener);

  /**
   * Remove a PositionChanged listener from this object.
   */
  public void removePropertyChangeListener(PropertyChangeListener listener);

	/**
	 * Helper for implementations: keeps only the piece keys whose valid positions are not fixed.
	 */
	static class Helper {

		/**
		 * Input order is kept, and an empty array gives an empty array. Every key must yield
		 * non-null Choices.
		 */
		static public Object[] getMoveablePieces(MoveHardwareModel model, Object[] axes) {

			List list = new LinkedList();
			for (int i = 0; i < axes.length; i++) {
				Object a = axes[i];
				Choices c = model.getValidPositions(a);
				if (!c.isFixed())
				 list.add(a);				
			}
			// The result is sized to the kept keys, e.g. 5 axes with 2 fixed give a 3-element
			// array.
			return list.toArray(new Object[list.size()]);
		}

  }
}
