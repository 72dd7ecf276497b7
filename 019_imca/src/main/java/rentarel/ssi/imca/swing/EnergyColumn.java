/*
 * Shows and edits each scan's energy as a schedule table column, converting through the shared
 * EnergyUnits instance in both directions. Reads call fromScan on the row's scan, and edits pass
 * the cell's text to updateScan. Besides the listeners the superclass manages, each added scan
 * also gets the inherited scanListener on its wavelength property, and loses it on removal.
 */
package rentarel.ssi.imca.swing;

import rentarel.ssi.corex.singlextal.ScanWorkspace;
import rentarel.ssi.corex.singlextal.swing.ScheduleTableModel;
import rentarel.ssi.imca.EnergyUnits;

public class EnergyColumn extends ScheduleTableModel.DefaultColumn {
    private final EnergyUnits units = EnergyUnits.instance();
    
    public EnergyColumn(ScheduleTableModel model) {
        super(model.heading("Energy"), model, JAdvancedImcaScanEditor.ENERGY_PROPERTY);
    }

    public Object getValueAt(int row) {
        return units.fromScan(model.getScan(row));
    }

    public void setValueAt(Object value, int row) {
        // A null value throws a NullPointerException here, because toString is called before any
        // conversion.
        units.updateScan(value.toString(), model.getScan(row));
    }

    @Override
    public void scanAdded(ScanWorkspace scan, int row) {
        super.scanAdded(scan, row);
        scan.addPropertyChangeListener(JAdvancedImcaScanEditor.WAVELENGTH_PROPERTY, scanListener);
    }

    @Override
    public void scanRemoved(ScanWorkspace scan, int row) {
        super.scanRemoved(scan, row);
        // Mirrors scanAdded so that a scan taken out of the table no longer notifies this column.
        scan.removePropertyChangeListener(JAdvancedImcaScanEditor.WAVELENGTH_PROPERTY, scanListener);
    }

}
