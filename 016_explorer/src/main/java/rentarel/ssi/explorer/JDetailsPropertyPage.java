/*
 * Shows a DataNode's properties as a two-column Property/Value table. setDataNode takes a snapshot
 * of the node's keys in an array that the table model reads by row, while each cell read fetches
 * the value live from the node.
 */
package rentarel.ssi.explorer;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import rentarel.ssi.core.swing.table.SmartTableColumnModel;

public class JDetailsPropertyPage extends JPanel {

    private final JTable propTable;

    private final PropertyTableModel model = new PropertyTableModel();

    private DataNode dataNode = null;

    /**
     * Starts empty so the table has zero rows before any node is set.
     */
    private Object[] keys = new Object[0];

    public JDetailsPropertyPage() {
        super(new BorderLayout(5, 5));
        setName("Details");

        // Create table and column model
        SmartTableColumnModel columnModel = new SmartTableColumnModel("dataExplorerProperties");
        TableColumn propertyColumn = new TableColumn(0);
        propertyColumn.setHeaderValue("Property");
        columnModel.addColumn(propertyColumn);
        TableColumn valueColumn = new TableColumn(1);
        valueColumn.setHeaderValue("Value");
        columnModel.addColumn(valueColumn);
        propTable = new JTable(model, columnModel);

        propTable.setShowGrid(false);
        propTable.setCellSelectionEnabled(true);
        JScrollPane areaScrollPane = new JScrollPane(propTable);
        // Matching the viewport to the table's background hides the blank area below the last row.
        areaScrollPane.getViewport().setBackground(propTable.getBackground());
        add(areaScrollPane);
    }

    public void setDataNode(DataNode dataNode) {
        // Setting the same node again skips the reload, so keys added to it since the last call
        // appear only after another node has been shown in between.
        if (this.dataNode != dataNode) {
            this.dataNode = dataNode;
            keys = this.dataNode.keySet().toArray();
            model.fireTableDataChanged();
            this.repaint();
        }
    }

    private class PropertyTableModel extends AbstractTableModel {

        public PropertyTableModel() {
        }

        public int getColumnCount() {
            return 2;
        }

        public int getRowCount() {
            return keys.length;
        }

        public Object getValueAt(int row, int column) {
            Object key = keys[row];
            if (column == 0) {
                return key;
            } else {
                // The value column reads the node's current value, so a changed value for an
                // existing key shows on the next repaint.
                return dataNode.get(key);
            }
        }
    }
}
