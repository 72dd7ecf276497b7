/*
 * Swing table model that lays out an array of Result rows as eight columns. Column indexes map to
 * Result getters in getValueAt and to two-line HTML header labels in getColumnName. getRow finds
 * the row of a given Laue class, and selected returns the class passed in by the caller.
 */
package rentarel.ssi.dtrek.laue;

import javax.swing.table.AbstractTableModel;

import rentarel.ssi.corex.crystal.Laue;

public class ResultsTable extends AbstractTableModel {
  /**
   * Column indexes; the switches in getColumnName and getValueAt must match them, and NUM_COLUMNS
   * must stay one past the last index.
   */
  private static final int LAUE_CLASS = 0;
  private static final int UNIQUE_AXIS = 1;
  private static final int LATTICE_USED = 2;
  private static final int GROUPS = 3;
  private static final int CALC_MULT = 4;
  private static final int OBS_MULT = 5;
  private static final int RMERGE = 6;
  private static final int PASS = 7;
  private static final int NUM_COLUMNS = 8;

  private final Result[] results;
  private Laue selected;

  public ResultsTable(Result[] results, Laue selected) {
    // Cloning keeps later changes to the caller's array out of the model, though the Result
    // objects themselves are shared.
    this.results = results.clone();
    this.selected = selected;
  }

  public Laue getSelected() {
    return selected;
  }

  /**
   * Linear search with Laue.equals; returns the first matching row, or -1 when no row matches.
   */
  public int getRow(Laue laue) {
    for (int i = 0; i < getRowCount(); i++) {
      if (results[i].getLaue().equals(laue)) return i;
    }
    return -1;
  }

  public int getRowCount() {
    return results.length;
  }

  public int getColumnCount() {
    return NUM_COLUMNS;
  }

  public String getColumnName(int column) {
    String name = null;
    switch (column) {
      case LAUE_CLASS:
        // The html wrapper makes Swing render the br tag as a line break, giving two-line headers.
        name = "<html>Laue<br>Class</html>";
        break;
      case UNIQUE_AXIS:
        name = "<html>Unique<br>Axis</html>";
        break;
      case LATTICE_USED:
        name = "<html>Lattice<br>Used</html>";
        break;
      case GROUPS:
        name = "<html>Groups</html>";
        break;
      case CALC_MULT:
        name = "<html>Calc<br>Mult</html>";
        break;
      case OBS_MULT:
        name = "<html>Observed<br>Mult</html>";
        break;
      case RMERGE:
        name = "<html>Rmerge</html>";
        break;
      case PASS:
        name = "<html>Pass?</html>";
        break;
      default:
        // With assertions disabled, an unknown column yields a null name.
        assert (false);
    }
    return name;
  }

  public Object getValueAt(int row, int column) {
    Object value = null;
    switch (column) {
      case LAUE_CLASS:
        value = results[row].getLaue();
        break;
      case UNIQUE_AXIS:
        value = results[row].getAxis();
        break;
      case LATTICE_USED:
        value = results[row].getLattUsed();
        break;
      case GROUPS:
        // The Groups column shows the number-unique value.
        value = results[row].getNumUnique();
        break;
      case CALC_MULT:
        value = results[row].getCalcMult();
        break;
      case OBS_MULT:
        value = results[row].getObsMult();
        break;
      case RMERGE:
        // Shown without its enclosing characters, taken from the scaled value when it starts with
        // '['.
        value = results[row].getRmerge();
        break;
      case PASS:
        value = results[row].getPass();
        break;
      default:
        assert (false);
    }
    return value;
  }

  public String getLaueName(int row) {
    return results[row].getLaue().getName();
  }

  public String getUniqueAxis(int row) {
    return results[row].getAxis();
  }

  public String getLatticeUsed(int row) {
    return results[row].getLattUsed();
  }

}
