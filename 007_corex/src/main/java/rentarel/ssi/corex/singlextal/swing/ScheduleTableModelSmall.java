package rentarel.ssi.corex.singlextal.swing;

import rentarel.ssi.corex.instr.GonioConfig;
import rentarel.ssi.corex.singlextal.ScheduleWorkspace;

/**
 * A read-only <code>{@link ScheduleTableModel}</code> that shows only the start and
 * end angle of each scan.
 */
public class ScheduleTableModelSmall extends ScheduleTableModel {
    
    /**
     * We do the constructor here since the extended class initColumns differs.
     * @param sWS
     * @param crystalConfig
     * @param detectorConfig
     */
    public ScheduleTableModelSmall(ScheduleWorkspace sWS, GonioConfig crystalConfig,
        GonioConfig detectorConfig) {
        // The base constructor has already built the default columns and attached their listeners
        // to every scan.
        super(sWS, crystalConfig, detectorConfig);
        initColumns(crystalConfig, detectorConfig);
    }    
    
    /**
     * Replaces the default columns created by the base table model with the
     * start and end angle columns.
     */
    private void initColumns(GonioConfig crystalConfig, GonioConfig detectorConfig) {
        // Clearing first detaches the default columns' listeners; the two new columns then attach
        // their own to every existing scan.
        clearColumns();
        addColumn(new DefaultColumn(heading("Start", "angle"), this, "startAngle"));
        addColumn(new DefaultColumn(heading("End", "angle"), this, "endAngle"));        
    }  
    
    /**
     * Read-only whatever the scan or column reports.
     */
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;        
    }  
    
}
