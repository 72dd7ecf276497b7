/*
 * Modal tool that lets the user drag a line across the image and shows its length in image pixels,
 * its length in millimetres on the detector, and the matching d-spacing. Detector geometry, the s0
 * vector and the wavelength are read from the image header when the tool loads and again on every
 * helper change. Without a valid header, only the line is drawn. Mouse input goes through two mode
 * objects, ready and drag, which setMode swaps so that only the current one listens on the panel.
 * Each drag step rebuilds a Spacing snapshot, and paint draws it beside the line while the tool is
 * registered as a popup-layer actor.
 */
package rentarel.ssi.image.tools;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.math.BigDecimal;
import java.net.URL;
import java.text.NumberFormat;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

import rentarel.ssi.core.util.ArrayMath;
import rentarel.ssi.core.util.Units;
import rentarel.ssi.image.Actor;
import rentarel.ssi.image.ActorLayer;
import rentarel.ssi.imageio.SsiMetadata;
import rentarel.ssi.jdtrektools.Detector;
import rentarel.ssi.jdtrektools.DtFormatException;
import rentarel.ssi.jdtrektools.DtHeader;
import rentarel.ssi.jdtrektools.Source;

/**
 * Dragging to measure the distance and d-spacing between two points.
 *
 */
public class MeasureDist extends AbstractImageTool implements Actor {
    /**
     * Shared formatter for all three readouts: no grouping and at most two fraction digits, so
     * 1234.567 becomes "1234.57".
     */
    private static final NumberFormat FORMAT = NumberFormat.getNumberInstance();
    private static final Cursor CROSSHAIR_CURSOR;
    private static final Font FONT;

    static {
        FORMAT.setGroupingUsed(false);
        FORMAT.setMaximumFractionDigits(2);
        CROSSHAIR_CURSOR = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
        FONT = new JPanel().getFont().deriveFont(Font.BOLD);
    }

    /**
     * Both modes use the crosshair cursor. They are instances bound to this tool, so their
     * handlers read and write the tool's points and spacing.
     */
    private final Mode READY = new ReadyMode();
    private final Mode DRAG = new DragMode();

    private Mode mode = READY;
    /**
     * Anchor of the current line in display coordinates. It is null when nothing is measured, and
     * curPoint is always set and cleared together with it.
     */
    private Point downPoint = null;
    private Point curPoint = null;
    private Detector detector;
    private double[] s0;
    private double wavelength;
    private BigDecimal bdWavelength;
    private Spacing spacing = null;
    private Color color = Color.RED.darker();

    @Override
    public void load(ImageToolHelper helper) {
        super.load(helper);
        getInfo();
        helper.addChangeListener(changeListener);
    }

    /**
     * Leaves detector and s0 null when the metadata has no header or the header is rejected.
     * Spacing checks that state and then shows only the line. The wavelength fields are not reset
     * in those cases.
     */
    private void getInfo() {
        DtHeader hdr = SsiMetadata.getDtHeader(helper.getIIOImage().getMetadata());
        if (hdr != null) {
            try {
                detector = new Detector(hdr);
                Source source = new Source(hdr);
                s0 = source.getS0();
                wavelength = source.getWavelength().getNominal();
                bdWavelength = new BigDecimal(wavelength);
            } catch (DtFormatException e) {
                Logger.getLogger(MeasureDist.class).warn("Unable to initialize Resolution tool: Image header doesn't contain a valid detector or source");
                Logger.getLogger(MeasureDist.class).debug("Unable to initialize Resolution tool: Image header doesn't contain a valid detector or source", e);
                detector = null;
                s0 = null;
            }
        } else {
            detector = null;
            s0 = null;
        }
    }

    /**
     * Re-reads the header whenever the helper reports a change, so later measurements use the
     * geometry of the image now shown.
     */
    private final ChangeListener changeListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
            getInfo();
        }
    };

    @Override
    public void unload(ImageToolHelper helper) {
        super.unload(helper);
        helper.removeChangeListener(changeListener);
    }

    private JComponent getImagePanel() {
        return helper.getImageCanvas().getComponent();
    }

    public Action getAction() {
        AbstractAction Measure = new AbstractAction("Distance measure") {
            public void actionPerformed(ActionEvent e) {
                helper.requestMode(MeasureDist.this, false);
            }
        };

        Measure.putValue(AbstractAction.SHORT_DESCRIPTION, "Measure the distance and d-spacing");
        Measure.putValue(AbstractAction.LONG_DESCRIPTION, "Measure the distance and d-spacing");
        URL url = getClass().getResource("/rentarel/ssi/image/images/Ruler.gif");
        Measure.putValue(AbstractAction.SMALL_ICON, new ImageIcon(url));
        return Measure;
    }

    @Override
    public void modeGranted(boolean forced) {
        assert !forced;
        downPoint = null;
        curPoint = null;

        mode = READY;
        // Registration as a popup actor is what makes paint run. Listeners start in READY, so a
        // fresh press is needed before anything is drawn.
        helper.getImageCanvas().addActor(this, ActorLayer.POPUP);
        getImagePanel().addMouseListener(mode);
        getImagePanel().addMouseMotionListener(mode);
    }

    @Override
    public void modeLost(boolean forced) {
        // Removes the listeners of whichever mode is current, which is DRAG if the mode is taken
        // away mid-drag. Clearing uses a queued repaint rather than an immediate one.
        helper.getImageCanvas().removeActor(this, ActorLayer.POPUP);
        getImagePanel().repaint();
        getImagePanel().removeMouseListener(mode);
        getImagePanel().removeMouseMotionListener(mode);
        clear(false);
    }

    @Override
    public ToolType getType() {
        return ToolType.MODAL;
    }

    public void paint(Graphics2D g) {


        // A null downPoint means there is no measurement. The label is drawn only when a Spacing
        // could be built for the current points.
        if (downPoint != null) {
            g.setColor(color);
            g.drawLine(downPoint.x, downPoint.y, curPoint.x, curPoint.y);
            if (spacing != null) {
                spacing.paint(g);
            }
        }
    }

    /**
     * Maps both display points to image pixels and lets the detector fill startS and endS, which
     * are 3-element arrays. The result is the wavelength divided by the length of their
     * difference; for example, a wavelength of 1.54 and a distance of 0.5 give 3.08. Identical
     * vectors, as on the first drag step when the points coincide, give positive infinity instead
     * of a division by zero.
     */
    private double dSpacing() {
        Point2D start = helper.getNavigation().displayToImage(downPoint);
        Point2D end = helper.getNavigation().displayToImage(curPoint);
        double[] startS = new double[3];
        double[] endS = new double[3];
        double startRes = wavelength * detector.getResolution(start.getX(), start.getY(), s0, startS, null);
        double endRes = wavelength * detector.getResolution(end.getX(), end.getY(), s0, endS, null);
        double distS = ArrayMath.length(ArrayMath.subtract(endS, startS));
        final double dSpacing;
        if (distS != 0) {
            dSpacing = Math.abs(wavelength / distS);

        } else {
            dSpacing = Double.POSITIVE_INFINITY;
        }
        return dSpacing;
    }

    /**
     * Immutable snapshot of one measurement, built on each drag step. Its constructor throws
     * IllegalStateException when there is no detector or when any coordinate conversion returns
     * null, and DragMode then drops the label.
     */
    private class Spacing {
        // Distances
        private final double pixelDist;
        private final double mmDist;
        private final double dSpacing;
        // Strings
        private final String pix;
        private final String mm;
        private final String ds;
        private final Rectangle bounds;

        public Spacing() throws IllegalStateException {

            if (detector == null) {
                throw new IllegalStateException();
            }
            Point2D start = helper.getNavigation().displayToImage(downPoint);
            Point2D end = helper.getNavigation().displayToImage(curPoint);
            if (start == null || end == null) {
                throw new IllegalStateException();
            }

            double[] startArray = detector.getSpatial().pixel2mm(start.getX(), start.getY());
            double[] endArray = detector.getSpatial().pixel2mm(end.getX(), end.getY());
            if (startArray == null || endArray == null) {
                throw new IllegalStateException();
            }
            Point2D startMM = new Point2D.Double(startArray[0],
                    startArray[1]);
            Point2D.Double endMM = new Point2D.Double(endArray[0],
                    endArray[1]);
            int midx = (downPoint.x + curPoint.x) / 2;
            int midy = (downPoint.y + curPoint.y) / 2;

            // Start and end are image coordinates here, so this is a distance in image pixels, not
            // screen pixels, and it does not change with zoom.
            pixelDist = start.distance(end);
            mmDist = startMM.distance(endMM);
            dSpacing = MeasureDist.this.dSpacing();

            pix = FORMAT.format(pixelDist) + " pixels";
            mm = FORMAT.format(mmDist) + " " + Units.MM;
            ds = FORMAT.format(dSpacing) + " " + Units.ANGSTROMS;


            // A temporary Graphics from the canvas is used only to measure the text for the hover
            // box, and it is disposed in finally even if getBounds throws.
            Graphics2D g = (Graphics2D) helper.getImageCanvas().getComponent().getGraphics();
            try {
                bounds = InfoHover.getBounds(new String[]{pix, mm, ds}, g, helper.getNavigation(), curPoint);
            } finally {
                if (g != null) {
                    g.dispose();
                }
            }

        }

        public Rectangle getBounds() {
            return bounds;
        }

        private void paint(Graphics2D g) {
            InfoHover.paint(new String[]{pix, mm, ds}, g, bounds);
        }
    }

    /**
     * Swapping does nothing when the mode is unchanged, which avoids registering the same listener
     * twice. Otherwise the old listeners are removed before the new ones are added.
     */
    private void setMode(Mode newmode) {
        if (newmode == mode) {
            return;
        }
        getImagePanel().removeMouseListener(mode);
        getImagePanel().removeMouseMotionListener(mode);
        mode = newmode;
        getImagePanel().addMouseListener(mode);
        getImagePanel().addMouseMotionListener(mode);
    }

    /**
     * The line's coordinates are captured before the points are nulled, and the region is padded
     * by one pixel on each side. For example, (10,20) to (30,5) repaints (9,4,22,17). Because
     * downPoint is already null when the label area repaints, paint skips the label and erases it
     * before spacing is dropped.
     */
    private void clear(boolean immediately) {
        if (downPoint != null) {
            int left = Math.min(downPoint.x, curPoint.x);
            int top = Math.min(downPoint.y, curPoint.y);
            int right = Math.max(downPoint.x, curPoint.x);
            int bottom = Math.max(downPoint.y, curPoint.y);
            downPoint = null;
            curPoint = null;
            // Callers pass true when a new press replaces the old line, so the old line is erased
            // synchronously before drawing restarts.
            if (immediately) {
                helper.getImageCanvas().getComponent().paintImmediately(left - 1, top - 1, right - left + 2, bottom - top + 2);
            } else {
                helper.getImageCanvas().getComponent().repaint(left - 1, top - 1, right - left + 2, bottom - top + 2);
            }
        }

        if (spacing != null) {
            helper.getImageCanvas().getComponent().paintImmediately(spacing.getBounds());
            spacing = null;
        }
    }

    /**
     * Base listener that ignores motion events; subclasses override only the events they need. The
     * stored cursor is only handed out through getCursor.
     */
    private static class Mode extends MouseAdapter implements MouseMotionListener {
        private final Cursor cursor;

        public Mode(Cursor cursor) {
            this.cursor = cursor;
        }

        public Cursor getCursor() {
            return cursor;
        }

        @Override
        public void mouseDragged(MouseEvent e) {
        }

        public void mouseMoved(MouseEvent e) {
        }
    }

    /**
     * State while waiting for the left button to start a measurement.
     */
    private class ReadyMode extends Mode {
        public ReadyMode() {
            super(CROSSHAIR_CURSOR);
        }

        @Override
        public void mousePressed(MouseEvent e) {
            // Only the left button starts a measurement. Other buttons leave the previous line and
            // label on screen.
            if (e.getButton() == MouseEvent.BUTTON1) {
                clear(true);
                downPoint = new Point(e.getPoint());
                curPoint = downPoint; // No distance, yet
                setMode(DRAG);
            }
        }
    }

    /**
     * Drag mode (dragging with the left button)
     */
    private class DragMode extends Mode {
        public DragMode() {
            super(CROSSHAIR_CURSOR);
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            // The dirty region covers the anchor, the previous end and the new end, so the old
            // line is erased and the new one drawn in one repaint.
            Point oldCurPoint = curPoint;
            curPoint = e.getPoint();

            int left = Math.min(downPoint.x, Math.min(curPoint.x, oldCurPoint.x));
            int top = Math.min(downPoint.y, Math.min(curPoint.y, oldCurPoint.y));
            int right = Math.max(downPoint.x, Math.max(curPoint.x, oldCurPoint.x));
            int bottom = Math.max(downPoint.y, Math.max(curPoint.y, oldCurPoint.y));

            Rectangle bounds = new Rectangle(left - 1, top - 1, right - left + 2, bottom - top + 2);
            // Both the old and the new label rectangles join the region, because the label follows
            // curPoint and would otherwise leave traces.
            if (spacing != null) {
                bounds = bounds.union(spacing.getBounds());
            }
            try {
                spacing = new Spacing();
                bounds = bounds.union(spacing.getBounds());
            } catch (IllegalStateException ex) {
                spacing = null;
            }
            helper.getImageCanvas().getComponent().repaint(bounds);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            // Returning to READY keeps the finished line and label visible until the next left
            // press or until the tool loses its mode.
            setMode(READY);
        }
    }
}
