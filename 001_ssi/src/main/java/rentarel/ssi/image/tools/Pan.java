/*
 * Modal tool that scrolls the image view by dragging with the mouse. A press records the mouse
 * position in screen coordinates together with the visible bounds. Each drag moves the view centre
 * opposite to the mouse's offset from that point. On release, an undoable step is registered that
 * switches between the bounds from before the press and those after the drag. Entering and leaving
 * the mode installs and removes the pan cursor and the single listener.
 */
package rentarel.ssi.image.tools;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Dimension2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import rentarel.ssi.image.Navigation;
import rentarel.ssi.image.Undoable;

/**
 * Panning with the mouse.
 *
 */
public class Pan extends AbstractImageTool {
    private static final Cursor PAN_CURSOR = getPanCursor();

    private MListener mouseListener = new MListener();

    /**
     * Loads the 16-pixel image with hotspot (8,8) when the toolkit's best cursor size for a 32x32
     * request is 16 wide, and the 32-pixel image with hotspot (16,16) otherwise. It returns null
     * if the image resource cannot be found.
     */
    public static Cursor getPanCursor() {
        Cursor c = null;
        Dimension d = Toolkit.getDefaultToolkit().getBestCursorSize(32, 32);
        URL url = null;
        Point p = null;
        if (d.width == 16) {
            url = Pan.class.getResource("/rentarel/ssi/image/images/Pan16.gif");
            p = new Point(8, 8);
        } else {
            url = Pan.class.getResource("/rentarel/ssi/image/images/Pan32.gif");
            p = new Point(16, 16);
        }
        if (url != null) {
            ImageIcon i = new ImageIcon(url);
            if (i != null) {
                c = Toolkit.getDefaultToolkit().createCustomCursor(i.getImage(), p, "Pan");
            }
        }
        return c;
    }

    private JComponent getImagePanel() {
        return helper.getImageCanvas().getComponent();
    }

    public Action getAction() {
        AbstractAction pan = new AbstractAction("Pan") {
            public void actionPerformed(ActionEvent e) {
                helper.requestMode(Pan.this, false);
            }
        };

        pan.putValue(AbstractAction.SHORT_DESCRIPTION, "Pan the image");
        pan.putValue(AbstractAction.LONG_DESCRIPTION, "Pan the image");
        // The mnemonic is R and the accelerator is the plain P key with no modifiers.
        pan.putValue(AbstractAction.MNEMONIC_KEY, new Integer(KeyEvent.VK_R));
        pan.putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_P, 0));
        URL url = getClass().getResource("/rentarel/ssi/image/images/Pan16.gif");
        pan.putValue(AbstractAction.SMALL_ICON, new ImageIcon(url));
        return pan;
    }

    @Override
    public void modeGranted(boolean forced) {
        assert !forced;
        getImagePanel().setCursor(PAN_CURSOR);
        getImagePanel().addMouseListener(mouseListener);
        getImagePanel().addMouseMotionListener(mouseListener);
    }

    @Override
    public void modeLost(boolean forced) {
        getImagePanel().setCursor(Cursor.getDefaultCursor());
        getImagePanel().removeMouseListener(mouseListener);
        getImagePanel().removeMouseMotionListener(mouseListener);
    }

    @Override
    public ToolType getType() {
        return ToolType.MODAL;
    }

    private class MListener extends MouseAdapter implements MouseMotionListener {
        /**
         * Location of mouse when drag started, in screen coordinates
         */
        private Point downPoint;
        /**
         * Center of view when drag started
         */
        private Point2D downCenter;
        /**
         * Visible bounds at press time in display coordinates. They supply the undo target and the
         * half-size offset used while dragging, and they stay null until the first press.
         */
        private Rectangle2D oldBounds;

        public MListener() {
        }

        @Override
        public void mouseEntered(MouseEvent e) {
        }

        @Override
        public void mouseExited(MouseEvent e) {
        }

        @Override
        public void mousePressed(MouseEvent e) {
            downPoint = new Point(e.getPoint());
            // Screen coordinates make the mouse offset independent of the panel's own position on
            // screen.
            SwingUtilities.convertPointToScreen(downPoint, getImagePanel());
            Navigation nav = helper.getNavigation();
            Rectangle2D bounds = nav.orientedToDisplay(nav.getVisibleBounds());
            downCenter = new Point2D.Double(bounds.getCenterX(), bounds.getCenterY());
            oldBounds = nav.getVisibleBounds();
            oldBounds = nav.orientedToDisplay(oldBounds);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            final Navigation nav = helper.getNavigation();
            final Rectangle2D newBounds = nav.getVisibleBounds();

            // The guard skips undo registration for a release that had no recorded press. Old
            // bounds are converted back from display to oriented space before being stored, while
            // the redo target is the oriented bounds read at release.
            if (oldBounds != null) {
                Rectangle2D oldBounds2 = nav.displayToOriented(oldBounds);
                final Rectangle2D.Double undoBounds = new Rectangle2D.Double(oldBounds2.getX(), oldBounds2.getY(), oldBounds2.getWidth(), oldBounds2.getHeight());
                helper.addUndoable(new Undoable() {
                    @Override
                    public void undo() {
                        nav.setVisibleBounds(undoBounds);
                    }

                    @Override
                    public void redo() {
                        nav.setVisibleBounds(newBounds);
                    }

                    @Override
                    public String getDescription() {
                        return "Pan";
                    }
                });
            }
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            Navigation nav = helper.getNavigation();
            final Point2D newCenter = getNewCenter(e);
            // Shifts the computed point by half the press-time visible width and height before
            // truncating it to int for setCenter. With a width of 200 and a height of 100,
            // (470,420) becomes (370,370).
            newCenter.setLocation(newCenter.getX() - oldBounds.getWidth() / 2, newCenter.getY() - oldBounds.getHeight() / 2);
            nav.setCenter(new Point((int) newCenter.getX(), (int) newCenter.getY()));
        }

        @Override
        public void mouseMoved(MouseEvent e) {
        }

        /**
         * The view moves opposite to the mouse: with downCenter (500,400) and a mouse move of
         * (+30,-20), the result is (470,420).
         */
        private Point2D getNewCenter(MouseEvent e) {
            Navigation nav = helper.getNavigation();
            Point mousePoint = new Point(e.getPoint());
            SwingUtilities.convertPointToScreen(mousePoint, getImagePanel());
            Dimension2D mouseMoveDistance = new Dimension(mousePoint.x - downPoint.x, mousePoint.y
                    - downPoint.y);
            return new Point2D.Double(downCenter.getX() - mouseMoveDistance.getWidth(), downCenter.getY() - mouseMoveDistance.getHeight());
        }
    }
}
