/*
 * Traces one resolution ring as display-pixel polylines and picks where its label goes. The
 * constructor turns the reversed beam through the given angle, sweeps the result around the beam,
 * maps each step to detector pixels and then to the screen, and splits the path wherever the
 * detector gives no pixel. paint only redraws what the constructor stored.
 */
package rentarel.ssi.image.tools;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.math.BigDecimal;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JComponent;

import Jama.Matrix;

import rentarel.ssi.core.util.ArrayMath;
import rentarel.ssi.core.util.Units;
import rentarel.ssi.image.Navigation;
import rentarel.ssi.jdtrektools.Detector;
import rentarel.ssi.jdtrektools.Source;

public class ReslnArc {

  /**
   * Holds an x array and then a y array for each piece, so paint reads them in pairs.
   */
  private final LinkedList polylines;
  private final int xtext;
  private final int ytext;
  private final String angText;
  private final String degText;

  public ReslnArc(double resln, ImageToolHelper helper, Source source, Detector detector) {
    JComponent panel = helper.getImageCanvas().getComponent();
    int width = panel.getWidth();
    int height = panel.getHeight();
    double[] s0 = source.getS0();
    double wavelength = source.getWavelength().getNominal();

    BigDecimal bd = new BigDecimal(wavelength);

    Navigation navigation = helper.getNavigation();
    double[] reference = new double[] { 1, 1, 1};
    double[] axis = ArrayMath.normalized(ArrayMath.cross(reference, s0));

    // m2 is s0 plus the reversed beam turned by resln about an axis perpendicular to s0; resln is
    // then reused for wavelength / |m2|, the figure shown in the Angstrom label.
    double[] scatter = ArrayMath.multiply(s0, -1);
    Matrix m1 = ArrayMath.convRotVec3DMat3D(resln, axis);
    double[] m2 = ArrayMath.mulMat3DVec3D(m1, scatter);
    m2 = ArrayMath.add(m2, s0);
    resln = 1 / ArrayMath.length(m2) * wavelength;

    int x_text = 0;
    int y_text = 0;
    angText = ReslnArcs.FORMAT.format(resln);
    degText = ReslnArcs.FORMAT.format(Units.ANGSTROMS.convert(resln, Units.DEGREES, bd));

    polylines = new LinkedList();

    int[] x = null;
    int[] y = null;
    int count = 0;
    // sweep the scattered vector around the beam in 5 degree steps
    for (int i = 0; i < 73; i++) {
      // Steps 0 to 72 cover 0 to 360 degrees, so an unbroken ring closes on its first point.
      double angle = i * 5;
      double[] rotated = ArrayMath.mulMat3DVec3D(ArrayMath.convRotVec3DMat3D(angle ,s0), m2);

      double[] pixel = detector.calcDetCoords(rotated, s0);

      if (null != pixel) {
        Point2D imagePoint = new Point2D.Double(pixel[0], pixel[1]);
        Point2D displayPoint = navigation.imageToDisplay(imagePoint);
        int xd = (int)(displayPoint.getX() + 0.5);
        int yd = (int)(displayPoint.getY() + 0.5);

        // Picks the point with the greatest x+y that is 50 pixels clear of the right edge and 10
        // of the bottom; the +10 cancels the 10 added to y_text. With no such point the label
        // stays at (0,0).
        if (x_text + y_text < xd + yd + 10 && xd < (width - 50) && yd < (height - 10)) {
          x_text = xd;
          y_text = yd + 10;
        }

        if (x == null) {
          x = new int[73];
          y = new int[73];
        }
        x[count] = xd;
        y[count] = yd;
        count++;
      }
      else {
        if (count > 0) {
          int[] ax = new int[count];
          int[] ay = new int[count];
          System.arraycopy(x, 0, ax, 0, count);
          System.arraycopy(y, 0, ay, 0, count);

          polylines.add(ax);
          polylines.add(ay);

          x = null;
          y = null;
          count = 0;
        }
      }
    }

    // Flushes the piece left open when the sweep ends on the detector.
    if (count > 0) {
      int[] ax = new int[count];
      int[] ay = new int[count];
      System.arraycopy(x, 0, ax, 0, count);
      System.arraycopy(y, 0, ay, 0, count);

      polylines.add(ax);
      polylines.add(ay);

      x = null;
      y = null;
      count = 0;
    }
    xtext = x_text;
    ytext = y_text;
  }

  public void paint(Graphics2D g, Units units) {
    for (Iterator it = polylines.iterator(); it.hasNext();) {
      int[] x = (int[])it.next();
      g.drawPolyline(x, (int[])it.next(), x.length);
    }
    g.setFont(ReslnArcs.FONT);
    if (units == Units.ANGSTROMS) {
      g.drawString(angText, xtext, ytext);
    }
    else {
      g.drawString(degText, xtext, ytext);
    }
  }
}
