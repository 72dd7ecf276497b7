package rentarel.ssi.core.swing;

import javax.swing.JTextField;

/**
 * A text field holding a floating point number.
 */
public class JDoubleField extends JTextField {
    public JDoubleField() {
        super();
    }

    public JDoubleField(String text) {
        super(text);
    }

    public JDoubleField(int columns) {
        super(columns);
    }

    /**
     * @return the value of the text
     * @throws NumberFormatException if the text is not a number
     */
    public double doubleValue() throws NumberFormatException {
        return Double.parseDouble(getText().trim());
    }

    public void setValue(double value) {
        setText(Double.toString(value));
    }
}
