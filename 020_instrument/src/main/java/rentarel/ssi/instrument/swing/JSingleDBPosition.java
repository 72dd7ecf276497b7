/*
 * Form for one direct-beam position as x and y pixel fields, exposed as a two-element BigDecimal
 * array through getPositions and setPositions. The panel is the document listener for both fields,
 * and textChanged reports bad input in whichever field changed through the inherited
 * warningSupport. setEnabled greys out the fields together with their labels.
 */
package rentarel.ssi.instrument.swing;

import java.math.BigDecimal;

import javax.swing.JLabel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import rentarel.ssi.core.swing.JDoubleField;
import rentarel.ssi.core.swing.TableLayout;

class JSingleDBPosition extends JManualDirectBeam.JPositions implements DocumentListener
{
    private final JDoubleField                 x;
    private final JDoubleField                 y;
    private final JLabel                       xLabel = new JLabel("x:");
    private final JLabel                       yLabel = new JLabel("y:");
    private final JLabel                       xUnits = new JLabel("pixels");
    private final JLabel                       yUnits = new JLabel("pixels");

    public JSingleDBPosition()
    {
        super("Single Direct Beam Position");
        x = new JDoubleField();
        y = new JDoubleField();

        x.getDocument().addDocumentListener(this);
        y.getDocument().addDocumentListener(this);

        // The columns are label, a 5-pixel gap, a 120-pixel field, a gap, the units, then fill;
        // the rows are x, a 5-pixel gap, then y. A constraint such as "3 1" means column 3, row 1.
        TableLayout layout = new TableLayout(new double[][]{ { 0, TableLayout.PREFERRED, 5, 120, 5, TableLayout.PREFERRED, TableLayout.FILL }, { 0, TableLayout.PREFERRED, 5, TableLayout.PREFERRED } });
        setLayout(layout);

        add(xLabel, "1 1");
        add(x, "3 1");
        add(xUnits, "5 1");

        add(yLabel, "1 3");
        add(y, "3 3");
        add(yUnits, "5 3");

        // Each field gets a warningSupport entry with no message before any edit; textChanged
        // later replaces or removes it.
        warningSupport.putError(x, null);
        warningSupport.putError(y, null);
    }

    public BigDecimal[] getPositions()
    {
        // Index 0 is x and index 1 is y, matching setPositions. BigDecimal.valueOf(double) uses
        // the double's canonical string form, so 0.1 stays 0.1.
        BigDecimal[] degrees = new BigDecimal[2];
        degrees[0] = BigDecimal.valueOf(x.doubleValue());
        degrees[1] = BigDecimal.valueOf(y.doubleValue());
        return degrees;
    }

    /**
     * Expects at least two elements, x at index 0 and y at index 1; setText fires the fields'
     * document listeners, so the new values are validated at once.
     */
    public void setPositions(BigDecimal[] position)
    {
        x.setText(position[0].toString());
        y.setText(position[1].toString());
    }
    
    /**
     * Overridden because JPanel.setEnabled does not reach child components, so the fields and
     * labels are switched one by one.
     */
    public void setEnabled(boolean enabled)
    {
    	super.setEnabled(enabled);
    	x.setEnabled(enabled);
    	y.setEnabled(enabled);
    	xLabel.setEnabled(enabled);
    	yLabel.setEnabled(enabled);
    	xUnits.setEnabled(enabled);
    	yUnits.setEnabled(enabled);
    }

    /**
     * Attribute changes are routed here too, and textChanged re-reads the whole text either way.
     */
    public void changedUpdate(DocumentEvent e)
    {
        textChanged(e);
    }

    public void insertUpdate(DocumentEvent e)
    {
        textChanged(e);
    }

    public void removeUpdate(DocumentEvent e)
    {
        textChanged(e);
    }

    /**
     * Finds the field by comparing the event's document with each field's document by identity. A
     * value such as -2 gives the "positive" error, 0 or 15.5 removes the entry, and text for which
     * doubleValue throws NumberFormatException gives the not-a-number error.
     */
    private void textChanged(DocumentEvent e)
    {
        if (e.getDocument() == x.getDocument()) {
            try {
                if (x.doubleValue() < 0.0) {
                    warningSupport.putError(x, "x must be a positive number");
                } else {
                    warningSupport.remove(x);
                }
            } catch (NumberFormatException nfe) {
                warningSupport.putError(x, "x must be a number");
            }
        } else if (e.getDocument() == y.getDocument()) {
            try {
                if (y.doubleValue() < 0.0) {
                    warningSupport.putError(y, "y must be a positive number");
                } else {
                    warningSupport.remove(y);
                }
            } catch (NumberFormatException nfe) {
                warningSupport.putError(y, "y must be a number");
            }
        }
    }
}
