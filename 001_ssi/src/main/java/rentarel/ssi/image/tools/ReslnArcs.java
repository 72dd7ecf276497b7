/*
 * Draws five resolution rings over the image while a checkbox is ticked. The checkbox mirrors a
 * stored preference, and ticking it only repaints. A new image rebuilds the detector and source
 * from the header and empties the ring list. paint then rebuilds the rings lazily, also after any
 * zoom change, because each ring holds display coordinates. Ring labels use the unit read from
 * preferences at each paint.
 */
package rentarel.ssi.image.tools;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rentarel.ssi.core.PrefProfile;
import rentarel.ssi.core.util.Units;
import rentarel.ssi.image.Actor;
import rentarel.ssi.image.ActorLayer;
import rentarel.ssi.image.prefs.ImageViewerPreferences;
import rentarel.ssi.image.prefs.MutableBoolean;
import rentarel.ssi.image.prefs.MutableColor;
import rentarel.ssi.jdtrektools.Detector;
import rentarel.ssi.jdtrektools.DtFormatException;
import rentarel.ssi.jdtrektools.Source;

public class ReslnArcs extends AbstractImageTool implements Actor {
  public static final String PREFERENCE_NAME = "Show resolution rings";

  private static final Preferences prefs = PrefProfile.root();
  private static final String UNITS_PREFS_KEY = "ImageResolutionUnits";

  /**
   * Shared with ReslnArc: labels keep up to two decimals without grouping, in a bold form of the
   * default panel font.
   */
  final static NumberFormat FORMAT;
  final static Font FONT;
  static {
    FORMAT = NumberFormat.getNumberInstance();
    FORMAT.setMaximumFractionDigits(2);
    FORMAT.setGroupingUsed(false);
    FONT = new JPanel().getFont().deriveFont(Font.BOLD);
  }

  private final JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER));
  private final JCheckBox show = new JCheckBox("Show resolution rings");

  private MutableColor color = ImageViewerPreferences.registerColor("Resolution ring color", Color.RED.darker());
  private final MutableBoolean showPref = ImageViewerPreferences.registerBoolean(PREFERENCE_NAME, true);

  /**
   * Copies preference changes into the checkbox; it is kept in a field so a reference lives as
   * long as the tool.
   */
  private final ChangeListener prefListener = new ChangeListener() {
    public void stateChanged(ChangeEvent e) {
      show.setSelected(showPref.getBoolean());
    }
  };

  private Detector detector;
  private Source source;

  private final LinkedList arcs = new LinkedList();
  /**
   * Scale the current arcs were built at; paint compares it with the navigation scale.
   */
  private double scale = -1;
  private Units units;

  public ReslnArcs() {
    units = Units.valueOf(prefs.get(UNITS_PREFS_KEY, Units.ANGSTROMS.getName()));
    show.setSelected(showPref.getBoolean());
    panel.add(show);

    show.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        helper.getImageCanvas().getComponent().repaint();
      }
    });

    showPref.addChangeListenerWeak(prefListener);
  }

  public void load(ImageToolHelper helper) {
    super.load(helper);
    helper.getImageCanvas().addActor(this, ActorLayer.DEFAULT);
    helper.addToInfoPanel(panel);
    imageChanged();
  }

  public void unload(ImageToolHelper helper) {
    super.unload(helper);
    helper.getImageCanvas().removeActor(this, ActorLayer.DEFAULT);
    helper.removeFromInfoPanel(panel);
  }

  protected void imageChanged() {
    super.imageChanged();
    try {
      detector = new Detector(getDtHeader());
      source = new Source(getDtHeader());
    }
    catch (DtFormatException e) {
      // A header that cannot be parsed leaves both null, which makes initArcs draw nothing.
      detector = null;
      source = null;
    }
    arcs.clear();
    helper.getImageCanvas().getComponent().repaint();
  }

  private void initArcs() {
    assert arcs.size() == 0;

    if (null == detector || null == source) {
      return;
    }

    final int count = 5;
    double[] reslns = getDefaultReslns(count);
    for (int idx = 1; idx <= reslns.length; ++idx) {
      double resln = reslns[idx - 1];
      ReslnArc roi = new ReslnArc(resln, helper, source, detector);
      arcs.add(roi);
    }

    helper.getImageCanvas().getComponent().repaint();
  }

  public void paint(Graphics2D g) {
    // Arcs store display pixels, so a new scale factor discards them for rebuilding below.
    if (scale != helper.getNavigation().getScaleFactor()) {
      scale = helper.getNavigation().getScaleFactor();
      arcs.clear();
    }
    if (show.isSelected()) {
      if (arcs.size() == 0) {
        initArcs();
      }

      // Units are re-read on every paint, so a changed preference shows on the next repaint.
      units = Units.valueOf(prefs.get(UNITS_PREFS_KEY, Units.ANGSTROMS.getName()));
      g.setColor(color.getColor());
      for (Iterator it = arcs.iterator(); it.hasNext();) {
        ReslnArc arc = (ReslnArc)it.next();
        arc.paint(g, units);
      }
    }
  }

  private double[] getDefaultReslns(int count) {
    double[] s0 = source.getS0();

    Detector.Resolutions res = detector.getResolutions(s0);
    double r0 = res.max;
    double r1 = res.min;

    double[] space = new double[count];

    // evenly spaced in 1/d^2 up to the maximum resolution
    for (int i = 1; i < count + 1; i++) {
      // r = r0²·(count+1)/i, so 1/r runs through i/(count+1) of 1/r0². With count 5 and r0 = 2, i
      // = 1 gives r = 24 and an angle of about 11.7 degrees, while i = 5 gives r = 4.8 and about
      // 26.4 degrees; these angles are what ReslnArc receives.
      double r = 1 / ((1 / (r0 * r0)) * ((double) i / (count + 1)));

      space[i - 1] = Math.toDegrees(2 * Math.asin(0.5 / Math.sqrt(r)));
    }

    return space;
  }

  public ToolType getType() {
    return ToolType.MODELESS;
  }

}
