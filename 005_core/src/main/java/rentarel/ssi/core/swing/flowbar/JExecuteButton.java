/*
 * Builds a flow button that shows the execute image after its text. On every resize it
 * recalculates margins so the content spreads across the extra width. Its reference size is the
 * minimum size captured at construction.
 */
package rentarel.ssi.core.swing.flowbar;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public class JExecuteButton extends JFlowButton {
    private static final ImageIcon executeIcon = new ImageIcon(
            ClassLoader.getSystemResource("images/Execute.gif"));
    private static final Insets defaultMargin =
        UIManager.getInsets("Button.margin");
    private final Dimension defaultSize;

    public JExecuteButton() {
        this(null, executeIcon);
    }

    public JExecuteButton(String text) {
        this(text, executeIcon);
    }

    public JExecuteButton(Icon icon) {
        this(null, icon);
    }

    public JExecuteButton(String text, Icon icon) {
        super(text, icon);
        setHorizontalTextPosition(SwingConstants.LEADING);
        // Captured before any resize, so it is the baseline that later width growth is measured
        // against.
        defaultSize = getMinimumSize();
        addComponentListener(new ComponentAdapter() {
                public void componentResized(ComponentEvent e) {
                    JExecuteButton.this.componentResized(e);
                }
            });
    }

    private void componentResized(ComponentEvent e) {
        // With no icon the default margin applies. With an icon but no text, the margin is square,
        // using the default top inset.
        if (getIcon() == null) {
            setMargin(defaultMargin);
        } else if (getText() == null) {
            int i = defaultMargin.top;
            setMargin(new Insets(i, i, i, i));
        } else {
            Dimension cs = this.getSize();

            // For example, a minimum width of 100, a current width of 160 and a 16-pixel icon give
            // excess 30 and iconWidth 8. The left margin becomes the top inset plus 38 and the gap
            // 26. Without enough excess, the margins stay unchanged.
            int excess = (cs.width - defaultSize.width) / 2;
            int iconWidth = getIcon().getIconWidth() / 2;
            if (excess > iconWidth) {
                int i = defaultMargin.top;
                setMargin(new Insets(i, i + excess + iconWidth, i, i));
                setIconTextGap(excess + 4 - iconWidth);
            }
        }
    }
}
