/*
 * Strip component that plots one intensity profile as a stepped polyline, horizontally for X_AXIS
 * and vertically otherwise. setInfo turns a ProfileInfo into vertex arrays. The intensities go
 * through Statistics.normalize with 45, which is 90% of the 50-pixel strip, and the first sample
 * sits at the start point's offset inside the visible display area. Each sample spans at least one
 * pixel. paintComponent fills white and draws the line, and null info clears it.
 */
package rentarel.ssi.image.profile;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

import rentarel.ssi.image.Navigation;
import rentarel.ssi.image.util.Statistics;

public class JProfile extends JComponent {

  /**
   * Types are compared by identity, and the private constructor makes these the only instances;
   * any type other than X_AXIS gets the vertical layout.
   */
  public static final Type X_AXIS = new Type("x-axis");
  public static final Type Y_AXIS = new Type("y-axis");

  private static final int PREF_HEIGHT = 50;

  private final Type type;

  private int[] xvalues;
  private int[] yvalues;

  public JProfile(Type type) {
    this.type = type;
  }

  public Dimension getPreferredSize() {
    Dimension result = super.getPreferredSize();
    if (type==X_AXIS) {
      result.height = PREF_HEIGHT;
    }
    else {
      result.width = PREF_HEIGHT;
    }
    return result;
  }

  public void setInfo(ProfileInfo info) {
    if (info == null) {
      xvalues = null;
      yvalues = null;
    }
    else if (type==X_AXIS) {
      setx(info);
    }
    else {
      sety(info);
    }
    repaint();
  }


  /**
   * Each sample i becomes two vertices, at x+scale*i and x+scale*(i+1), with one shared y, which
   * forms a flat step. The y is 50 minus the intensity, so larger values sit higher. Example: x
   * 10, scale 2 and intensities {0,45} give xvalues {10,12,12,14} and yvalues {50,50,5,5}.
   */
  private void setx(ProfileInfo info) {
    Statistics statistics = info.getStatistics();
    Navigation navigation = info.getNavigation();

    statistics.getRange();
    Dimension p1 = getOffset(navigation, info.getP1());
    int x = p1.width;

    int[] intensities = info.getIntensities();
    statistics.normalize(intensities, PREF_HEIGHT * .9, Statistics.ROUND_DOWN);

    int length = intensities.length;
    double scale = Math.max(1, navigation.getScaleFactor());

    xvalues = new int[length * 2];
    yvalues = new int[length * 2];
    for (int i = 0; i<length; i++) {
      xvalues[i * 2]     = x + (int) (scale * i);
      xvalues[i * 2 + 1] = x + (int) (scale * (i + 1));
      yvalues[i * 2 + 1] = yvalues[i * 2] = PREF_HEIGHT - intensities[i];
    }
  }

  /**
   * Example: a point at display (130,40), with the visible area's display origin at (100,20),
   * gives offset (30,20).
   */
  private Dimension getOffset(Navigation n, Point p) {
    Point2D p1 = n.orientedToDisplay(p);
    Rectangle2D r = n.orientedToDisplay(n.getVisibleBounds());
    Dimension result = new Dimension((int)(p1.getX() - r.getX()),
                                     (int)(p1.getY() - r.getY()));
    return result;
  }

  private void sety(ProfileInfo info) {
    Statistics statistics = info.getStatistics();
    Navigation navigation = info.getNavigation();

    statistics.getRange();
    Dimension p1 = getOffset(navigation, info.getP1());
    int y = p1.height;

    int[] intensities = info.getIntensities();
    statistics.normalize(intensities, PREF_HEIGHT * .9, Statistics.ROUND_DOWN);

    int length = intensities.length;
    double scale = Math.max(1, navigation.getScaleFactor());

    xvalues = new int[length * 2];
    yvalues = new int[length * 2];
    for (int i = 0; i<length; i++) {
      yvalues[i * 2]     = y + (int) (scale * i);
      yvalues[i * 2 + 1] = y + (int) (scale * (i + 1));
      // Same steps turned sideways: samples run down y, and x is 50 minus the intensity, so larger
      // values sit nearer the left edge.
      xvalues[i * 2 + 1] = xvalues[i * 2] = PREF_HEIGHT - intensities[i];
    }
  }

  public static class Type {
    private final String name;
    private Type(String name) { this.name = name; }
    public String toString() { return name; }
  }

  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    int w = getWidth();
    int h = getHeight();
    g.setColor(Color.WHITE);
    g.fillRect(0,0,w,h);
    if (xvalues != null) {
      g.setColor(Color.BLUE.darker());
      g.drawPolyline(xvalues, yvalues, xvalues.length);
    }
  }
}
