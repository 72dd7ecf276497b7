package rentarel.ssi.core.swing;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JProgressBar;

/**
 * A running progress bar without an end, coloured for errors or warnings, on which other
 * components can be laid out.
 */
public class JIndeterminateProgressBar extends JProgressBar {
    public static final int ERROR = 0;
    public static final int WARNING = 1;

    /**
     * @param type ERROR (red) or WARNING (yellow)
     */
    public JIndeterminateProgressBar(int type) {
        setForeground(type == ERROR ? Color.RED : Color.YELLOW);
        setIndeterminate(true);
    }

    /**
     * With a layout, the components laid out on the bar give its size, not the bar's own look.
     */
    public Dimension getPreferredSize() {
        return getLayout() != null ? getLayout().preferredLayoutSize(this) : super.getPreferredSize();
    }
}
