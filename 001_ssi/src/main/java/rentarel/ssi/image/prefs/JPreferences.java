/*
 * Options panel that binds a shared boolean and a shared integer preference to a checkbox and an
 * integer field, next to orientation and units widgets. The constructor leaves the checkbox and
 * field unset, and restore copies the holders' values into them. save copies the widget state
 * back, and each holder write reaches the stored preferences at once.
 */
package rentarel.ssi.image.prefs;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import rentarel.ssi.core.swing.JIntegerField;
import rentarel.ssi.core.swing.OptionSet;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.image.tools.JOrientation;
import rentarel.ssi.image.tools.JReslnUnitsCombo;

public
class JPreferences extends JPanel implements OptionSet {

  private final MutableBoolean reslnArcs;
  private final JCheckBox jreslnArcs;
  private final JOrientation jorientation;
  private final JReslnUnitsCombo junits;
  private final MutableInteger reflnRadius;
  private final JIntegerField jreflnRadius;


  public JPreferences() {
    reslnArcs   = ImageViewerPreferences.registerBoolean("Show resolution rings", true);
    jreslnArcs  = new JCheckBox("Show resolution rings");
    jorientation = new JOrientation();
    junits      = new JReslnUnitsCombo();
    reflnRadius = ImageViewerPreferences.registerInt("Reflection circle radius (pixels)", 10);
    jreflnRadius = new JIntegerField();
    // Five columns: 5-pixel gaps around a label column and a filling value column. Rows 1, 3, 5
    // and 7 hold content, with 5-pixel gaps between them.
    setLayout(new TableLayout(
      new double[][]{
        {5, TableLayout.PREFERRED, 5, TableLayout.FILL, 5},
        {5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5},
      }));
    add(jreslnArcs, "1 1 3 1");
    add(jorientation, "1 3 3 3");
    add(new JLabel("Resolution units:"), "1 5 l c");
    add(junits,                          "3 5 l c");
    add(new JLabel("Reflection circle radius (pixels):"), "1 7 l c");
    add(jreflnRadius,   "3 7 f c");
  }

  /**
   * An exception from jorientation.save propagates after the checkbox value is stored and before
   * the radius is.
   */
  public void save() throws Exception {
    reslnArcs.setBoolean(jreslnArcs.isSelected());
    jorientation.save();
    reflnRadius.setInteger(jreflnRadius.intValue());
  }

  public void restore() {
    jreslnArcs.setSelected(reslnArcs.getBoolean());
    jorientation.restore();
    jreflnRadius.setText(String.valueOf(reflnRadius.getInteger()));
  }

  public JComponent getComponent() { return this; }

  public String getName() { return "Image Viewer"; }

}
