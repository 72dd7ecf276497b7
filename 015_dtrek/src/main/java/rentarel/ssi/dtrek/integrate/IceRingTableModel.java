/*
 * Presents the Integrate object's ice rings as an editable two-column Swing table, with Min in
 * column 0, Max in column 1 and one row per ring. The model keeps its own array reference, which
 * it refreshes from Integrate whenever the "iceRings" property changes. Edits are written back
 * through Integrate rather than into that array.
 */
package rentarel.ssi.dtrek.integrate;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.prefs.Preferences;

import javax.swing.table.AbstractTableModel;

import rentarel.ssi.core.PrefProfile;
import rentarel.ssi.core.util.Units;

class IceRingTableModel extends AbstractTableModel {
  
  private static final Preferences prefs = PrefProfile.root();
  
  private static final String PREFS_KEY = "ImageResolutionUnits";
  
  private Units units = Units.valueOf(prefs.get(PREFS_KEY, Units.ANGSTROMS.getName()));
  
  private final Integrate integrate;
  
  private IceRing[] rings;

  public IceRingTableModel(final Integrate integrate) {
    this.integrate = integrate;
    rings = integrate.getIceRings();
    // The array is re-read on each change so that row count and cells follow rings added or
    // removed elsewhere, such as by the image tool.
    integrate.addPropertyChangeListener("iceRings", new PropertyChangeListener() {

      public void propertyChange(PropertyChangeEvent evt) {
        rings = integrate.getIceRings();
        fireTableDataChanged();
      }

    });
  }

  public int getColumnCount() {
    return 2;
  }

  public String getColumnName(int column) {
    if (column == 0)
      return "Min";
    else 
      return "Max";
  }
  
  public boolean isCellEditable(int rowIndex, int columnIndex) {
    return true;
  }
  
  public void setValueAt(Object value, int row, int col) {
    IceRing ring = rings[row];
    try {
      double v = Double.parseDouble(value.toString());
      if (col == 0) {
        // A new ring replaces the old one and keeps the bound that was not edited; e.g. editing
        // Min of a ring (3.9, 3.6) to 4.0 stores (4.0, 3.6) at the same row.
        ring = new IceRing(v, ring.getMax());
      } else {
        ring = new IceRing(ring.getMin(), v);
      }
      integrate.setIceRings(ring, row);
    } catch (NumberFormatException ex) {
      // ignore invalid entries
    }
  }

  public int getRowCount() {
    return rings.length;
  }

  public Object getValueAt(int row, int column) {
    double value;
    if (column == 0) {
      value = rings[row].getMin();
    } else {
      value = rings[row].getMax();
    }
    // Any column other than 0 reads Max, matching getColumnName.
    return new Double(value);
  }
  
}
