package rentarel.ssi.imca.swing;

import java.util.LinkedList;

import rentarel.ssi.corex.instr.Axis;
import rentarel.ssi.corex.instr.GonioConfig;
import rentarel.ssi.corex.singlextal.Scan;
import rentarel.ssi.corex.singlextal.ScanFactory;
import rentarel.ssi.corex.singlextal.swing.JBasicScanEditor;
import rentarel.ssi.corex.singlextal.swing.JScheduleEditor;
import rentarel.ssi.corex.singlextal.swing.ScanView;
import rentarel.ssi.corex.singlextal.swing.ScheduleTableModel;
import rentarel.ssi.instrument.BinMode;

public class JImcaScheduleEditor extends JScheduleEditor {

    /**
     * The factory must produce a scan. It is used only as a template for the goniometer configs
     * and bin modes.
     */
    public static JImcaScheduleEditor create(ScanFactory factory) {
        // Require a valid detector scan factory as a template for creating new scans
        Scan scan = factory.createScan();

        // Get the current goniometer
        GonioConfig gconfig = scan.getCrysGonio().getGonioConfig();
        GonioConfig dconfig = scan.getDetGonio().getGonioConfig();

        // Remove the Z axis from the crystal gonio
        Axis gaxes[] = gconfig.getAxes();
        LinkedList list = new LinkedList();
        // Drops every axis named Z, in any case, and keeps the other axes in order. The basic
        // editor then has no Z control.
        for (int i = 0; i < gaxes.length; i++)
            if (!gaxes[i].getName().equalsIgnoreCase("Z"))
                list.add(gaxes[i]);
        gaxes = (Axis[]) list.toArray(new Axis[list.size()]);
        
        // Find all possible bin modes we might need to use
        BinMode[] modes = (BinMode[]) scan.getValidator("BinMode").getValidChoices(null).toArray();
        
        // Create the two views for installation in the schedule editor
        JAdvancedImcaScanEditor advanced = new JAdvancedImcaScanEditor(modes);
        // The basic editor gets the reduced crystal goniometer and the unchanged detector
        // goniometer. The advanced editor is embedded in it.
        JBasicScanEditor basic = new JBasicScanEditor(new GonioConfig("Crystal", gaxes), dconfig, advanced);
        
        // Create the schedule editor
        return new JImcaScheduleEditor(factory, null, basic);
    }
    
    
    public JImcaScheduleEditor(ScanFactory factory, ScanView basic, ScanView advanced) {
        super(factory, basic, advanced);
    }

    protected void customizeTable(ScheduleTableModel model) {
        // Adds the editable Energy column to the schedule table.
        model.addColumn(new EnergyColumn(model));
    }
}
