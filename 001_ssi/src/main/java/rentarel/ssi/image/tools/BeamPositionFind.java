/*
 * Lets the user fit a circle over the beam image and writes the circle's center into the image
 * header as the beam position. A press in READY mode fixes a point on the circle's edge. Dragging
 * then moves the center with the cursor, and the radius stays equal to the distance back to that
 * first point. Once a circle exists, hovering picks the next mode: near the center the circle is
 * resized, elsewhere inside it the whole circle is panned, and outside it a new circle is started.
 * Points are kept in oriented image space and mapped to display pixels on each update, so the
 * drawing follows navigation changes.
 */
package rentarel.ssi.image.tools;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

import rentarel.ssi.image.Actor;
import rentarel.ssi.image.ActorLayer;
import rentarel.ssi.image.Navigation;
import rentarel.ssi.jdtrektools.DtFormatException;
import rentarel.ssi.jdtrektools.Spatial;

/**
 * Interactive tool for resetting the beam center. Users 'drag' a circle outward
 * from the center of beam fall. When the beam outer edge matches up to the
 * edge of the beam, the beam center is found.
 * 
 */
public class BeamPositionFind extends AbstractImageTool
{
    private static final Cursor CROSSHAIR_CURSOR =
        Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
    private static final Cursor PAN_CURSOR = Pan.getPanCursor();

    /**
     * Each mode is a mouse listener. While the tool holds the mode, only the current one is
     * registered on the image panel; setMode, modeGranted and modeLost keep it that way.
     */
    private final Mode READY = new ReadyMode();
    private final Mode DRAG  = new DragMode();
    private final Mode PAN   = new PanMode();
    private Mode mode        = READY;

    /**
     * Draws the circle and also stores its center as the beam position each time it is updated.
     */
    private final BeamActor actor = new BeamActor();

    // Initial down point of drag in oriented image space
    private Point2D downPoint1 = null;

    // Current mouse location in oriented image space
    private Point2D curPoint1 = null;

    // pan offsets
    private int xoffset = 0;
    private int yoffset = 0;

    /** Current radius in oriented image coordinates */
    private double radius1 = 0;

    /**
     * True while currently taking the mode, but mode has been lost temporarily.
     */
    private boolean modeTemporarilyLost = false;

    /** True if the image tool has the mode */
    private boolean hasMode = false;

    private Color color = Color.BLUE.darker();

    public BeamPositionFind()
    {
    }

    @Override
    public void load(ImageToolHelper h)
    {
        super.load(h);
        // The navigation listener stays registered as long as the tool is loaded, but it only acts
        // while hasMode is true.
        h.getNavigation().addChangeListener(navListener);
    }

    @Override
    public void unload(ImageToolHelper h)
    {
        super.unload(h);
        h.getNavigation().removeChangeListener(navListener);
    }

    private JComponent getImagePanel()
    {
        return helper.getImageCanvas().getComponent();
    }

    @Override
    public Action getAction()
    {
        // Requests a non-temporary grant, which is what the assertion in modeGranted expects.
        AbstractAction a = new AbstractAction("Beam center")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                helper.requestMode(BeamPositionFind.this, false);
            }
        };
        a.putValue(Action.SHORT_DESCRIPTION, "Find the beam center of the image");
        a.putValue(Action.LONG_DESCRIPTION, "Find the beam center of the image");
        a.putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_R));
        // Pressing R with no modifier keys triggers the action.
        a.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_R,
                                                                  0));

        URL url = getClass().getResource("/rentarel/ssi/image/images/SetBeam16.gif");
        a.putValue(Action.SMALL_ICON, new ImageIcon(url));
        return a;
    }

    /**
     * @see rentarel.ssi.image.tools.AbstractImageTool#modeGranted(boolean)
     */
    @SuppressWarnings("unused")
    @Override
    public void modeGranted(boolean tempModeGranted)
    {
        assert tempModeGranted == false;
        hasMode = true;

        // Only install local listeners and do other work if not recovering
        // the temporarily lost mode
        if (modeTemporarilyLost)
        {
            // During a temporary loss the listeners and the actor stayed installed, so only a
            // redraw from the current points is needed.
            actor.update();
            modeTemporarilyLost = false;
        }
        else
        {
            // On a fresh grant the previous circle is cleared, so the actor paints nothing until
            // the first press. mode must be READY before it is registered, because modeLost later
            // removes whichever mode is current.
            downPoint1 = null;
            curPoint1 = null;
            actor.adjDown = null;
            actor.adjCur = null;
            actor.bounds = null;
            mode = READY;
            getImagePanel().setCursor(BeamPositionFind.CROSSHAIR_CURSOR);
            getImagePanel().addMouseListener(mouseListener);
            getImagePanel().addMouseMotionListener(mouseListener);
            helper.getImageCanvas().addActor(actor, ActorLayer.POPUP);
            getImagePanel().addMouseListener(mode);
            getImagePanel().addMouseMotionListener(mode);
        }
    }

    /**
     * @see rentarel.ssi.image.tools.AbstractImageTool#modeLost(boolean)
     */
    @Override
    public void modeLost(boolean tempModeLost)
    {
        hasMode = false;
        modeTemporarilyLost = tempModeLost;
        // A temporary loss keeps the listeners and the actor, so the circle survives and resumes
        // in modeGranted.
        if (!tempModeLost)
        {
            getImagePanel().removeMouseListener(mouseListener);
            getImagePanel().removeMouseMotionListener(mouseListener);
            helper.getImageCanvas().removeActor(actor, ActorLayer.POPUP);
            getImagePanel().repaint();
            getImagePanel().setCursor(Cursor.getDefaultCursor());
            // This removes only the current mode, which relies on setMode having kept exactly that
            // one registered.
            getImagePanel().removeMouseListener(mode);
            getImagePanel().removeMouseMotionListener(mode);
        }
    }

    /**
     * @see rentarel.ssi.image.tools.ImageTool#getType()
     */
    @Override
    public ToolType getType()
    {
        return ToolType.MODAL;
    }

    /**
     * Moves the panel's listener registration from the old mode to the new one, so only the new
     * mode gets later events, and shows the new mode's cursor.
     */
    private void setMode(Mode m)
    {
        if (m == mode)
        {
            return;
        }

        getImagePanel().removeMouseListener(mode);
        getImagePanel().removeMouseMotionListener(mode);

        mode = m;

        getImagePanel().addMouseListener(mode);
        getImagePanel().addMouseMotionListener(mode);
        getImagePanel().setCursor(m.getCursor());
    }

    /**
     * Chooses the mode from the cursor's display distance to the circle center. Inside the circle
     * and within 20 pixels of the center gives DRAG, elsewhere inside gives PAN, and outside gives
     * READY. For example, with a display radius of 100, a cursor 10 px away gives DRAG, 50 px
     * gives PAN and 150 px gives READY.
     */
    private void updateMode(Point pos_display)
    {
        Navigation nav = helper.getNavigation();
        double rad_center = nav.orientedToDisplay(curPoint1).distance(pos_display);

        Mode m = READY;
        // The radius is converted to display units so that the comparison is in pixels.
        if (rad_center < nav.orientedToDisplay(radius1))
        {
            // Resize mode if in correct area of the circle
            if (rad_center < 20.0)
            {
                m = DRAG;
            }
            else
            {
                // Otherwise move mode
                m = PAN;
            }
        }

        // Update the mode.
        setMode(m);
    }

    /**
     * Moves the whole circle. The offsets track the drag in display pixels and are applied only
     * when drawing; on release they are turned back into oriented points.
     */
    private class PanMode extends Mode
    {
        private Point panStart = null;

        public PanMode()
        {
            super (BeamPositionFind.PAN_CURSOR);
        }

        @Override
        public void mousePressed(MouseEvent e)
        {
            // Only a plain left press starts a pan; presses with other buttons or modifiers held
            // are ignored. The offsets restart from zero.
            if (e.getButton() == MouseEvent.BUTTON1 && e.getModifiersEx() ==
                InputEvent.BUTTON1_DOWN_MASK)
            {
                panStart = new Point(e.getPoint());
                xoffset = 0;
                yoffset = 0;
            }
        }

        @Override
        public void mouseDragged(MouseEvent e)
        {
            // Needs the left button alone, so drags with a modifier held do not move the circle.
            if (e.getModifiersEx() == MouseEvent.BUTTON1_DOWN_MASK)
            {
                Point curPoint = e.getPoint();
                xoffset = curPoint.x - panStart.x;
                yoffset = curPoint.y - panStart.y;
                actor.update();
            }
        }

        @Override
        public void mouseReleased(MouseEvent e)
        {
            Navigation nav = helper.getNavigation();

            // Both points are shifted in display space, where the offsets were measured, and then
            // mapped back. For example, a drag 15 px to the right moves both points 15 display
            // pixels right, whatever the zoom.
            Point2D downPoint_display = nav.orientedToDisplay(downPoint1);
            Point2D curPoint_display = nav.orientedToDisplay(curPoint1);

            downPoint_display.setLocation(downPoint_display.getX() + xoffset, downPoint_display.getY() +
                                          yoffset);
            curPoint_display.setLocation(curPoint_display.getX() + xoffset, curPoint_display.getY() +
                                         yoffset);

            downPoint1 = nav.displayToOriented(downPoint_display);
            curPoint1 = nav.displayToOriented(curPoint_display);

            // The offsets must be cleared after being folded into the points, or update would add
            // them a second time.
            xoffset = 0;
            yoffset = 0;
            actor.update();
            // The state change is reported once, when the move is final.
            helper.fireStateChanged();
        }
    }

    /**
     * The center follows the cursor while downPoint1 stays fixed on the edge, so the circle always
     * passes through the first press point.
     */
    private class DragMode extends Mode
    {
        public DragMode()
        {
            super (BeamPositionFind.CROSSHAIR_CURSOR);
        }

        @Override
        public void mouseDragged(MouseEvent e)
        {
            Navigation nav = helper.getNavigation();
            curPoint1 = nav.displayToOriented(e.getPoint());
            // Radius in oriented units. For example, a press at (10,10) and a cursor at (13,14)
            // give center (13,14) and radius 5.
            radius1 = downPoint1.distance(nav.displayToOriented(e.getPoint()));
            actor.update();
        }

        /**
         * @see java.awt.event.MouseAdapter#mouseReleased(java.awt.event.MouseEvent)
         */
        @Override
        public void mouseReleased(MouseEvent e)
        {
            // The change is reported only on release, although update has already been storing the
            // beam position during the drag.
            helper.fireStateChanged();
        }
    }

    private class ReadyMode extends Mode
    {

        public ReadyMode()
        {
            super (BeamPositionFind.CROSSHAIR_CURSOR);
        }

        @Override
        public void mousePressed(MouseEvent e)
        {
            // A plain left press is both the first edge point and the first center. Switching to
            // DRAG here sends the rest of this gesture's drag events to DragMode.
            if (e.getButton() == MouseEvent.BUTTON1 && e.getModifiersEx() ==
                InputEvent.BUTTON1_DOWN_MASK)
            {
                Navigation nav = helper.getNavigation();
                downPoint1 = nav.displayToOriented(e.getPoint());
                curPoint1 = nav.displayToOriented(e.getPoint());
                setMode(DRAG);
                // The radius is reset after the mode switch, so this update draws a zero-size
                // circle at the press point.
                radius1 = 0;
                actor.update();
            }
        }
    }

    /**
     * Base for the three modes. It holds the cursor shown while the mode is active, and its empty
     * motion handlers let subclasses override only what they use.
     */
    private static class Mode extends MouseAdapter implements MouseMotionListener
    {
        private final Cursor cursor;

        public Mode(Cursor c)
        {
            cursor = c;
        }

        public Cursor getCursor()
        {
            return cursor;
        }

        @Override
        public void mouseDragged(MouseEvent e)
        {
        }

        @Override
        public void mouseMoved(MouseEvent e)
        {
        }
    }

    /**
     * Highlights the current circle and draws a line from the down point to
     * the circle center if the mode is open.
     * 
     */
    private class BeamActor implements Actor
    {
        // Down point and current point in display space, including pan offsets
        private Point adjDown;
        private Point adjCur;
        /**
         * Display-space square around the circle, kept so that the next update can repaint the
         * area the circle is leaving.
         */
        private Rectangle bounds;

        /**
         * Update this actor.
         */
        public void update()
        {
            // There is nothing to draw or store before the first press.
            if (downPoint1 == null || curPoint1 == null)
            {
                return;
            }

            Navigation nav = helper.getNavigation();

            // Repaint the previous selection
            if (bounds != null)
            {
                // Width and height grow by one because drawOval's outline reaches one pixel past
                // the rectangle.
                getImagePanel().repaint(bounds.x,
                                        bounds.y,
                                        bounds.width + 1,
                                        bounds.height + 1);
            }

            // Calculate the down points and current point in display space.
            Point2D downPoint_display = nav.orientedToDisplay(downPoint1);
            Point2D curPoint_display = nav.orientedToDisplay(curPoint1);

            // Truncates to whole pixels before adding the pan offsets, so the drawing and the
            // stored beam position both use the shifted center.
            adjDown = new Point((int) downPoint_display.getX() + xoffset,
                                (int) downPoint_display.getY() + yoffset);

            adjCur = new Point((int) curPoint_display.getX() + xoffset,
                               (int) curPoint_display.getY() + yoffset);

            // The bounds round to the nearest pixel. For example, center x 100 with radius 10.3
            // gives x = (int)(89.7 + .5) = 90 and width = (int)(20.6 + .5) = 21.
            double radius_display = nav.orientedToDisplay(radius1);

            // Calculate a bounding rect
            bounds =
                new Rectangle((int) (adjCur.x - radius_display + .5), (int) (adjCur.y - radius_display + .5),
                              (int) (radius_display * 2 + .5),
                              (int) (radius_display * 2 + .5));

            // Repaint the new selection
            if (bounds != null)
            {
                getImagePanel().repaint(bounds.x,
                                        bounds.y,
                                        bounds.width + 1,
                                        bounds.height + 1);
            }

            // The beam position is the shifted display center mapped to image coordinates. A null
            // result leaves the header unchanged, and each update rewrites it, so the header
            // tracks the circle while it moves.
            Point2D p_image = nav.displayToImage(adjCur);
            if (p_image != null)
            {
                double[] beamPos = new double[2];
                beamPos[0] = p_image.getX();
                beamPos[1] = p_image.getY();
                try
                {
                    new Spatial(getDtHeader()).setBeamPos(beamPos);
                }
                catch (DtFormatException e)
                {
                    // Logs a short warning, and the stack trace only at debug level.
                    Logger.getLogger(getClass())
                        .warn("Beam position find unable to get spatial information");
                    Logger.getLogger(getClass())
                        .debug("Beam position find unable to get spatial information", e);
                }
            }

        }

        /**
         * Paint the actor.
         */
        @Override
        public void paint(Graphics2D g2)
        {
            // adjDown is set together with bounds in update and cleared in modeGranted, so nothing
            // is painted before the first press of a fresh grant.
            if (adjDown != null)
            {
                Color color_sav = g2.getColor();
                // A nearly transparent blue fill keeps the beam visible under the circle.
                g2.setColor(new Color(0f, 0f, 1f, .05f));
                g2.fillOval(bounds.x, bounds.y, bounds.width, bounds.height);
                g2.setColor(color);
                g2.drawLine(adjDown.x, adjDown.y, adjCur.x, adjCur.y);
                // Half the bounds width is the display radius, so the crosshair arms reach the
                // circle's edge.
                int tick_height = bounds.width / 2;
                g2.drawLine(adjCur.x - tick_height,
                            adjCur.y,
                            adjCur.x + tick_height,
                            adjCur.y);
                g2.drawLine(adjCur.x,
                            adjCur.y - tick_height,
                            adjCur.x,
                            adjCur.y + tick_height);
                g2.drawOval(bounds.x, bounds.y, bounds.width, bounds.height);
                // Restores the paint mode and the color, so later painting starts from the state
                // this method received.
                g2.setPaintMode();
                g2.setColor(color_sav);
            }
        }
    }

    /**
     * Handles cursor changes.
     * 
     */
    private class MListener extends MouseAdapter implements MouseMotionListener
    {
        @Override
        public void mouseEntered(MouseEvent e)
        {
            getImagePanel().setCursor(mode.getCursor());
        }

        @Override
        public void mouseExited(MouseEvent e)
        {
            getImagePanel().setCursor(Cursor.getDefaultCursor());
        }

        /**
         * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
         */
        @Override
        public void mousePressed(MouseEvent e)
        {
        }

        /**
         * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
         */
        @Override
        public void mouseReleased(MouseEvent e)
        {
        }

        /**
         * @see java.awt.event.MouseMotionListener#mouseDragged(java.awt.event.MouseEvent)
         */
        @Override
        public void mouseDragged(MouseEvent e)
        {
        }

        @Override
        public void mouseClicked(MouseEvent e)
        {
            if (SwingUtilities.isLeftMouseButton(e))
            {
                if (e.getClickCount() == 2)
                {
                }
            }
        }

        /**
         * @see java.awt.event.MouseMotionListener#mouseMoved(java.awt.event.MouseEvent)
         */
        @Override
        public void mouseMoved(MouseEvent e)
        {
            // Mode switching waits until a circle exists. Because moves happen only with no button
            // down, a drag keeps its mode until it ends.
            if (downPoint1 == null)
            {
                return;
            }
            updateMode(e.getPoint());
        }
    }

    /**
     * If the navigation changes, make sure the actor is updated.
     */
    private final ChangeListener navListener = new ChangeListener()
    {
        @Override
        public void stateChanged(ChangeEvent e)
        {
            // A zoom or scroll changes the mapping from oriented to display space, so the display
            // points are recomputed, but only while the tool holds the mode.
            if (hasMode)
            {
                actor.update();
            }
        }
    };

    /**
     * Cursor handler that is registered alongside whichever mode is current.
     */
    private final MListener mouseListener = new MListener();
}
