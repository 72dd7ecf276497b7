/*
 * Models one camera view of the instrument: it holds zoom, focus, the latest still image, a picked
 * point and a saved point, the beam center and the pixel calibration, and announces each change
 * through a SwingPropertyChangeSupport. Requests go out as Tcl command strings through the shared
 * TclThread with this object as listener. When a Camera command completes without error, its
 * result is parsed on the Swing event thread and the column matching this camera's letter is
 * applied through the setters, which fire the events. Zoom lock and current-camera selection live
 * in the Instrument. Calibration and offset changes are written into a per-camera Configuration
 * that saveConfiguration persists.
 */
package rentarel.ssi.grip;

import java.awt.Image;
import java.awt.Point;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.lang.reflect.Array;

import javax.swing.SwingUtilities;
import javax.swing.event.SwingPropertyChangeSupport;

import rentarel.ssi.actor.ActorUtils;
import rentarel.ssi.core.Status;
import rentarel.ssi.core.tcl.CommandEvent;
import rentarel.ssi.core.tcl.CommandListener;
import rentarel.ssi.core.tcl.TclParams;
import rentarel.ssi.core.tcl.TclParseException;
import rentarel.ssi.core.tcl.TclThread;
import rentarel.ssi.core.util.Configuration;

public class Camera implements CommandListener,
        PropertyChangeListener {

    /**
     * These two keys serve both as configuration keys and as the property names fired after
     * calibration.
     */
    private static final String MICRONS_PER_X_PIXEL = "micronsPerXPixel";
    private static final String MICRONS_PER_Y_PIXEL = "micronsPerYPixel";
    public static final String STILL_IMAGE = "Image";
    public static final String POINT = "Point";
    public static final String SAVED_POINT = "SavedPoint";
    public static final String ZOOM_LOCK = "zoomLock";
    public static final String CURRENT_CAMERA = "currentCamera";
    public static final String ZOOM = "Zoom";
    public static final String FOCUS = "Focus";

    /**
     * Fallback limits, used only when the camera's configuration lacks zoomMin, zoomMax, focusMin
     * and so on.
     */
    private static final double ZOOM_MIN = 1;
    private static final double ZOOM_MAX = 16;
    private static final double ZOOM_STEP = 1;
    private static final double FOCUS_MIN = 1;
    private static final double FOCUS_MAX = 16;
    private static final double FOCUS_STEP = 0.25;

    /**
     * Maps a zero-based id to a letter, for example 0 gives 'A' and 2 gives 'C'; ids from 26 up
     * leave the uppercase letters.
     */
    public static char generateCameraNameForId(final int id) {
        return (char) ('A' + id);
    }

    /**
     * Id 1, for example, reads "cameraB.configuration".
     */
    public static Configuration createCameraConfiguration(int id) {
        return Configuration.fromFile("camera"
                + generateCameraNameForId(id) + ".configuration");
    }

    private final int id;
    private final char name;
    private final Configuration config;
    private final Instrument inst;
    private final TclThread tcl;
    final PropertyChangeSupport pcs = new SwingPropertyChangeSupport(this);
    /**
     * Both start at 1, so a first reported zoom or focus of 1 fires no change event.
     */
    private double zoom = 1;
    private double focus = 1;
    private Image image;
    private Point point = null;
    private Point savedPoint = null;
    private double beamCenterX;
    private double beamCenterY;
    /**
     * Offset in degrees, subtracted from the stage angle during calibration.
     */
    private int cameraOffset;
    private double micronsPerXPixel;
    private double micronsPerYPixel;

    public Camera(int id, Instrument inst, TclThread tcl) {

        // The constructor expects the event dispatch thread; the assert is only checked when
        // assertions are enabled.
        assert SwingUtilities.isEventDispatchThread();

        this.id = id;
        this.name = generateCameraNameForId(id);
        this.inst = inst;
        this.tcl = tcl;

        this.config = createCameraConfiguration(id);
        // Defaults to 4 microns per pixel on both axes until a calibration is stored.
        this.micronsPerXPixel = this.config.getDouble(
                MICRONS_PER_X_PIXEL, 4);
        this.micronsPerYPixel = this.config.getDouble(
                MICRONS_PER_Y_PIXEL, 4);
        this.cameraOffset = this.config.getInt(
                "cameraOffset", 0);

        // A false return only prints a message; construction still continues.
        if (!tcl.addCommandListener(this, "Camera")) {
            System.err.println("Unable to listen to Camera command");
        }
        // Only the instrument's zoomLock property is observed, and propertyChange relays it.
        inst.addPropertyChangeListener(
                ZOOM_LOCK, this);
    }

    public void saveConfiguration() throws IOException {
        try {
            config.save();
        } catch (IOException e) {
            throw new IOException("Unable to write configuration changes to "
                    + config.getFile().getAbsolutePath());
        }
    }

    private void eval(String script) {
        // Passing this as listener routes the completion back to commandCompleted.
        tcl.eval(script, this);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return Character.toString(name);
    }

    public boolean isCurrent() {
        // Identity comparison, so this is true only for this exact instance.
        return inst.getCurrentCamera() == this;
    }

    public void setCurrent() {
        inst.setCurrentCamera(this);
    }

    public void clearCurrent() {
        // Points are cleared first, so their events fire before the instrument drops the
        // selection.
        clearPoints();
        inst.setCurrentCamera(null);
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        pcs.addPropertyChangeListener(l);
    }

    public void addPropertyChangeListener(String property,
            PropertyChangeListener l) {
        pcs.addPropertyChangeListener(property, l);
    }

    /**
     * Re-fires the instrument's zoomLock change under the same name, so listeners on this camera
     * see it.
     */
    public void propertyChange(PropertyChangeEvent e) {
        if (e.getPropertyName().equals(ZOOM_LOCK)) {
            pcs.firePropertyChange(ZOOM_LOCK, e.getOldValue(),
                    e.getNewValue());
        }
    }

    public void commandStarted(CommandEvent e) {
    }

    /**
     * Errors are ignored, and only "Camera" invocations are parsed. The result is captured and
     * parsed later on the event thread; parse exceptions there are dropped.
     */
    public void commandCompleted(CommandEvent e) {
        if (e.isError()) {
            return;
        }
        if (e.getInvocationName().equals("Camera")) {
            final Object result = e.getResult();
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    try {
                        parseCameraCommandResult(result);
                    } catch (TclParseException e1) {
                    }
                }
            });
        }
    }

    private void parseCameraCommandResult(Object result)
            throws TclParseException {
        TclParams p = new TclParams(result);
        int view = -1;
        try {
            // The Camera list names the letters column by column, and the index of this camera's
            // letter selects from the SnapShot, Zoom, Focus and BeamCenter arrays. For example,
            // with Camera = {A C}, camera C gets view 1.
            String[] camera = p.getStringArray("Camera");
            for (int i = 0; i < camera.length; i++) {
                if (camera[i].equals(getName())) {
                    view = i;
                    break;
                }
            }
            // A result that does not name this camera leaves every field untouched.
            if (view == -1) {
                return;
            }
        } catch (TclParseException e2) {
            // Without a Camera list, the result is taken as belonging to camera A alone, at view
            // 0.
            if (name != 'A') {
                return;
            }
            view = 0;
        }
        try {
            Object o = p.getObject("SnapShot");
            // A single Image applies only to view 0, while an Image array is indexed by view.
            if (o instanceof Image && view == 0) {
                setImage((Image) o);
            } else if (o instanceof Image[]) {
                setImage(((Image[]) o)[view]);
            }
        } catch (TclParseException e1) {
        }
        try {
            // Each field is read in its own try, so a missing Zoom key does not stop Focus or
            // BeamCenter.
            setZoom(p.getDoubleArray("Zoom")[view]);
        } catch (TclParseException e) {
        }
        try {
            setFocus(p.getDoubleArray("Focus")[view]);
        } catch (TclParseException e) {
        }
        // BeamCenter is either one pair per view or a single flat pair. If the entry at view is an
        // Integer, the list is read as {x y}, so {320 240} at view 0 gives x=320 and y=240.
        if (p.containsKey("BeamCenter")) {
            try {
                Object[] beamcenter = (Object[]) p.getObject("BeamCenter");
                Object xy = beamcenter[view];
                Integer x;
                Integer y;
                if (xy instanceof Integer) {
                    x = (Integer) xy;
                    y = (Integer) beamcenter[1];
                } else {
                    // Array.get reads element arrays of any type; int elements come back boxed as
                    // Integer.
                    x = (Integer) Array.get(xy, 0);
                    y = (Integer) Array.get(xy, 1);
                }
                setBeamCenterX(x.doubleValue());
                setBeamCenterY(y.doubleValue());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                System.out.println("Beam center for " + name + " is "
                        + getBeamCenterX() + ", " + getBeamCenterY());
            }
        }
    }

    // Zoom ////////////////////////////////////////////////////////////////////

    public boolean isZoomSupported() {
        // Comes from the global ActorUtils configuration rather than the per-camera one, and
        // defaults to off.
        return ActorUtils.getConfiguration().getBoolean("zoomEnabled", false);
    }

    public boolean getZoomLock() {
        return inst.getZoomLock();
    }

    public void setZoomLock(boolean lock) {
        inst.setZoomLock(lock);
    }

    public double getZoomMinimum() {
        return config.getDouble("zoomMin", ZOOM_MIN);
    }

    public double getZoomMaximum() {
        return config.getDouble("zoomMax", ZOOM_MAX);
    }

    public double getZoomStepSize() {
        return config.getDouble("zoomStepSize", ZOOM_STEP);
    }

    public double getZoom() {
        return zoom;
    }

    public void setZoom(double zoom) {
        // An equal value fires nothing. The zoom field changes here only when a command result
        // reports it.
        if (zoom != this.zoom) {
            double old = this.zoom;
            this.zoom = zoom;
            pcs.firePropertyChange(ZOOM, new Double(old),
                    new Double(this.zoom));
        }
    }

    public void zoom(double value) {
        // Only sends the request, for example "Camera Action = Zoom Camera = B Zoom = 2.0"; the
        // getter changes when the result arrives.
        eval("Camera Action = Zoom Camera = " + name
                + " Zoom = " + value);
    }

    // Focus ///////////////////////////////////////////////////////////////////

    public boolean isFocusSupported() {
        // Focus support reads the same zoomEnabled flag, so focus and zoom are enabled together.
        return ActorUtils.getConfiguration().getBoolean("zoomEnabled", false);
    }

    public double getFocusMinimum() {
        return config.getDouble("focusMin", FOCUS_MIN);
    }

    public double getFocusMaximum() {
        return config.getDouble("focusMax", FOCUS_MAX);
    }

    public double getFocusStepSize() {
        return config.getDouble("focusStepSize", FOCUS_STEP);
    }

    public double getFocus() {
        return focus;
    }

    public void setFocus(double focus) {
        if (focus != this.focus) {
            double old = this.focus;
            this.focus = focus;
            pcs.firePropertyChange(FOCUS, new Double(old),
                    new Double(this.focus));
        }
    }

    public void focus(double value) {
        eval("Camera Action = Focus Camera = " + name
                + " Focus = " + value);
    }

    // Image ///////////////////////////////////////////////////////////////////

    public Image getImage() {
        return image;
    }

    private void setImage(Image image) {
        // getWidth(null) returns -1 while the width is still unknown. The RuntimeException is not
        // caught in parseCameraCommandResult, so it skips the remaining fields of that result.
        if (image.getWidth(null) == -1) {
            throw new RuntimeException(
                    "Image should already be fully loaded");
        }
        Image old = this.image;
        this.image = image;
        pcs.firePropertyChange(STILL_IMAGE, old, image);
    }

    public void updateStill() {
        // The image arrives later, through commandCompleted and setImage.
        tcl.eval("Camera Action = SnapShot Camera = "
                + getName(), this);
    }

    // Point ///////////////////////////////////////////////////////////////////

    public Point getPoint() {
        return point;
    }

    public Point getSavedPoint() {
        return savedPoint;
    }

    public void setPoint(Point point) {
        // Null-to-null and equal-point updates are suppressed, so no redundant POINT event fires.
        if (point == null && this.point == null) {
            return;
        }
        if (point != null && point.equals(this.point)) {
            return;
        }
        Point old = this.point;
        this.point = point;
        pcs.firePropertyChange(POINT, old, point);
    }

    public void savePoint() {
        if (point == null) {
            return;
        }

        // The stage position is saved together with the point, pairing pixel and stage coordinates
        // for calibrateMicronsPerPixel.
        inst.saveStagePosition();
        Point old = savedPoint;
        savedPoint = point;
        point = null;
        // The old value reported is the point that was just moved into savedPoint.
        pcs.firePropertyChange(POINT, savedPoint, null);
        pcs.firePropertyChange(SAVED_POINT, old, savedPoint);
    }

    public void clearPoints() {
        Point saved = savedPoint;
        Point point = this.point;
        savedPoint = null;
        this.point = null;
        // These fire even when both points were already null, since PropertyChangeSupport only
        // suppresses equal non-null values.
        pcs.firePropertyChange(POINT, point, null);
        pcs.firePropertyChange(SAVED_POINT, saved, null);
    }

    public void centerOnPoint() {
        if (point != null) {
            // Sends the current phi, the pixel coordinates and the camera letter; without a picked
            // point, nothing is sent.
            eval("CenterOnPoint Phi = " + inst.getPhi() +
                    " X = " + point.x + " Y = " + point.y + " Camera = "
                    + name);
        }
    }

    public void setBeamCenterX(double x) {
        if (x != beamCenterX) {
            double old = beamCenterX;
            beamCenterX = x;
            pcs.firePropertyChange("beamCenterX", new Double(old), new Double(x));
        }
    }

    public void setBeamCenterY(double y) {
        if (y != beamCenterY) {
            double old = beamCenterY;
            beamCenterY = y;
            pcs.firePropertyChange("beamCenterY", new Double(old), new Double(y));
        }
    }

    public double getBeamCenterX() {
        return beamCenterX;
    }

    public double getBeamCenterY() {
        return beamCenterY;
    }

    public boolean isBeamRound() {
        return inst.isBeamRound();
    }

    public double getBeamHeight() {
        // A non-positive calibration returns 0 and avoids dividing by zero.
        if (micronsPerYPixel <= 0) {
            return 0;
        }
        // Converts to pixels: the instrument value is scaled by 1000, divided by microns per pixel
        // and multiplied by zoom. For example, 0.1 * 1000 / 4 * 2 gives 50.
        return inst.getBeamHeight() * 1000 / micronsPerYPixel * zoom;
    }

    public double getBeamWidth() {
        if (micronsPerXPixel <= 0) {
            return 0;
        }
        return inst.getBeamWidth() * 1000 / micronsPerXPixel * zoom;
    }

    public int getCameraOffset() {
        return cameraOffset;
    }

    public double getMicronsPerXPixel() {
        return micronsPerXPixel;
    }

    public double getMicronsPerYPixel() {
        return micronsPerYPixel;
    }

    public void setCameraOffset(int cameraOffset) {
        if (this.cameraOffset != cameraOffset) {
            int old = this.cameraOffset;
            this.cameraOffset = cameraOffset;
            // The value goes into the configuration, but it reaches disk only through
            // saveConfiguration.
            pcs.firePropertyChange("cameraOffset", old, cameraOffset);
            config.setInt("cameraOffset", cameraOffset);
        }
    }

    public void calibrateMicronsPerPixel(int cameraId) {
        try {
            // Both points are required; a null point throws here and ends in the status message.
            // Equal x or y would divide by zero below.
            if (point.x == savedPoint.x || point.y == savedPoint.y) {
                throw new IllegalStateException(
                        "points must differ in both x and y");
            }
            // The camera's viewing angle in degrees is the stage offset plus the oriented phi,
            // minus this camera's offset.
            double rPhi = Math.toRadians(inst.getStageOffset()
                    + inst.getPhi() * inst.getPhiOrientation() - cameraOffset);
            // Horizontal stage travel projected onto the image x axis is |dx|*|cos| + |dy|*|sin|,
            // divided by the pixel distance and multiplied by zoom to normalise to zoom 1, which
            // getBeamWidth undoes. For example, dx=100, dy=0, angle 0, pixel dx 50 and zoom 2 give
            // 4.
            this.micronsPerXPixel = (Math.abs(inst.getX() - inst.getSavedX()) *
                    Math.abs(Math.cos(rPhi)) +
                    Math.abs(inst.getY() - inst.getSavedY()) *
                    Math.abs(Math.sin(rPhi)))
                    / Math.abs(point.x - savedPoint.x) * zoom;
            // The vertical scale comes from Z travel over the pixel y distance, normalised by zoom
            // the same way.
            this.micronsPerYPixel = (double) Math.abs(inst.getZ() - inst.getSavedZ())
                    / Math.abs(point.y - savedPoint.y) * zoom;
            // Null old and new values always fire, so listeners re-read the getters.
            pcs.firePropertyChange(MICRONS_PER_X_PIXEL, null, null);
            pcs.firePropertyChange(MICRONS_PER_Y_PIXEL, null, null);
            config.setDouble(MICRONS_PER_X_PIXEL, micronsPerXPixel);
            config.setDouble(MICRONS_PER_Y_PIXEL, micronsPerYPixel);
        } catch (Exception e) {
            Status.dispatchMessage("Unable to calibrate: " + e.getMessage());
        }
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Camera {");
        buffer.append(" id:");
        buffer.append(id);
        buffer.append(" micronsPerXPixel:");
        buffer.append(micronsPerXPixel);
        buffer.append(" micronsPerYPixel:");
        buffer.append(micronsPerYPixel);
        buffer.append(" point:");
        buffer.append(point);
        buffer.append(" savedPoint:");
        buffer.append(savedPoint);
        buffer.append(" zoom:");
        buffer.append(zoom);
        buffer.append(" focus:");
        buffer.append(focus);
        buffer.append(" }");
        return buffer.toString();
    }

}
