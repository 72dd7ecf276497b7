/*
 * Shows the dewar contents, taken from the instrument's dewar proxy, in a color table inside a
 * scroll pane. The table allows selecting several row ranges at once, and dragging is enabled with
 * transfers handled by TableTransferHandler.
 */
package rentarel.ssi.grip;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

import rentarel.ssi.core.swing.JView;
import rentarel.ssi.core.swing.table.JColorTable;
import rentarel.ssi.robot.dewar.DewarTableModel;

/**
 * JDewarView is a JView panel that displays the contents of the dewar in a JTable.
 * 
 */
public class JDewarView extends JView  {
    
    private final JTable dewarTable;
        
    
    public JDewarView(Instrument inst)  {
        super("Dewar Contents");
        
        dewarTable = new JColorTable(new DewarTableModel(inst.getDewarProxy()));
        dewarTable.setTransferHandler(new TableTransferHandler(dewarTable));
        dewarTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        dewarTable.setDragEnabled(true);
        
        add(new JScrollPane(dewarTable));
    }
}
