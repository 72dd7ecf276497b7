/*
 * Modal image tool that shows intensity profiles through the point under the mouse while a button
 * is held. When granted the mode, it listens to the canvas mouse events and paints in the popup
 * layer; losing the mode removes all three registrations. Press and drag convert the display point
 * to oriented image coordinates, build a horizontal and a vertical ProfileInfo through it, and
 * hand both to the helper. They also record the point, so paint draws crosshairs. Release clears
 * the profiles and the crosshairs.
 */
package rentarel.ssi.image.profile;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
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

import rentarel.ssi.image.Actor;
import rentarel.ssi.image.ActorLayer;
import rentarel.ssi.image.IntensityCalculator;
import rentarel.ssi.image.Navigation;
import rentarel.ssi.image.tools.AbstractImageTool;
import rentarel.ssi.image.tools.ImageToolHelper;
import rentarel.ssi.image.tools.ToolType;
import rentarel.ssi.image.util.Statistics;

public class Profile
  extends AbstractImageTool
  implements MouseListener, MouseMotionListener, Actor {

  private Color color;

  private Point downPoint;
  /**
   * Display point of the last press or drag; it is null when no button is held, which turns the
   * crosshairs off.
   */
  private Point curPoint;

  private JProfile profile;

  public Profile() {
    super();
    color = Color.RED.darker();
  }

  public ToolType getType() { return ToolType.MODAL; }

  public void load(ImageToolHelper helper) {
    super.load(helper);
  }

  public void unload(ImageToolHelper helper) {
    super.unload(helper);
  }

  protected void imageChanged() {
    super.imageChanged();

    helper.putMouseContextInfo(this, null);
  }

  /**
   * The action asks the helper to switch to this tool's mode, passing false, and is bound to the
   * plain S key.
   */
  public Action getAction() {
    Action action =
      new AbstractAction("Standard mode") {
      public void actionPerformed(ActionEvent evt) {
        helper.requestMode(Profile.this, false);
      }
    };
    action.putValue(Action.NAME, "Standard mode");
    action.putValue(Action.SHORT_DESCRIPTION, "Standard mode");
    action.putValue(Action.LONG_DESCRIPTION, "Standard mode");
    action.putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_S));
    action.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_S, 0));
    URL res = getClass().getResource("/rentarel/ssi/image/images/StandardCursor.gif");
    action.putValue(Action.SMALL_ICON, new ImageIcon(res));
    return action;
  }


  /**
   * Each call adds the listeners again, so grants and losses must alternate. A second grant
   * without a loss would deliver each mouse event twice.
   */
  public void modeGranted(boolean temporary) {
    helper.getImageCanvas().getComponent().setCursor(Cursor.getDefaultCursor());
    helper.getImageCanvas().getComponent().addMouseMotionListener(this);
    helper.getImageCanvas().getComponent().addMouseListener(this);
    helper.getImageCanvas().addActor(this, ActorLayer.POPUP);
  }

  public void modeLost(boolean temporary) {
    helper.getImageCanvas().getComponent().removeMouseMotionListener(this);
    helper.getImageCanvas().getComponent().removeMouseListener(this);
    helper.getImageCanvas().removeActor(this, ActorLayer.POPUP);
  }

  /**
   * The lines span the canvas component's full width and height, whatever the Graphics clip is.
   */
  public void paint(Graphics2D g) {
    JComponent component = helper.getImageCanvas().getComponent();
    int width = component.getWidth();
    int height = component.getHeight();

    g.setColor(color);
    if (curPoint != null) {
      g.drawLine(curPoint.x, 0, curPoint.x, height);
      g.drawLine(0, curPoint.y, width, curPoint.y);
    }
  }

  public void mouseClicked(MouseEvent evt) {}

  public void mouseEntered(MouseEvent evt) {}

  public void mouseExited(MouseEvent evt) {}

  public void mousePressed(MouseEvent evt) {
    setProfile(evt.getPoint());

    curPoint = evt.getPoint();
    helper.getImageCanvas().getComponent().repaint();
  }

  /**
   * Both profiles are cleared on release, so they exist only while a button is held.
   */
  public void mouseReleased(MouseEvent evt) {
    helper.setProfiles(null, null);
    curPoint = null;
    helper.getImageCanvas().getComponent().repaint();
  }

  public void mouseDragged(MouseEvent evt) {
    setProfile(evt.getPoint());
    curPoint = evt.getPoint();
    helper.getImageCanvas().getComponent().repaint();
  }

  public void mouseMoved(MouseEvent evt) {
  }

  /**
   * Samples along x and along y through the point, with a step of max(1, 1/sf). Example: at scale
   * factor 0.25 the step is 4 image pixels, about one sample per display pixel; at 2 it stays 1.
   * Both infos receive the same fresh Statistics instance.
   */
  private void setProfile(Point p) {
    Navigation        n  = helper.getNavigation();
    Statistics        s  = new Statistics();
    IntensityCalculator ic = getIntensityCalculator();
    double            sf = n.getScaleFactor();
    Point2D           p2d= n.displayToOriented(p);
    // Casting truncates toward zero, so oriented x values of -0.5 and 0.5 both map to column 0.
    Point             p0 = new Point((int)p2d.getX(), (int)p2d.getY());
    ProfileInfo xProfileInfo =
      ProfileInfo.createAlongXAxis(p0, s, n, ic, Math.max(1, 1 / sf));
    ProfileInfo yProfileInfo =
      ProfileInfo.createAlongYAxis(p0, s, n, ic, Math.max(1, 1 / sf));
    helper.setProfiles(xProfileInfo, yProfileInfo);
  }

  /**
   * Computes overlay polylines drawn straight onto the canvas, with each profile at most HEIGHT
   * pixels deep beside the chosen point.
   */
  private class JProfile {

    private static final int HEIGHT = 50;

    private int[] xaxisX;
    private int[] xaxisY;
    private int[] yaxisX;
    private int[] yaxisY;

    /**
     * One profile between the two converted points, starting at display x 0. Each y is HEIGHT
     * minus the value plus downPoint2.y. Example: with downPoint2.y at 100, a value of 45 lands at
     * 105 and 0 lands at 150, so the plot hangs below that row.
     */
    public JProfile(Point downPoint, Point downPoint2) {
      Navigation        n  = helper.getNavigation();
      Statistics        s  = new Statistics();
      IntensityCalculator ic = getIntensityCalculator();
      double            sf = n.getScaleFactor();
      Point2D           p2din = n.displayToOriented(downPoint);
      Point             p1in  = new Point((int)p2din.getX(), (int)p2din.getY());
      Point2D           p2d  = n.displayToOriented(downPoint2);
      ProfileInfo profileInfo =
        ProfileInfo.create(p1in, new Point((int)p2d.getX(), (int)p2d.getY()),
        s, n, ic, Math.max(1, 1 / sf));
      s.getRange();
      int               x      = 0;
      int[]             values = profileInfo.getIntensities();
      s.normalize(values, HEIGHT * .9, Statistics.ROUND_DOWN);
      int   length = values.length;
      double scale  = Math.max(1, sf);

      xaxisX = new int[length * 2];
      xaxisY = new int[length * 2];
      for (int i = 0;i<length;i++) {
        xaxisX[i * 2]     = x + (int)(scale * i);
        xaxisX[i * 2 + 1] = x + (int)(scale * (i + 1));
        xaxisY[i * 2 + 1] = xaxisY[i * 2] = HEIGHT - values[i] + downPoint2.y;
      }
    }

    /**
     * The horizontal profile starts at its first point's display x and hangs below the point's
     * row. The vertical one starts at its first point's display y and sits to the right of the
     * point's column.
     */
    public JProfile(Point downPoint) {
      Navigation        n  = helper.getNavigation();
      Statistics        s  = new Statistics();
      IntensityCalculator ic = getIntensityCalculator();
      double            sf = n.getScaleFactor();
      Point2D           p2d= n.displayToOriented(downPoint);
      Point             p0 = new Point((int)p2d.getX(), (int)p2d.getY());
      ProfileInfo xProfileInfo =
        ProfileInfo.createAlongXAxis(p0, s, n, ic, Math.max(1, 1 / sf));
      ProfileInfo yProfileInfo =
        ProfileInfo.createAlongYAxis(p0, s, n, ic, Math.max(1, 1 / sf));

      s.getRange();
      int x = (int)n.orientedToDisplay(xProfileInfo.getP1()).getX();
      int[] values = xProfileInfo.getIntensities();
      s.normalize(values, HEIGHT * .9, Statistics.ROUND_DOWN);
      int length = values.length;
      double scale = Math.max(1, sf);

      xaxisX = new int[length * 2];
      xaxisY = new int[length * 2];
      for (int i = 0;i<length;i++) {
        xaxisX[i * 2]     = x + (int)(scale * i);
        xaxisX[i * 2 + 1] = x + (int)(scale * (i + 1));
        xaxisY[i * 2 + 1] = xaxisY[i * 2] = HEIGHT - values[i] + downPoint.y;
      }

      s.getRange();
      int y = (int)n.orientedToDisplay(yProfileInfo.getP1()).getY();
      values = yProfileInfo.getIntensities();
      s.normalize(values, HEIGHT * .9, Statistics.ROUND_DOWN);
      length = values.length;
      scale = Math.max(1, sf);

      yaxisX = new int[length * 2];
      yaxisY = new int[length * 2];
      for (int i = 0;i<length;i++) {
        yaxisY[i * 2]     = y + (int)(scale * i);
        yaxisY[i * 2 + 1] = y + (int)(scale * (i + 1));
        yaxisX[i * 2 + 1] = yaxisX[i * 2] = HEIGHT - values[i] + downPoint.x;
      }
    }

    /**
     * Arrays that are still null are skipped; the two-point constructor fills only the x-axis
     * pair, so it yields a single line.
     */
    public void paint(Graphics2D g) {
      if (xaxisX != null) {
        g.drawPolyline(xaxisX, xaxisY, xaxisX.length);
      }
      if (yaxisX != null) {
        g.drawPolyline(yaxisX, yaxisY, yaxisY.length);
      }
    }
  }

}
