/*
 * Supplies a schedule table whose model shows only rotation axis, image width, exposure time and
 * goniometer columns.
 */
package rentarel.ssi.dtrek.strategy;

import rentarel.ssi.corex.instr.GonioConfig;
import rentarel.ssi.corex.singlextal.ScheduleWorkspace;
import rentarel.ssi.corex.singlextal.swing.JScheduleTable;
import rentarel.ssi.corex.singlextal.swing.ScheduleTableModel;

public class JStrategyScheduleTable extends JScheduleTable
{
    public JStrategyScheduleTable( GonioConfig crysGonio, GonioConfig detGonio )
    {
        super(crysGonio, detGonio);
    }

    /**
     * Overrides the base factory method so the table gets the reduced-column model, built from the
     * crysGonio and detGonio fields inherited from JScheduleTable.
     */
    protected ScheduleTableModel createModel( ScheduleWorkspace model )
    {
        return new StrategyScheduleTableModel( model, crysGonio, detGonio );
    }

    
    private static class StrategyScheduleTableModel extends ScheduleTableModel
    {
        public StrategyScheduleTableModel( ScheduleWorkspace model, GonioConfig crysGonio, GonioConfig detGonio )
        {
            super( model, crysGonio, detGonio );
            initColumns(crysGonio, detGonio);
        }

        private void initColumns( GonioConfig crysGonio, GonioConfig detGonio )
        {
        	// Removes whatever columns the ScheduleTableModel constructor set up, so the additions
        	// below alone define the columns and their order.
        	clearColumns();
            addRotAxisColumn( crysGonio );
            addImageWidthColumn();
            addExpTimeColumn();
            addGonioColumns(crysGonio, detGonio);
        }
    }
}
