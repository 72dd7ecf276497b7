package rentarel.ssi.jdtrektools.refln;

import javax.swing.table.AbstractTableModel;

/**
 * A row is a field in the underlying header. Column 0 is the field
 * name; column 1 is the value of that field in the current reflection.
 */
public class ReflnTableModel extends AbstractTableModel {
    /**
     * One row per header field in overall index order: ints, then floats, then strings.
     */
    private final ReflnlistHeader header;
    private Refln refln;

    public ReflnTableModel(ReflnlistHeader header, Refln refln) {
        this.header = header;
        this.refln = refln;
    }

    public void setRefln(Refln refln) {
        this.refln = refln;
        // The row count depends only on the header, so a new reflection changes values but never
        // the number of rows.
        fireTableRowsUpdated(0, getRowCount() - 1);
    }

    public int getRowCount() {
        return header.getNumFields();
    }

    public int getColumnCount() {
        return 2;
    }

    public Object getValueAt(int row, int col) {
        if (col == 0) {
            return header.getField(row).getName();
        }
        if (refln != null) {
            return refln.getValue(header.getField(row));
        } else {
            // With no reflection, the value cells show blank.
            return "";
        }
    }

    public String getColumnName(int col) {
        if (col == 0) {
            return "Field";
        } else {
            return "Value";
        }
    }
}
