package rentarel.ssi.core.swing;

import javax.swing.JSeparator;

/**
 * A separating line, horizontal unless told otherwise.
 */
public class JLine extends JSeparator {
    public JLine() {
        super();
    }

    /**
     * @param orientation SwingConstants.HORIZONTAL (0) or VERTICAL (1)
     */
    public JLine(int orientation) {
        super(orientation);
    }
}
