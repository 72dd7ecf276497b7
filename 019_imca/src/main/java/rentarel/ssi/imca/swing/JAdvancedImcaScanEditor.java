/*
 * Extends the ADSC scan editor with an energy text field and a units combo box. Typing in the
 * field writes the text into the current scan through EnergyUnits.updateScan. The scan's
 * Wavelength and Energy property changes reach the inherited scanListener, and modelToGui writes
 * the converted value back into the field. The updatingGui and updatingModel flags stop those two
 * paths from feeding each other: text set by modelToGui is not written back to the scan. setModel
 * moves the listeners from the old scan to the new one.
 */
package rentarel.ssi.imca.swing;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import rentarel.ssi.adsc.swing.JAdvancedAdscScanEditor;
import rentarel.ssi.core.util.Units;
import rentarel.ssi.corex.singlextal.ScanWorkspace;
import rentarel.ssi.corex.singlextal.swing.Utilities;
import rentarel.ssi.imca.EnergyUnits;
import rentarel.ssi.instrument.BinMode;

public class JAdvancedImcaScanEditor extends JAdvancedAdscScanEditor {
    public static final String WAVELENGTH_PROPERTY = "Wavelength";
    public static final String ENERGY_PROPERTY = "Energy";
    private final JTextField energy;
    private final JComboBox energyUnitsCombo;
    private final EnergyUnits energyUnits = EnergyUnits.instance();

    public JAdvancedImcaScanEditor(BinMode[] binModes) {
        super(binModes);
        energy = new JTextField();
        energy.getDocument().addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e) {changed();}
            public void insertUpdate(DocumentEvent e) {changed();}
            public void removeUpdate(DocumentEvent e) {changed();}

            private void changed() {
                // Skips edits made while no scan is loaded, and the echo of text that modelToGui
                // is setting.
                if (scan == null || updatingGui)
                    return;
                updatingModel = true;
                energyUnits.updateScan(energy.getText(), scan);
                updatingModel = false;
            }            
        });
        // The combo box offers exactly two choices, wavelength in angstroms and energy in eV.
        Units units[] = {Units.ANGSTROMS, Units.eV};
        energyUnitsCombo = EnergyUnits.instance().createComboBox(units);
        JLabel energyLabel = energyUnits.createLabel();
        energyUnits.registerControl(energy);
        energyLabel.setLabelFor(energy);
        // The label, field and combo box share one row placed at the "1 1" layout constraint.
        add(Utilities.createPanel(energyLabel, energy, energyUnitsCombo), "1 1");
    }

    public void setModel(ScanWorkspace scan) {
        // Listeners must leave the old scan before super.setModel replaces this.scan, or it would
        // keep notifying this editor.
        if (this.scan != null) {
            this.scan.removePropertyChangeListener(WAVELENGTH_PROPERTY, scanListener);
            this.scan.removePropertyChangeListener(ENERGY_PROPERTY, scanListener);
        }
        super.setModel(scan);
        // A null scan leaves every control disabled.
        setEditable(scan != null && scan.isEditable());
        if (scan != null) {
            scan.addPropertyChangeListener(WAVELENGTH_PROPERTY, scanListener);
            scan.addPropertyChangeListener(ENERGY_PROPERTY, scanListener);
            modelToGui(scan);
        }
    }

    public void setEditable(boolean editable) {
        super.setEditable(editable);
        energy.setEnabled(editable);
        energyUnitsCombo.setEnabled(editable);
    }
    
    protected void modelToGui(ScanWorkspace scan) {
        super.modelToGui(scan);
        // With the flag set, the document listener ignores this setText and does not call
        // updateScan.
        updatingGui = true;
        energy.setText(energyUnits.fromScan(scan));
        updatingGui = false;
    }

}
