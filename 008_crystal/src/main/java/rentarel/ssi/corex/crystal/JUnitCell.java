/*
 * Edits a crystal's six unit cell parameters in six numeric fields laid out in two rows of three,
 * and keeps the fields and the Crystal in step in both directions. Typing in a field derives a new
 * UnitCell with that one parameter changed and stores it in the crystal, and a cell change from
 * the crystal rewrites every field. The stateChanged and textChanged flags stop each direction
 * from re-triggering the other, and bad input goes into a WarningSupport instead of reaching the
 * crystal.
 */
package rentarel.ssi.corex.crystal;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import rentarel.ssi.core.swing.JDoubleField;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.core.swing.WarningSupport;

public final class JUnitCell
extends JPanel
implements PropertyChangeListener
{
    private Crystal crystal;
    private final JDoubleField[] cellFields;
    private final WarningSupport ws = new WarningSupport();

    /**
     * Read when the fields are created in the constructor, where it is still true; the UnitCell
     * constructor then switches the fields off through setEditable(false).
     */
    private boolean editable = true;
    private boolean stateChanged = false;
    private boolean textChanged = false;
    
    public JUnitCell() {
        this(new Crystal());
    }
    
    public JUnitCell(UnitCell cell) {
        // The cell is shown through a new Crystal of its own, with space group 1, and the fields
        // are made read-only.
        this(new Crystal(cell, SpaceGroup.valueOf(1)));
        setEditable(false);
    }
    
    public JUnitCell(Crystal crystal) {
        // construct the gui
        cellFields = new JDoubleField[6];
        for (int i=0; i < 6; i++) {
            cellFields[i] = new JDoubleField();
            cellFields[i].setEditable(editable);
            // The anonymous listener needs a final copy of the loop index, so each field reports
            // its own position to textChanged.
            final int i1 = i;
            cellFields[i].getDocument().addDocumentListener(new DocumentListener() {
                public void changedUpdate(DocumentEvent e) {
                    textChanged(i1);
                }
                public void insertUpdate(DocumentEvent e) {
                    textChanged(i1);
                }
                public void removeUpdate(DocumentEvent e) {
                    textChanged(i1);
                }
            });
        }
        setLayout(new TableLayout(new double[][] {
                {5, 0.05, 0.3, 5, 0.3, 5, 0.3, 0.05, 5},
                {5, TableLayout.PREFERRED, 3, TableLayout.PREFERRED, 5,
                 TableLayout.PREFERRED, 3, TableLayout.PREFERRED, 5}}));
        // Labels come from UnitCell.getName for indexes 0 to 5, each placed above its field: 0 to
        // 2 in the upper pair of rows and 3 to 5 in the lower pair.
        add(new JLabel(UnitCell.getName(0)), "2 1 c c");
        add(cellFields[0], "2 3 f c");
        add(new JLabel(UnitCell.getName(1)), "4 1 c c");
        add(cellFields[1], "4 3 f c");
        add(new JLabel(UnitCell.getName(2)), "6 1 c c");
        add(cellFields[2], "6 3 f c");
        add(new JLabel(UnitCell.getName(3)), "2 5 c c");
        add(cellFields[3], "2 7 f c");
        add(new JLabel(UnitCell.getName(4)), "4 5 c c");
        add(cellFields[4], "4 7 f c");
        add(new JLabel(UnitCell.getName(5)), "6 5 c c");
        add(cellFields[5], "6 7 f c");
        // continue with initialization
        setCrystal(crystal);
    }
    
    /**
     * Unlike JSpaceGroup, null is not replaced here: a null crystal throws NullPointerException
     * when the listener is added.
     */
    public void setCrystal(Crystal crystal) {
        if (this.crystal != null)
            this.crystal.removePropertyChangeListener(Crystal.CELL_PROPERTY, this);
        this.crystal = crystal;
        crystal.addPropertyChangeListener(Crystal.CELL_PROPERTY, this);
        stateChanged();
    }
    
    public void setCell(UnitCell cell) {
        assert cell != null;
        crystal.setUnitCell(cell);
    }
    
    public void propertyChange(PropertyChangeEvent e) {
        assert e.getPropertyName().equals(Crystal.CELL_PROPERTY);
        stateChanged();
    }
    
    public void setEditable(boolean editable)
    {
        for (int i=0; i < 6; i++)
            cellFields[i].setEditable(editable);
        this.editable = editable;
    }
    
    public boolean isEditable()
    { return editable; }
    
    /**
     * While stateChanged is true, the document events fired by setText are ignored in textChanged.
     * When the change started from typing (textChanged is true), the fields are left alone,
     * because rewriting a document from inside its own listener would make Swing throw
     * IllegalStateException. For example, typing in field 0 stores a new cell, the crystal fires
     * its event, and this method skips the rewrite.
     */
    private void stateChanged()
    {
        stateChanged = true;
        if (!textChanged) {
            UnitCell cell = crystal.getUnitCell();
            for (int i=0; i < cellFields.length; i++) {
                cellFields[i].setText(String.valueOf(cell.get(i)));
            }
        }
        stateChanged = false;
    }
    
    /**
     * The field's old warning is removed first, so it carries only the latest problem. Indexes 3
     * to 5 accept any number, while 0 to 2 must be positive. For example, "0" in field 1 records
     * "<name> must be greater than zero", text that cannot be parsed records "<name> is not a
     * number", and in both cases the crystal keeps its previous cell.
     */
    private void textChanged(int i)
    {
        textChanged = true;
        if (!stateChanged) {
            ws.remove(cellFields[i]);
            try {
                double value = cellFields[i].doubleValue();
                if ((i > 2) || (value > 0)) {
                    UnitCell cell = crystal.getUnitCell().derive(i, value);
                    crystal.setUnitCell(cell);
                } else {
                    ws.putError(cellFields[i],
                            UnitCell.getName(i)
                            + " must be greater than zero");
                }
            } catch (NumberFormatException e) {
                ws.putError(cellFields[i],
                        UnitCell.getName(i)
                        + " is not a number");
            }
        }
        textChanged = false;
    }
        
}
