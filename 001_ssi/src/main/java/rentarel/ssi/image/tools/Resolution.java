/*
 * Shows the resolution at the mouse position in the info panel. getInfo builds the detector and
 * source from the image header and attaches the mouse listener only when both succeed, so the
 * handler never runs without them. Each mouse move or drag maps the point to image coordinates,
 * computes the value in Angstroms with getResln and shows it in the unit read from preferences at
 * load or image change.
 */
package rentarel.ssi.image.tools;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Point2D;
import java.math.BigDecimal;
import java.text.NumberFormat;

import javax.swing.JLabel;
import javax.swing.JPanel;

import rentarel.ssi.core.PrefProfile;
import rentarel.ssi.core.util.Units;
import rentarel.ssi.jdtrektools.Detector;
import rentarel.ssi.jdtrektools.DtFormatException;
import rentarel.ssi.jdtrektools.DtHeader;
import rentarel.ssi.jdtrektools.Source;

public class Resolution extends AbstractImageTool {

  private final NumberFormat format;
  private final JLabel reslnLabel;
  private double resln = 0;

  private final JPanel panel = new JPanel();
  private final MouseHandler mouseListener = new MouseHandler();

  private Detector detector;
  private Source source;

  private Units resolutionUnits;

  /**
   * Exactly two fraction digits, no grouping.
   */
  public Resolution() {
    format = NumberFormat.getNumberInstance();
    format.setGroupingUsed(false);
    format.setMaximumFractionDigits(2);
    format.setMinimumFractionDigits(2);

    reslnLabel = new JLabel();
    panel.add(new JLabelValue("Resolution:", reslnLabel));
  }

  public ToolType getType() {
    return ToolType.MODELESS;
  }

  public void load(ImageToolHelper helper) {
    super.load(helper);

    resolutionUnits = Units.valueOf(PrefProfile.root().get("ImageResolutionUnits", Units.ANGSTROMS.getName()));
    helper.addToInfoPanel(panel);
    getInfo();
  }

  protected void imageChanged() {
    super.imageChanged();
    resolutionUnits = Units.valueOf(PrefProfile.root().get("ImageResolutionUnits", Units.ANGSTROMS.getName()));
    getInfo();
  }

  private void getInfo() {
    // Removing first keeps the listener from being registered twice when a new image arrives.
    helper.getImageCanvas().getComponent().removeMouseMotionListener(mouseListener);
    DtHeader header = getDtHeader();
    try {
      detector = new Detector(header);
      source = new Source(header);
      helper.getImageCanvas().getComponent().addMouseMotionListener(mouseListener);
    }
    catch (DtFormatException e) {
      detector = null;
      source = null;
    }
  }

  public void unload(ImageToolHelper helper) {
    super.unload(helper);
    helper.removeFromInfoPanel(panel);
    helper.getImageCanvas().getComponent().removeMouseMotionListener(mouseListener);
  }

  /**
   * Multiplies the detector's value at the pixel by the nominal wavelength; a null point gives -1,
   * which the caller treats as no value. source and detector must be non-null.
   */
  public static double getResln(Point2D imagePoint, Detector detector, Source source) {
    double[] s0 = source.getS0();
    double wavelength = source.getWavelength().getNominal();

    if (null != imagePoint) {
      double dvalue = detector.getResolution(imagePoint.getX(), imagePoint.getY(), s0);
      return wavelength * dvalue;
    }
    else {
      return -1;
    }
  }

  // MouseMotion listener
  private class MouseHandler extends MouseMotionAdapter {

    public void mouseDragged(MouseEvent e) {
      moved(e);
    }

    public void mouseMoved(MouseEvent e) {
      moved(e);
    }

    private void moved(MouseEvent e) {

      Point2D imagePoint = helper.getNavigation().displayToImage(e.getPoint());
      resln = getResln(imagePoint, detector, source);

      // A negative result clears the label instead of showing a number.
      if (resln >= 0) {
        BigDecimal wavelength = new BigDecimal(source.getWavelength().getNominal());
        Units currentUnits = resolutionUnits;
        // Converts from Angstroms to the cached units, passing the wavelength the conversion may
        // need; the unit's text follows the number after two spaces.
        double displayResln = Units.ANGSTROMS.convert(resln, currentUnits, wavelength);
        reslnLabel.setText(format.format(displayResln) + "  " + currentUnits);
      }
      else {
        reslnLabel.setText("");
      }
    }
  }
}
