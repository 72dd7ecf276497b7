/*
 * Modal actor for drawing circular mask regions on the image panel. A left press records the
 * center in oriented image coordinates, each left drag rebuilds the current CircleLayer with a
 * radius equal to the distance to the mouse and repaints the old and new bounds, and release adds
 * the finished layer to the shared Layers list. modeGranted and modeLost attach and detach the
 * mouse listener and set the cursor. CircleLayer draws a green filled disc in display coordinates
 * through Navigation and, when applied, sets the intensity to 0 at the points that GraphicsUtils
 * visits for the circle.
 */
package rentarel.ssi.image.tools.mask;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import rentarel.ssi.image.Actor;
import rentarel.ssi.image.GraphicsUtils;
import rentarel.ssi.image.IntensityCalculator;
import rentarel.ssi.image.Navigation;
import rentarel.ssi.image.tools.ToolType;

/**
 * Actor for drawing a circle.
 */
class MaskCircle implements Actor {
  /**
   * The cursor is built once, when the class loads.
   */
  private static final Cursor CROSSHAIR_CURSOR = getCursor();

  private static Cursor getCursor() {
    Cursor cursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
    Dimension bestSize = Toolkit.getDefaultToolkit().getBestCursorSize(32,32);

    URL url = null;
    Point hotSpot = null;

    // The image matches the platform's best cursor size: 16 picks the small image with hot spot
    // (5,5), any other size the 32 image with hot spot (13,13). If the resource is not found, the
    // standard crosshair is kept.
    if (bestSize.width == 16) {
      url = MaskCircle.class.getResource("/rentarel/ssi/image/images/MaskCircle16.gif");
      hotSpot = new Point(5, 5);
    } else {
      url = MaskCircle.class.getResource("/rentarel/ssi/image/images/MaskCircle32.gif");
      hotSpot = new Point(13, 13);
    }
    if (url != null) {
      ImageIcon icon = new ImageIcon(url);
      if (icon != null) {
        cursor = Toolkit.getDefaultToolkit().createCustomCursor(
            icon.getImage(), hotSpot, "MaskCircle");
      }
    }

    return cursor;
  }

  static Color COLOR = Color.GREEN;

  private final JComponent imagePanel;
  private final Navigation navigation;
  private CircleLayer curLayer;
  /**
   * Both are in oriented image coordinates; downPoint stays null until the first left press, so
   * drags before it are ignored.
   */
  private Point2D downPoint, curPoint;
  private final Layers layers;
  
  private final MListener mouseListener = new MListener();

  public MaskCircle(JComponent imagePanel, Navigation navigation, Layers layers) {
    this.imagePanel = imagePanel;
    this.navigation = navigation;
    this.layers = layers;
  }

  public void modeGranted() {
    imagePanel.setCursor(CROSSHAIR_CURSOR);
    imagePanel.addMouseListener(mouseListener);
    imagePanel.addMouseMotionListener(mouseListener);
  }

  public void modeLost() {
    imagePanel.removeMouseListener(mouseListener);
    imagePanel.removeMouseMotionListener(mouseListener);
    // Repaints where the uncommitted circle was, widened by one pixel in width and height, so its
    // area is redrawn once the actor is gone.
    if (curLayer != null) {
      Rectangle r = curLayer.getBounds();
      imagePanel.repaint(r.x, r.y, r.width+1, r.height+1);
    }
  }

  public ToolType getType() {
    return ToolType.MODAL;
  }

  /**
   * Both repaints are needed: the old bounds erase the previous circle, which may be larger than
   * the new one, and the new bounds draw it.
   */
  public void update() {
    if (downPoint == null) return;
    if (curLayer != null) {
      Rectangle r = curLayer.getBounds();
      imagePanel.repaint(r.x, r.y, r.width+1, r.height+1);
    }
    // For example, down (10,10) and current (13,14) give radius 5.
    curLayer = new CircleLayer(downPoint, curPoint, navigation);
    Rectangle r = curLayer.getBounds();
    imagePanel.repaint(r.x, r.y, r.width+1, r.height+1);
  }


  /** draw the current layer */
  public void paint(Graphics2D gr2d) {
    if (curLayer != null) curLayer.paint(gr2d);
  }

  private static class CircleLayer implements MaskLayer {
    private final Point2D center;
    private final double radius;
    private final Navigation nav;


    public CircleLayer(Point2D center, Point2D pt, Navigation nav) {
      this(center, center.distance(pt), nav);
    }

    /**
     * @param center in oriented image coordinates.
     * @param radius in oriented image coordinates.
     */
    public CircleLayer(Point2D center, double radius, Navigation nav) {
      // Stores its own copy of the center, so later changes to the passed point don't move the
      // circle.
      this.center = new Point2D.Double(center.getX(), center.getY());
      this.radius = radius;
      this.nav = nav;
    }

    public Rectangle getBounds() {
      // Center and radius go to display coordinates, and adding 0.5 before the int cast rounds
      // them. For example, a display center (20,30) and radius 5.4 give x 15, y 25 and width and
      // height 11.
      Point2D p = nav.orientedToDisplay(center);
      double radius = nav.orientedToDisplay(this.radius);
      return new Rectangle((int)(p.getX()-radius+0.5),(int)(p.getY()-radius+0.5),
          (int)(radius*2+0.5),(int)(radius*2+0.5));
    }

    public void paint(Graphics2D gr2d) {
      Color oldColor = gr2d.getColor();

      gr2d.setColor(COLOR);
      Rectangle r = getBounds();
      gr2d.fillOval(r.x, r.y, r.width, r.height);
      gr2d.setColor(COLOR);
      gr2d.setColor(oldColor);
    }

    public String toString() {return "Circle Layer";}

    public void apply(final IntensityCalculator ic) {
      GraphicsUtils.Visitor visitor = new GraphicsUtils.Visitor() {
        // Each visited pixel is set to intensity 0.
        public void visit(int x, int y) {
          ic.setIntensity(x,y,0);
        }
      };
      // The center is truncated and the radius rounded, e.g. center (10.7,3.2) and radius 4.6 give
      // point (10,3) and radius 5. The outline and the fill both use the same visitor.
      GraphicsUtils.circle(new Point((int) center.getX(), (int) center.getY()),
          (int) (radius+0.5), visitor);
      GraphicsUtils.fillCircle(new Point((int) center.getX(), (int) center.getY()),
          (int) (radius+0.5), visitor);
    }
  }


  /** mouse listener for creating circle layers */
  private class MListener extends MouseAdapter implements MouseMotionListener {
    public void mouseEntered(MouseEvent e) {
    }
    public void mouseExited(MouseEvent e) {
    }
    public void mousePressed(MouseEvent e) {
      if (SwingUtilities.isLeftMouseButton(e)) {
        // The center and current point start equal, so a press alone gives radius 0 until a drag
        // calls update.
        downPoint = navigation.displayToOriented(e.getPoint());
        curPoint = navigation.displayToOriented(e.getPoint());
      }
    }
    public void mouseReleased(MouseEvent e) {
      // A release adds a layer only if a drag built one, so a plain click adds nothing.
      if (SwingUtilities.isLeftMouseButton(e) && curLayer != null) {
        CircleLayer next = curLayer;
        // Cleared before adding: once it is in layers, the list's listener shows the layer as its
        // own actor, and this actor no longer paints it.
        curLayer = null;
        layers.add(next);
      }
    }
    public void mouseClicked(MouseEvent e) {
    }
    public void mouseMoved(MouseEvent e) {
    }
    public void mouseDragged(MouseEvent e) {
      // The downPoint check ignores drags that did not start with a left press.
      if (SwingUtilities.isLeftMouseButton(e) && downPoint != null) {
        curPoint = navigation.displayToOriented(e.getPoint());
        update();
      }
    }
  }
}
