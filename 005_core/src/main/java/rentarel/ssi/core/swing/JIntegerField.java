package rentarel.ssi.core.swing;

import javax.swing.JTextField;

/**
 * A text field holding an integer.
 */
public class JIntegerField extends JTextField {
    public JIntegerField() {
        super();
    }

    public JIntegerField(String text) {
        super(text);
    }

    public JIntegerField(int columns) {
        super(columns);
    }

    public JIntegerField(String text, int columns) {
        super(text, columns);
    }

    /**
     * @return the value of the text
     * @throws NumberFormatException if the text is not an integer
     */
    public int intValue() throws NumberFormatException {
        return Integer.parseInt(getText().trim());
    }

    public void setValue(int value) {
        setText(Integer.toString(value));
    }
}
