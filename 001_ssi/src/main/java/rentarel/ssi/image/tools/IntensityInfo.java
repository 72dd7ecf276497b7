/*
 * A modeless image tool that reports pixel values and resolution under the mouse. Loading adds a
 * "Pixel value:" panel to the info panel and registers one handler for both motion and button
 * events on the canvas component; unloading undoes both steps. Plain movement only rewrites the
 * label, while pressing or dragging also builds two lines (value and resolution) and posts them
 * through putMouseContextInfo. After an image change it posts null for this tool, and it re-reads
 * the resolution units from preferences each time the mouse enters the canvas.
 */
package rentarel.ssi.image.tools;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.prefs.Preferences;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

import rentarel.ssi.core.PrefProfile;
import rentarel.ssi.core.util.Units;
import rentarel.ssi.image.IntensityCalculator;
import rentarel.ssi.image.Navigation;
import rentarel.ssi.jdtrektools.Detector;
import rentarel.ssi.jdtrektools.DtFormatException;
import rentarel.ssi.jdtrektools.DtHeader;
import rentarel.ssi.jdtrektools.Source;

/**
 * When the mouse is over the image within the tool
 * results are displayed below the mouse including the
 * intensity value and resolution at that point.
 */
public class IntensityInfo extends AbstractImageTool {
  private static final Preferences prefs = PrefProfile.root();

  /**
   * Preference key for the resolution units; a missing key falls back to angstroms.
   */
  private static final String PREFS_KEY = "ImageResolutionUnits";

  // Default units is angstroms, unless we're told otherwise.
  private Units units = Units.valueOf(prefs.get(PREFS_KEY, Units.ANGSTROMS.getName()));
  // Formatter for resolution
  private static final NumberFormat f;
  static {
    // Resolution text keeps at most two fraction digits with no grouping, so 1234.5678 is shown as
    // "1234.57".
    f = NumberFormat.getNumberInstance();
    f.setMaximumFractionDigits(2);
    f.setGroupingUsed(false);
  }

  private final JLabel intensityLabel = new JLabel();

  private final JPanel panel;
  /**
   * One instance serves both listener roles, so unload can remove the same object it registered.
   */
  private final MouseHandler mouseListener  = new MouseHandler();

  /**
   * When the mouse is over the image within the tool
   * results are displayed below the mouse including the
   * intensity value and resolution at that point.
   */
  public IntensityInfo() {
    panel = new JLabelValue("Pixel value:", intensityLabel);
  }

  public ToolType getType() {
    return ToolType.MODELESS;
  }

  //
  // Load and unload
  // -----------------------------------------------------------------------

  @Override // AbstractImageTool
  public void load(ImageToolHelper helper) {
    super.load(helper);
    helper.addToInfoPanel(panel);
    helper.getImageCanvas().getComponent().addMouseMotionListener(mouseListener);
    helper.getImageCanvas().getComponent().addMouseListener(mouseListener);
  }

  @Override // AbstractImageTool
  protected void imageChanged() {
    super.imageChanged();
    // Posts null so the lines computed from the previous image are not kept as this tool's context
    // info.
    helper.putMouseContextInfo(this, null);
  }

  @Override // AbstractImageTool
  public void unload(ImageToolHelper helper) {
    super.unload(helper);
    helper.removeFromInfoPanel(panel);
    helper.getImageCanvas().getComponent().removeMouseMotionListener(mouseListener);
    helper.getImageCanvas().getComponent().removeMouseListener(mouseListener);
  }

  // -----------------------------------------------------------------------


  private void updateContextInfo(Point pt) {
    // A DtFormatException from reading the header is swallowed, so nothing new is posted for that
    // event.
    try {
      Navigation nav = helper.getNavigation();
      Point2D orientedPt = nav.displayToOriented(pt);
      Point2D imagePt = nav.displayToImage(pt);
      // Only the oriented point is checked for null; imagePt is still used below for the
      // resolution.
      if (orientedPt == null) return;

      DtHeader header = getDtHeader();
      Detector d = new Detector(header);
      Source s = new Source(header);
      s.getS0();
      double wavelen = s.getWavelength().getNominal();
      BigDecimal lambda = new BigDecimal(wavelen);
      // Casting truncates toward zero, so the oriented point (3.7, 5.2) reads pixel (3, 5).
      Point ptInt = new Point((int) orientedPt.getX(), (int) orientedPt.getY());

      IntensityCalculator ic = getIntensityCalculator();
      String line1 = "Value: " + ic.getIntensity(ptInt.x, ptInt.y);
      double dist = Resolution.getResln(imagePt, d, s);
      // Resolution is computed in angstroms and then converted to the chosen units, with the
      // nominal wavelength passed to the conversion.
      double resln = Units.ANGSTROMS.convert(dist, units, lambda);
      String line2 = "Resolution: " + f.format(resln) + " " + units;
      String[] nline = new String[] { line1, line2 };
      helper.putMouseContextInfo(this, nline);
    } catch (DtFormatException x) {
      // ignore for now
    }
  }

  private class MouseHandler extends MouseAdapter implements MouseMotionListener {
    @Override // MouseMotionListener
    public void mouseMoved(MouseEvent e) { moved(e); }
    /**
     * Updates only the label, so plain movement leaves the posted context lines unchanged.
     */
    private void moved(MouseEvent e) {
      Navigation nav = helper.getNavigation();
      Point2D orientedPt = nav.displayToOriented(e.getPoint());
      if (orientedPt == null) return;
      try {
        IntensityCalculator ic = getIntensityCalculator();
        // Null when no intensity calculator is available; the label then keeps its previous text.
        if (ic != null) {
          String value = String.valueOf(
              ic.getIntensity((int) orientedPt.getX(), (int) orientedPt.getY()));
          intensityLabel.setText(value);
        }
      } catch (ArrayIndexOutOfBoundsException x) {
        // With assertions enabled this fails at once; otherwise the exception is only logged as a
        // warning.
        assert false;
        Logger.getLogger(IntensityInfo.class).warn("ArrayIndexOutOfBounds in mouse moved!", x);
      }
    }

    @Override // MouseMotionListener
    public void mouseDragged(MouseEvent e) {
      moved(e);
      updateContextInfo(e.getPoint());
    }

    @Override // MouseAdapter
    public void mousePressed(MouseEvent e) {
      updateContextInfo(e.getPoint());
    }

    @Override // MouseAdapter
    public void mouseEntered(MouseEvent e) {
      // Re-reading here means a units change made elsewhere takes effect on the next entry,
      // without reloading the tool.
      units = Units.valueOf(prefs.get(PREFS_KEY, Units.ANGSTROMS.getName()));
    }
  } // End class MouseHandler
}
