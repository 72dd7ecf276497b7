/*
 * Lets the user draw a four-cornered mask region on an image panel, one click per corner, and
 * hands each finished quadrilateral to the layer stack as a mask layer. While the tool holds the
 * mode, mouse presses add corners and mouse moves drive a rubber-band vertex, both snapped to the
 * panel edges unless Ctrl is held. Each change repaints the old and new bounding boxes. Corners
 * are stored in oriented coordinates and converted to display coordinates only when painting, so
 * the outline follows navigation. Escape throws away a partly drawn shape.
 */
package rentarel.ssi.image.tools.mask;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import rentarel.ssi.image.Actor;
import rentarel.ssi.image.GraphicsUtils;
import rentarel.ssi.image.IntensityCalculator;
import rentarel.ssi.image.Navigation;
import rentarel.ssi.image.tools.ToolType;

class MaskQuad implements Actor {

    /**
     * Resolved once when the class loads and shared by every instance.
     */
    private static final Cursor CROSSHAIR_CURSOR = getCursor();
    /**
     * Distance in display pixels from a panel edge within which a point is pulled onto that edge.
     */
    private final static int SNAP_TOLERANCE = 15;

    /**
     * Picks the cursor image from the toolkit's best size for a 32x32 request: a 16-pixel answer
     * selects the small image with hot spot (5,5), and any other answer selects the large one with
     * hot spot (13,13). If the resource is not found, the predefined crosshair is returned
     * unchanged.
     */
    private static Cursor getCursor() {
        Cursor dflt = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
        Toolkit tk = Toolkit.getDefaultToolkit();
        Dimension dim = tk.getBestCursorSize(32, 32);
        URL iconUrl = null;
        Point hotSpot = null;
        if (dim.width == 16) {
            iconUrl = MaskQuad.class.getResource("/rentarel/ssi/image/images/MaskQuad16.gif");
            hotSpot = new Point(5, 5);
        } else {
            iconUrl = MaskQuad.class.getResource("/rentarel/ssi/image/images/MaskQuad32.gif");
            hotSpot = new Point(13, 13);
        }
        if (iconUrl != null) {
            ImageIcon icon = new ImageIcon(iconUrl);
            if (icon != null) {
                dflt = tk.createCustomCursor(icon.getImage(), hotSpot, "MaskQuad");
            }
        }
        return dflt;
    }
    private final JComponent imagePanel;
    private final Navigation navigation;
    /**
     * Corners placed so far, as oriented Point2D values; between clicks it holds 0 to 3 entries,
     * since the fourth click turns them into a layer and empties it.
     */
    private LinkedList points = new LinkedList();
    /**
     * Oriented position of the rubber-band vertex that follows the mouse; null when no shape is in
     * progress.
     */
    private Point2D curPoint;
    /**
     * Display-space area painted last time, kept so the next update can erase it; null when
     * nothing was drawn.
     */
    private Rectangle bounds;
    private final Layers layers;
    private final MListener mouseListener = new MListener();
    /**
     * Holds the tool only weakly, so registering it with the global focus manager does not keep
     * the tool alive.
     */
    private final KListener keyListener = new KListener(this);

    public MaskQuad(JComponent imagePanel, Navigation navigation,
            Layers layers) {
        this.imagePanel = imagePanel;
        this.navigation = navigation;
        this.layers = layers;
    }

    /**
     * Must be paired with modeLost: two grants without a loss would register the mouse listener
     * twice and deliver each event twice.
     */
    public void modeGranted() {
        imagePanel.setCursor(CROSSHAIR_CURSOR);
        imagePanel.addMouseListener(mouseListener);
        imagePanel.addMouseMotionListener(mouseListener);
        KeyboardFocusManager kbfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        kbfm.addKeyEventDispatcher(keyListener);
    }

    /**
     * Only unregisters input; corners already placed stay in the list and are still painted.
     */
    public void modeLost() {
        imagePanel.removeMouseListener(mouseListener);
        imagePanel.removeMouseMotionListener(mouseListener);
        KeyboardFocusManager kbfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        kbfm.removeKeyEventDispatcher(keyListener);
    }

    /**
     * Removes the key dispatcher if the tool is collected without modeLost having run; the weak
     * reference inside the dispatcher is what allows that collection.
     */
    protected void finalize() throws Throwable {
        KeyboardFocusManager kbfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        kbfm.removeKeyEventDispatcher(keyListener);
        super.finalize();
    }

    public ToolType getType() {
        return ToolType.MODAL;
    }

    /**
     * Repaints the previous bounds first so the old outline is erased, then recomputes bounds from
     * the corners plus the rubber-band vertex and repaints that area; the +1 on width and height
     * covers the right and bottom pixels of the stroked outline.
     */
    public void update() {
        if (bounds != null) {
            imagePanel.repaint(bounds.x, bounds.y, bounds.width + 1,
                    bounds.height + 1);
        }
        if (points.isEmpty()) {
            bounds = null;
        } else {
            bounds = getBounds(points, curPoint, navigation);
            imagePanel.repaint(bounds.x, bounds.y, bounds.width + 1,
                    bounds.height + 1);
        }
    }

    /**
     * Returns the display-space box around all points and the optional extra point. Minimums are
     * floored, maximums are ceiled, and one pixel is added to each span. For display points (2.3,
     * 4.7) and (10.1, 8.2), x runs from 2 to 11 for a width of 10, and y runs from 4 to 9 for a
     * height of 6.
     */
    private static Rectangle getBounds(List list, Point2D cur, Navigation navigation) {
        double maxX = -Double.MAX_VALUE;
        double minX = Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        Iterator it = list.iterator();
        while (it.hasNext()) {
            Point2D p = (Point2D) it.next();
            p = navigation.orientedToDisplay(p);
            double x = p.getX();
            double y = p.getY();
            maxX = Math.max(maxX, x);
            minX = Math.min(minX, x);
            maxY = Math.max(maxY, y);
            minY = Math.min(minY, y);
        }
        if (cur != null) {
            Point2D p = navigation.orientedToDisplay(cur);
            double x = p.getX();
            double y = p.getY();
            maxX = Math.max(maxX, x);
            minX = Math.min(minX, x);
            maxY = Math.max(maxY, y);
            minY = Math.min(minY, y);
        }
        // Rounding outward keeps the rectangle covering fractional coordinates on both sides.
        maxX = Math.ceil(maxX);
        minX = Math.floor(minX);
        maxY = Math.ceil(maxY);
        minY = Math.floor(minY);
        int x = (int) (minX);
        int y = (int) (minY);
        int width = (int) (maxX - minX + 1);
        int height = (int) (maxY - minY + 1);
        return new Rectangle(x, y, width, height);
    }

    public void paint(Graphics2D g) {
        MaskQuad.paint(g, points, curPoint, navigation);
    }

    /**
     * The arrays have one spare slot for the rubber-band vertex. With cur present the polygon uses
     * every slot; without it the spare slot is left out. Two placed corners plus cur give a
     * triangle, and a finished layer passes null cur to draw its four corners. Coordinates are
     * rounded to the nearest pixel by adding 0.5 before truncating.
     */
    private static void paint(Graphics2D g, List list, Point2D cur, Navigation navigation) {
        if (list.isEmpty()) {
            return;
        }
        // Restored at the end so the caller's graphics colour is left as it was.
        Color saveColor = g.getColor();
        int[] xpoints = new int[list.size() + 1];
        int[] ypoints = new int[list.size() + 1];
        Iterator it = list.iterator();
        int j = 0;
        while (it.hasNext()) {
            Point2D p = (Point2D) it.next();
            p = navigation.orientedToDisplay(p);
            xpoints[j] = (int) (p.getX() + 0.5);
            ypoints[j] = (int) (p.getY() + 0.5);
            j++;
        }
        if (cur != null) {
            Point2D p = navigation.orientedToDisplay(cur);
            xpoints[j] = (int) (p.getX() + 0.5);
            ypoints[j] = (int) (p.getY() + 0.5);
        }
        g.setColor(MaskCircle.COLOR);
        if (cur != null) {
            g.drawPolygon(xpoints, ypoints, xpoints.length);
            g.fillPolygon(xpoints, ypoints, xpoints.length);
        } else {
            g.drawPolygon(xpoints, ypoints, xpoints.length - 1);
            g.fillPolygon(xpoints, ypoints, xpoints.length - 1);
        }
        g.setColor(saveColor);
    }

    /**
     * The event point is mapped through screen coordinates into the panel's own space, so the
     * containment test and edge snapping work in panel coordinates. Only left presses inside the
     * panel count.
     */
    private void pressed(MouseEvent evt) {
        Point p = new Point(evt.getPoint());
        SwingUtilities.convertPointToScreen(p, (Component) evt.getSource());
        SwingUtilities.convertPointFromScreen(p, imagePanel);
        boolean inside = imagePanel.contains(p);
        if (!inside || !SwingUtilities.isLeftMouseButton(evt)) {
            return;
        }
        // Snap to the panel edges unless Ctrl is held
        if ((evt.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) == 0) {
            // With tol 15 on a 400-pixel-wide panel, x 10 becomes 0 and x 390 (at or beyond 385)
            // becomes 399; y is handled the same way using the height.
            int tol = SNAP_TOLERANCE;
            int W = imagePanel.getWidth();
            int H = imagePanel.getHeight();
            p.x = p.x < tol ? 0 : p.x;
            p.y = p.y < tol ? 0 : p.y;
            p.x = p.x >= W - tol ? W - 1 : p.x;
            p.y = p.y >= H - tol ? H - 1 : p.y;
        }
        // Stored in oriented coordinates so the corner stays on the same image spot when the view
        // changes.
        points.add(navigation.displayToOriented(p));
        // The fourth corner completes the shape. QuadLayer copies the list into its own array
        // first, so clearing the list afterwards leaves the layer intact.
        if (points.size() == 4) {
            MaskLayer ml = new QuadLayer(points, navigation);
            layers.add(ml);
            points.clear();
            curPoint = null;
        } else {
            // The rubber-band vertex starts on the new corner and leaves it on the next mouse
            // move.
            curPoint = navigation.displayToOriented(p);
            update();
        }
    }

    /**
     * A move only matters once a first corner exists and the pointer is inside the panel. Snapping
     * mirrors pressed, so the preview matches where a click would land.
     */
    private void moved(MouseEvent evt) {
        Point p = new Point(evt.getPoint());
        SwingUtilities.convertPointToScreen(p, (Component) evt.getSource());
        SwingUtilities.convertPointFromScreen(p, imagePanel);
        boolean inside = imagePanel.contains(p);
        if (points.isEmpty() || !inside) {
            return;
        }
        if ((evt.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) == 0) {
            int tol = SNAP_TOLERANCE;
            int W = imagePanel.getWidth();
            int H = imagePanel.getHeight();
            p.x = p.x < tol ? 0 : p.x;
            p.y = p.y < tol ? 0 : p.y;
            p.x = p.x >= W - tol ? W - 1 : p.x;
            p.y = p.y >= H - tol ? H - 1 : p.y;
        }

        curPoint = navigation.displayToOriented(p);
        update();
    }

    /**
     * A finished quadrilateral as a mask layer; it reuses the tool's static bounds and paint
     * helpers with no rubber-band point.
     */
    private static class QuadLayer implements MaskLayer {

        private final Point2D[] points;
        private final Navigation nav;

        public QuadLayer(List points, Navigation nav) {
            this.points = (Point2D[]) points.toArray(new Point2D[points.size()]);
            this.nav = nav;
        }

        public Rectangle getBounds() {
            return MaskQuad.getBounds(Arrays.asList(points), null, nav);
        }

        public void paint(Graphics2D g) {
            MaskQuad.paint(g, Arrays.asList(points), null, nav);
        }

        public String toString() {
            return "Quadrilateral Layer";
        }

        /**
         * Truncates each oriented corner to integer pixels, then sets intensity to 0 along the
         * polygon outline and across its filled interior through the visitor.
         */
        public void apply(final IntensityCalculator ic) {
            GraphicsUtils.Visitor apply = new GraphicsUtils.Visitor() {

                public void visit(int x, int y) {
                    ic.setIntensity(x, y, 0);
                }
            };
            Point[] points = new Point[this.points.length];
            for (int i = 0; i < points.length; i++) {
                points[i] = new Point((int) this.points[i].getX(), (int) this.points[i].getY());
            }
            GraphicsUtils.polygon(points, apply);
            GraphicsUtils.fillPolygon(points, apply);
        }
    }

    private static class KListener implements KeyEventDispatcher {

        private final WeakReference reference;

        public KListener(MaskQuad maskQuad) {
            reference = new WeakReference(maskQuad);
        }

        /**
         * Always returns false, so the key event continues through normal dispatch. Escape only
         * acts while a shape is in progress and the tool has not been collected.
         */
        public boolean dispatchKeyEvent(KeyEvent e) {
            boolean discard = false;
            MaskQuad maskQuad = (MaskQuad) reference.get();
            // Escape discards the quadrilateral being drawn
            if (maskQuad != null && e.getID() == KeyEvent.KEY_PRESSED && e.getKeyCode() == KeyEvent.VK_ESCAPE && !maskQuad.points.isEmpty()) {
                maskQuad.points.clear();
                maskQuad.curPoint = null;
                maskQuad.update();
            }
            return discard;
        }
    }

    /**
     * Forwards only presses and moves; releases, clicks and drags are ignored, so dragging does
     * not move the rubber-band vertex.
     */
    private class MListener extends MouseAdapter implements MouseMotionListener {

        public void mouseEntered(MouseEvent e) {
        }

        public void mouseExited(MouseEvent e) {
        }

        public void mousePressed(MouseEvent e) {
            MaskQuad.this.pressed(e);
        }

        public void mouseReleased(MouseEvent e) {
        }

        public void mouseDragged(MouseEvent e) {
        }

        public void mouseClicked(MouseEvent e) {
        }

        public void mouseMoved(MouseEvent e) {
            MaskQuad.this.moved(e);
        }
    }
}
// vim:ts=4:sw=4:tw=78
