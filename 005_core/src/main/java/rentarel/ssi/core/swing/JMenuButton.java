/*
 * Button that opens a popup menu just below itself and can be split into a content part that fires
 * the button's action and an arrow part that only opens the menu. Setting text or icon rebuilds
 * the content icon (text alone, icon alone, or icon plus text) and two CompositeIcon variants that
 * differ only in a drawn divider line. Mouse listeners swap between the variants as the pointer
 * moves, and the installed button model checks which variant is showing to decide whether a click
 * fires an action. With neither text nor icon the button shows a standalone arrow, and every
 * enabled press opens the menu. The grayed disabled image needs a GraphicsConfiguration, so it is
 * rebuilt once the button joins a displayed hierarchy.
 */
package rentarel.ssi.core.swing;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Transparency;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.DefaultButtonModel;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * A push button for a popup menu.
 * <p>
 * A JMenuButton can have a composite icon: just its regular icon alone, or the
 * combination of
 * <ul>
 * <li> its regular icon (optional)
 * <li> its text (optional, but not if icon is missing)
 * <li> a mark that says it provides a pulldown menu
 * <li> possibly a vertical line
 * </ul>
 * <p>
 * If the icon is missing and text is provided, this button's built-in icon will
 * consist of just the text -- no fancy icon.
 */
@SuppressWarnings("serial")
public class JMenuButton extends JButton {
    /**
     * The LINKED sizes go to the arrow inside each composite icon; the SOLO sizes go to the
     * standalone ARROW_ICON, which is shown when there is neither text nor icon.
     */
    private static final int LINKED_ARROW_WIDTH = 5;
    private static final int LINKED_ICON_WIDTH = 7;
    private static final int SOLO_ICON_WIDTH = 16;
    private static final int SOLO_ARROW_WIDTH = 9;
    private static final Icon ARROW_ICON = new ArrowIcon(SOLO_ARROW_WIDTH,
            SOLO_ICON_WIDTH, 16);
    private String text;
    /**
     * Holds the icon passed to setIcon; the icon field holds the content built from it and the
     * text, which both composite variants wrap.
     */
    private Icon originalIcon;
    private Icon icon;
    private CompositeIcon compositeNoLine;
    private CompositeIcon compositeLine;
    /**
     * Holds the icon last handed to super.setIcon by the composite path. It is compared by
     * identity to skip redundant repaints, and CompositeButtonModel reads it to decide whether a
     * click fires.
     */
    private Icon curIcon;
    private Icon disabledIcon;
    /**
     * When true, the whole enabled button is the menu trigger: a press anywhere opens the menu and
     * the divider line is never shown.
     */
    private boolean simple = false;
    public JMenuButton(JPopupMenu menu) {
        super();
        init(menu);
    }
    public JMenuButton(JPopupMenu menu, Action a) {
        super(a);
        init(menu);
    }
    public void setSimple(boolean flag) {
        simple = flag;
    }
    public boolean getSimple() {
        return simple;
    }
    private void init(final JPopupMenu menu) {
        // The CompositeButtonModel ties action firing to whichever composite variant is currently
        // showing.
        setModel(new CompositeButtonModel());
        updateIcon();
        if (isComposite()) {
            updateCompositeIcon(false, null);
        }
        addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) {
                if (isComposite()) {
                    updateCompositeIcon(true, e);
                }
            }
            public void mouseExited(MouseEvent e) {
                if (isComposite()) {
                    updateCompositeIcon(false, e);
                }
            }
            public void mousePressed(MouseEvent e) {
                if (isEnabled() && (!isComposite() || isOverArrow(e) || 
                        getSimple())) {
                    // Opens the menu flush under the button's bottom-left corner. In the composite
                    // case a press over the content part does not open it, which leaves that click
                    // to the model.
                    menu.show(JMenuButton.this, 0, getHeight());
                }
            }
        });
        addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseMoved(MouseEvent e) {
                if (isComposite()) {
                    updateCompositeIcon(true, e);
                }
            }
        });
        addPropertyChangeListener("enabled", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                if (isComposite()) {
                    updateEnabledIcon();
                }
            }
        });
        // Graying needs a GraphicsConfiguration, which exists only once the button is in a
        // displayed hierarchy. The listener retries on each add, replaces the ungrayed fallback
        // from updateIcon, and removes itself after the first success.
        addAncestorListener(new AncestorListener() {
            public void ancestorAdded(AncestorEvent event) {
                if (isComposite()) {
                    Icon icon = grayIcon(compositeNoLine, JMenuButton.this);
                    if (icon != null) {
                        disabledIcon = icon;
                        updateEnabledIcon();
                        removeAncestorListener(this);
                    }
                }
            }
            public void ancestorRemoved(AncestorEvent event) {}
            public void ancestorMoved(AncestorEvent event) {}
        });
    }
    private boolean isComposite() {
        // The button is composite when an icon is set or the text is non-empty; otherwise it is
        // just the standalone arrow.
        return (originalIcon != null || text != null && text.length() > 0);
    }
    public void setIcon(Icon icon) {
        this.originalIcon = icon;
        updateIcon();
    }
    public void setText(String text) {
        this.text = text;
        updateIcon();
    }
    private void updateIcon() {
        if (isComposite()) {
            icon = originalIcon;
            if (icon == null) {
                // With no icon, the text itself becomes the content icon.
                icon = new TextIcon(text, this);
            } else {
                if (text != null && text.length() > 0) {
                    icon = CompoundIcon.createCompoundLabel(icon, text, this);
                }
            }
            // Both variants wrap the same content and each reserves the divider's width, so they
            // have equal sizes; only the line variant actually draws the divider.
            compositeNoLine = new CompositeIcon(icon, false);
            compositeLine = new CompositeIcon(icon, true);
            // Without a graphics configuration, the disabled look is just the plain
            // composite without graying until the ancestor listener replaces it.
            Icon gray = grayIcon(compositeNoLine, this);
            disabledIcon = gray != null ? gray : compositeNoLine;
            updateCompositeIcon(false, null);
        } else {
            // In this branch curIcon and both composites keep whatever they held before.
            super.setIcon(ARROW_ICON);
        }
    }
    private void updateEnabledIcon() {
        // Acts only when the shown icon disagrees with the enabled state, so repeated property
        // events cause no repaint.
        if (curIcon == disabledIcon && isEnabled()) {
            super.setIcon(compositeNoLine);
            curIcon = compositeNoLine;
            repaint();
        } else if (curIcon != disabledIcon && !isEnabled()) {
            super.setIcon(disabledIcon);
            curIcon = disabledIcon;
            repaint();
        }
    }
    /**
     * When disabled, disabledIcon is shown. When enabled, the pointer is inside, it is over the
     * content part and simple is off, the divider variant is shown; otherwise the plain variant is
     * shown. Callers pass a null event only together with gotMouse false, because isOverArrow
     * dereferences it.
     */
    private void updateCompositeIcon(boolean gotMouse, MouseEvent e) {
        Icon icon = null;
        if (isEnabled()) {
            if (gotMouse) {
                if (isOverArrow(e) || getSimple()) {
                    icon = compositeNoLine;
                } else {
                    icon = compositeLine;
                }
            } else {
                icon = compositeNoLine;
            }
        } else {
            icon = disabledIcon;
        }
        if (icon != curIcon) {
            super.setIcon(icon);
            curIcon = icon;
            repaint();
        }
    }
    private boolean isOverArrow(MouseEvent e) {
        // Shifts the point by the insets, so the icon's origin is taken as the button's inner
        // top-left corner.
        Point point = new Point(e.getPoint());
        Insets insets = getInsets();
        point.x -= insets.left;
        point.y -= insets.top;
        return compositeNoLine.isOverArrow(point);
    }
    /**
     * Lays out, from left to right, the content icon, 3 pixels of spacing, a 2-pixel-wide divider
     * slot and the arrow. The slot's width always counts, whether the line is drawn or not.
     */
    private static class CompositeIcon implements Icon {
        private static final int LINE_EMPTY = 3;
        private static final int SPACING = 3;
        private final Icon icon;
        private final Icon line;
        private final Icon arrow;
        private final boolean drawLine;
        public CompositeIcon(Icon icon, boolean drawLine) {
            this.icon = icon;
            // Leaves 3 pixels empty above and below the divider. For example, a 16-pixel-high
            // content icon gives a 10-pixel line drawn from y+3.
            line = new LineIcon(icon.getIconHeight() - LINE_EMPTY*2, 
                    SwingConstants.VERTICAL);
            arrow = new ArrowIcon(LINKED_ARROW_WIDTH, LINKED_ICON_WIDTH, 
                    icon.getIconHeight());
            this.drawLine = drawLine;
        }
        public boolean isOverArrow(Point p) {
            // Example: a 16-pixel-wide content icon puts the arrow boundary at 16 + 2 + 3 = 21, so
            // any x of 21 or more counts as the arrow.
            return p.x >= icon.getIconWidth() + line.getIconWidth() + SPACING;
        }
        public void paintIcon(Component c, Graphics g, int x, int y) {
            icon.paintIcon(c, g, x, y);
            if (drawLine) {
                line.paintIcon(c, g, x + icon.getIconWidth() + SPACING,
                        y + LINE_EMPTY);
            }
            arrow.paintIcon(c, g, x + icon.getIconWidth() + line.getIconWidth() +
                    SPACING, y);
        }
        public int getIconWidth() {
            return icon.getIconWidth() + line.getIconWidth() + 
                arrow.getIconWidth() + SPACING;
        }
        public int getIconHeight() {
            return icon.getIconHeight();
        }
    }
    private class CompositeButtonModel extends DefaultButtonModel {
        /**
         * Clicks are swallowed while the plain variant is showing, that is, over the arrow, in
         * simple mode, or after the pointer left. The divider variant means the pointer is over
         * the content part, so the action fires. If the button was never composite, both fields
         * are null, so the identity test also swallows the click.
         */
        protected void fireActionPerformed(ActionEvent e) {
            if (curIcon == compositeNoLine) {
                return;
            }
            super.fireActionPerformed(e);
        }
    }
    private static Icon grayIcon(Icon icon, Component c) {
        // Returns null while the component has no GraphicsConfiguration; callers then keep an
        // ungrayed icon.
        BufferedImage image = iconToImage(icon, c);
        if (image == null) {
            return null;
        }
        Image disabledImage = GrayFilter.createDisabledImage(image);
        return new ImageIcon(disabledImage);
    }
    private static BufferedImage iconToImage(Icon icon, Component c) {
        int w = icon.getIconWidth();
        int h = icon.getIconHeight();
        GraphicsConfiguration gc = c.getGraphicsConfiguration();
        if (gc == null) {
            return null;
        }
        // The image is translucent so pixels the icon leaves unpainted stay transparent before
        // GrayFilter runs.
        BufferedImage image = gc.createCompatibleImage(w, h, 
                Transparency.TRANSLUCENT);
        Graphics2D g = image.createGraphics();
        icon.paintIcon(c, g, 0, 0);
        g.dispose();
        return image;
    }
}
