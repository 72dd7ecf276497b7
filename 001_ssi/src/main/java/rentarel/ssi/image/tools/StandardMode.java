package rentarel.ssi.image.tools;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import rentarel.ssi.image.Actor;
import rentarel.ssi.image.ActorLayer;
import rentarel.ssi.image.IntensityCalculator;
import rentarel.ssi.image.Navigation;
import rentarel.ssi.image.profile.ProfileInfo;
import rentarel.ssi.image.util.Statistics;

/**
 * This is the standard mode for the image viewer. While the left mouse button
 * is pressed over the image, it shows a popup with position information,
 * cross hairs at the cursor and the intensity profiles through that point.
 * @see InfoHover
 */
public class StandardMode extends AbstractImageTool implements Actor, MouseListener,
        MouseMotionListener {
    /**
     * Non-null only while the hover popup is shown; it is also the area repainted to erase the
     * popup.
     */
    private Rectangle bounds = null;
    /**
     * Lines for the popup, captured together with bounds so paint draws the same text it was sized
     * for.
     */
    private String[] info = null;

    /**
     * Display point of the current left-button press or drag; null means no crosshair is drawn.
     */
    private Point curPoint;


    //- Access Methods

    /**
     * Tells this instance of the type of tool this is.
     *
     * @return the type of the tool
     * @see ToolType#MODAL
     */
    public ToolType getType() { return ToolType.MODAL; }

    /**
     * This method is called when this image tool is loaded.
     */
    public void load(ImageToolHelper helper) { super.load(helper);}

    public void unload(ImageToolHelper helper) {
        super.unload(helper);
    }

    /**
     * Called when a new image is loaded and is being associated with the ImageCanvas.
     * We reset the current position hover info.
     */
    protected void imageChanged() {
        super.imageChanged();
        // Drops this tool's position entry so a value from the previous image is not shown.
        helper.putMouseContextInfo(this, null);
    }

    /**
     * Get the action for this tool (if it has one).
     *
     * @return an Action which implements the tool
     */
    public Action getAction() {
        Action retVal = new AbstractAction("Standard mode") {
            public void actionPerformed(ActionEvent ignore) {
                helper.requestMode(StandardMode.this, false);
            }
        };
        retVal.putValue(Action.NAME, "Standard mode");
        retVal.putValue(Action.SHORT_DESCRIPTION, "Standard mode");
        retVal.putValue(Action.LONG_DESCRIPTION, "Standard mode");
        retVal.putValue(Action.MNEMONIC_KEY, new Integer('S'));
        // A plain S key with no modifier, separate from the mnemonic.
        retVal.putValue(Action.ACCELERATOR_KEY,
                KeyStroke.getKeyStroke(KeyEvent.VK_S, 0));
        URL url = getClass().getResource("/rentarel/ssi/image/images/StandardCursor.gif");
        retVal.putValue(Action.SMALL_ICON, new ImageIcon(url));
        return retVal;
    }

    /**
     * Repaints the old popup area before forgetting it so that area is redrawn without the popup;
     * does nothing when no popup is shown.
     */
    private void clear() {
        JComponent canvasComp = helper.getImageCanvas().getComponent();
        if (bounds != null) {
            canvasComp.repaint(bounds);
            bounds = null;
        }
    }

    /**
     * Called when we are given this mode.
     */
    public void modeGranted(boolean isLongTermSelection) {
        // Every listener and the actor added here is removed in modeLost; keep the two in step or
        // events are handled twice.
        helper.getImageCanvas().getComponent().setCursor(Cursor.getDefaultCursor());
        helper.getImageCanvas().getComponent().addMouseMotionListener(this);
        helper.getImageCanvas().getComponent().addMouseListener(this);
        helper.getImageCanvas().addActor(this, ActorLayer.POPUP);
    }

    /**
     * Called when this mode has been taken from us.
     */
    public void modeLost(boolean isLongTermSelection) {
        helper.getImageCanvas().getComponent().removeMouseMotionListener(this);
        helper.getImageCanvas().getComponent().removeMouseListener(this);
        helper.getImageCanvas().removeActor(this, ActorLayer.POPUP);
        // Runs after the actor is removed, so the repaint it triggers no longer draws the popup.
        clear();
    }

    /**
     * The popup is drawn first and the crosshair lines over it, each spanning the whole component.
     */
    public void paint(Graphics2D graphics2D) {
        if (bounds != null)
            InfoHover.paint(info, graphics2D, bounds);

        JComponent c = helper.getImageCanvas().getComponent();
        final int width = c.getWidth();
        final int height = c.getHeight();

        //  perpendicular lines from the cursor
        graphics2D.setColor(Color.BLUE.darker());
        if (curPoint != null) {
            graphics2D.drawLine(curPoint.x, 0, curPoint.x, height);
            graphics2D.drawLine(0, curPoint.y, width, curPoint.y);
        }

    }

    /**
     * Clears before computing new bounds so both the old and the new popup areas get repainted.
     */
    private void showInfo(MouseEvent e) {
        clear();
        setBounds(e.getPoint());
        helper.getImageCanvas().getComponent().repaint(bounds);
    }

    private void setBounds(Point pt) {
        JComponent canvas = helper.getImageCanvas().getComponent();
        Navigation navigation = helper.getNavigation();
        Graphics2D graphics2D = (Graphics2D)canvas.getGraphics();
        try {
            info = helper.getMouseContextInfo();
            bounds = InfoHover.getBounds(info, graphics2D, navigation, pt);
        } finally {
            if (graphics2D != null)
                graphics2D.dispose();
        }
    }

    // put the image position of the given display point
    // into the mouse context info
    private void updateInfo(Point pt) {

        // A null result leaves the previous position info unchanged.
        Point2D p = helper.getNavigation().displayToImage(pt);

        if (p != null) {
            // The cast truncates toward zero, e.g. 12.7 gives 12 and -0.5 gives 0.
            Point location = new Point(((int)p.getX()), ((int)p.getY()));

            String positionStr = "Position: (" + location.x + ", " + location.y + ")";

            // replace this tool's mouse context info
            String retVal[] = new String[1];
            retVal[0] = positionStr;
            helper.putMouseContextInfo(this, retVal);
        }

    }

    //- MouseListener Methods
    public void mouseClicked(MouseEvent e) {}
    public void mouseEntered(MouseEvent e) {}

    public void mouseExited(MouseEvent e) {
        clear();
    }

    public void mousePressed(MouseEvent e) {
        Rectangle imageRect = helper.getImageCanvas().getComponent().getBounds();
        if (SwingUtilities.isLeftMouseButton(e) && imageRect.contains(e.getPoint())) {
            updateInfo(e.getPoint());
            setBounds(e.getPoint());
        }

        if (SwingUtilities.isLeftMouseButton(e)) {
            Point pt = e.getPoint();
            setProfile(pt);
            curPoint = e.getPoint();
            helper.getImageCanvas().getComponent().repaint();
        }

    }

    public void mouseReleased(MouseEvent e) {
        // Deferred so it runs after any showInfo already queued by earlier drags; clearing at once
        // would let a pending showInfo bring the popup back.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                clear();
            }
        });
        if (SwingUtilities.isLeftMouseButton(e)) {
                // Profiles and crosshair are only dropped on left-button release.
                helper.setProfiles(null, null);
                curPoint = null;
                helper.getImageCanvas().getComponent().repaint();
        }
    }

    //- MouseMotionListener Methods
    public void mouseDragged(final MouseEvent e) {
        Rectangle imageRect = helper.getImageCanvas().getComponent().getBounds();
        // Updated for any button, not only the left one.
        updateInfo(e.getPoint()); // always

        // if inside the image rectangle...
        if (SwingUtilities.isLeftMouseButton(e) && imageRect.contains(e.getPoint())) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    showInfo(e);
                }
            });
        }

        if (SwingUtilities.isLeftMouseButton(e)) {
            Point pt = e.getPoint();
            setProfile(pt);
            curPoint = e.getPoint();
            helper.getImageCanvas().getComponent().repaint();
        }
    }

    public void mouseMoved(MouseEvent e) {
    }

    /**
     * Samples are spread over max(1, 1/scale) image pixels, e.g. scale 0.25 gives 4 and scale 2
     * gives 1. With no intensity calculator the profiles are left unchanged.
     */
    private void setProfile(Point pt) {

        Navigation navigation = helper.getNavigation();
        // The statistics are collected but never read.
        Statistics statistics = new Statistics(); // discard result.
        IntensityCalculator intensityCalculator = this.getIntensityCalculator();

        if (intensityCalculator != null) {

            double scaleFactor = navigation.getScaleFactor();

            Point2D displayPt = navigation.displayToOriented(pt);

            if (displayPt != null) {

                Point location = new Point(((int)displayPt.getX()), ((int)displayPt.getY()));

                ProfileInfo horizontal =
                        ProfileInfo.createAlongXAxis(location, statistics, navigation, intensityCalculator, Math.max(1.0, 1.0 / scaleFactor));
                ProfileInfo vertical =
                        ProfileInfo.createAlongYAxis(location, statistics, navigation, intensityCalculator, Math.max(1.0, 1.0 / scaleFactor));
                helper.setProfiles(horizontal, vertical);
            } else {
                // A point that cannot be mapped clears both profiles.
                helper.setProfiles(null, null);
            }
        }

    }
} // end class StandardMode
