/*
 * Modal image tool that draws ice-ring resolution arcs over a diffraction image and lets the user
 * add rings by dragging. Detector and Source are rebuilt from the image header on each image
 * change. Paint draws an arc for every stored ring's min and max, plus arcs under the press point
 * and the current pointer. A left press in ready mode records the start resolution and switches to
 * drag mode, whose release stores both resolutions as a new ring in Integrate. An info panel holds
 * a table of rings where the Delete key removes the selected row.
 */
package rentarel.ssi.dtrek.integrate;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import rentarel.ssi.core.PrefProfile;
import rentarel.ssi.core.util.Units;
import rentarel.ssi.image.Actor;
import rentarel.ssi.image.ActorLayer;
import rentarel.ssi.image.tools.AbstractImageTool;
import rentarel.ssi.image.tools.ImageToolHelper;
import rentarel.ssi.image.tools.ReslnArc;
import rentarel.ssi.image.tools.ToolType;
import rentarel.ssi.jdtrektools.Detector;
import rentarel.ssi.jdtrektools.DtFormatException;
import rentarel.ssi.jdtrektools.Source;

public class IceRingsImageTool extends AbstractImageTool implements Actor {

  private static final Cursor CROSSHAIR_CURSOR = Cursor
      .getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);

  private static final Preferences prefs = PrefProfile.root();

  private static final String PREFS_KEY = "ImageResolutionUnits";

  /**
   * Modes act as swappable mouse listeners; setMode keeps just the current one registered on the
   * image panel.
   */
  private final Mode READY = new ReadyMode();

  private final Mode DRAG = new DragMode();

  private final JPanel panel = new JPanel(new BorderLayout());

  private final PropertyChangeListener colorListener = new PropertyChangeListener() {

    public void propertyChange(PropertyChangeEvent evt) {
      // Takes the new colour from the event and repaints only once a helper has been loaded.
      color = (Color) evt.getNewValue();
      if (helper != null)
        getImagePanel().repaint();
    }

  };

  private final PropertyChangeListener modelListener = new PropertyChangeListener() {

    public void propertyChange(PropertyChangeEvent evt) {
      // Clearing the arcs makes the next paint rebuild them from the rings Integrate currently
      // holds.
      arcs.clear();
      getImagePanel().repaint();
    }

  };

  private Color color = Color.BLACK;

  private Detector detector;

  private Source src;

  /**
   * Cached ReslnArc objects for the stored rings; when empty, paint rebuilds them.
   */
  private final LinkedList arcs = new LinkedList();

  /**
   * Display scale the cached arcs were built for; -1 forces a rebuild on the first paint.
   */
  private double scale = -1;

  private Units units = Units.valueOf(prefs.get(PREFS_KEY, Units.ANGSTROMS
      .getName()));

  private Mode mode = READY;

  private Point downPoint = null;

  private Point curPoint = null;

  /**
   * Resolution at the press point, or -1 when no drag is in progress.
   */
  private double downResln = -1;

  private double curResln = -1;

  private ReslnArc downArc;

  private ReslnArc curArc;

  private final MListener mouseListener = new MListener();

  private final Integrate integrate;

  public IceRingsImageTool(Integrate integrate) {
    this.integrate = integrate;
    panel.setBorder(BorderFactory.createTitledBorder("Ice rings ("
        + Units.ANGSTROMS.toString() + ")"));
  }

  /**
   * The tool registers as a canvas actor and adds the info panel before imageChanged builds the
   * table, Detector and Source; the ring listener is added last and removed in unload.
   */
  public void load(ImageToolHelper helper) {
    super.load(helper);
    helper.getImageCanvas().addActor(this, ActorLayer.DEFAULT);
    helper.addToInfoPanel(panel);
    imageChanged();
    integrate.addPropertyChangeListener("iceRings", modelListener);
  }

  public void unload(ImageToolHelper helper) {
    super.unload(helper);
    helper.getImageCanvas().removeActor(this, ActorLayer.DEFAULT);
    helper.removeFromInfoPanel(panel);
    integrate.removePropertyChangeListener("iceRings", modelListener);
  }

  public void modeGranted(boolean isIterate) {
    assert (!isIterate);

    // Each activation starts with no drag in progress. Both the general listener and the current
    // mode receive mouse events.
    setDownPoint(null);
    setCurPoint(null);
    mode = READY;
    getImagePanel().setCursor(CROSSHAIR_CURSOR);
    getImagePanel().addMouseListener(mouseListener);
    getImagePanel().addMouseMotionListener(mouseListener);
    getImagePanel().addMouseListener(mode);
    getImagePanel().addMouseMotionListener(mode);
  }

  public void modeLost(boolean isIterate) {
    getImagePanel().removeMouseListener(mouseListener);
    getImagePanel().removeMouseMotionListener(mouseListener);
    getImagePanel().repaint();
    getImagePanel().setCursor(Cursor.getDefaultCursor());
    getImagePanel().removeMouseListener(mode);
    getImagePanel().removeMouseMotionListener(mode);
  }

  private void setDownPoint(Point p) {
    downPoint = p;
    if (p != null) {
      // The display point is converted to image coordinates. Wavelength times the detector's
      // resolution value there gives Angstroms, which are converted to degrees for the arc. A
      // non-null point needs detector and src, which ReadyMode checks before calling.
      Point2D pd = helper.getNavigation().displayToImage(p);
      double wavelength = src.getWavelength().getNominal();
      double[] s0Mag = src.getS0();
      downResln = wavelength
          * detector.getResolution(pd.getX(), pd.getY(), s0Mag);
      BigDecimal bigwl = new BigDecimal(wavelength);
      double downDeg = Units.ANGSTROMS.convert(downResln, Units.DEGREES, bigwl);
      downArc = new ReslnArc(downDeg, helper, src, detector);
    } else {
      downResln = -1;
      downArc = null;
    }
  }

  private void setCurPoint(Point p) {
    curPoint = p;
    // Same computation as setDownPoint, for the moving end of the drag.
    if (p != null) {
      Point2D pd = helper.getNavigation().displayToImage(p);
      double wavelength = src.getWavelength().getNominal();
      double[] s0Mag = src.getS0();
      curResln = wavelength
          * detector.getResolution(pd.getX(), pd.getY(), s0Mag);
      BigDecimal bigwl = new BigDecimal(wavelength);
      double curDeg = Units.ANGSTROMS.convert(curResln, Units.DEGREES, bigwl);
      curArc = new ReslnArc(curDeg, helper, src, detector);
    } else {
      curResln = -1;
      curArc = null;
    }
  }

  protected void imageChanged() {
    super.imageChanged();
    try {
      detector = new Detector(getDtHeader());
      src = new Source(getDtHeader());
      panel.removeAll();
      panel
          .add(
              new JLabel(
                  "<html>Click and drag on image to add ice rings.<br>Highlight row and press delete to remove.</html>"),
              BorderLayout.NORTH);
      // A fresh model is created on every image change, tied to the same Integrate.
      final JTable table = new JTable(new IceRingTableModel(integrate));

      table.addKeyListener(new KeyAdapter() {

        public void keyPressed(KeyEvent e) {
          if (e.getKeyCode() == KeyEvent.VK_DELETE) {
            int row = table.getSelectedRow();
            // -1 means no row is selected.
            if (row > -1)
              integrate.removeIceRing(row);
          }
        }
      });
      JScrollPane scroller = new JScrollPane(table);
      scroller.setPreferredSize(new Dimension(170, 80));
      panel.add(scroller);

    } catch (DtFormatException ex) {
      // Without a readable header both are null. initArcs then draws nothing and presses are
      // ignored; the info panel keeps its previous contents.
      detector = null;
      src = null;
    }
    // Cached arcs are cleared whether or not the header was read, so paint rebuilds them for the
    // new image.
    arcs.clear();
    getImagePanel().repaint();
  }

  private void initArcs() {
    assert (arcs.size() == 0);

    // Building an arc needs both detector and source.
    if (detector == null || src == null) {
      return;
    }

    // The count argument has no effect on the result; the array holds two values per ring. With no
    // rings the list stays empty, so every paint calls this method again.
    double[] arcsToDraw = getDefaultReslns(5);

    for (int i = 1; i <= arcsToDraw.length; i++) {
      double res = arcsToDraw[i - 1];

      ReslnArc arc = new ReslnArc(res, helper, src, detector);
      arcs.add(arc);
    }
    getImagePanel().repaint();
  }

  public void paint(Graphics2D g) {
    // Cached arcs are dropped whenever the navigation scale factor differs from the one recorded.
    if (scale != helper.getNavigation().getScaleFactor()) {
      scale = helper.getNavigation().getScaleFactor();
      arcs.clear();
    }

    if (arcs.size() == 0) {
      initArcs();
    }
    // Units are re-read from preferences on every paint, so a changed preference shows on the next
    // repaint.
    units = Units.valueOf(prefs.get(PREFS_KEY, Units.ANGSTROMS.getName()));
    g.setColor(color);
    for (Iterator itr = arcs.iterator(); itr.hasNext();) {
      ReslnArc curArc = (ReslnArc) itr.next();
      curArc.paint(g, units);
    }

    // The press and drag arcs are drawn over the stored rings while a drag is in progress.
    if (downArc != null) {
      downArc.paint(g, units);
    }

    if (curArc != null) {
      curArc.paint(g, units);
    }

  }

  /**
   * Each ring's min and max are converted from Angstroms to degrees at the nominal wavelength. For
   * example, two rings give four entries, ordered min0, max0, min1, max1.
   */
  private double[] getDefaultReslns(int howMany) {
    IceRing[] rings = integrate.getIceRings();
    double[] reslns = new double[rings.length * 2];

    BigDecimal bigwl = new BigDecimal(src.getWavelength().getNominal());
    for (int i = 0; i < rings.length; i++) {
      double min = Units.ANGSTROMS.convert(rings[i].getMin(), Units.DEGREES, bigwl);
      double max = Units.ANGSTROMS.convert(rings[i].getMax(), Units.DEGREES, bigwl);
      reslns[i * 2] = min;
      reslns[i * 2 + 1] = max;
    }

    return reslns;
  }

  public ToolType getType() {
    return ToolType.MODAL;
  }

  private JComponent getImagePanel() {
    return helper.getImageCanvas().getComponent();
  }

  private void setMode(Mode mode) {
    // Switching to the current mode does nothing, so a mode is never registered twice.
    if (mode == this.mode)
      return;

    getImagePanel().removeMouseListener(this.mode);
    getImagePanel().removeMouseMotionListener(this.mode);

    this.mode = mode;

    getImagePanel().addMouseListener(this.mode);
    getImagePanel().addMouseMotionListener(this.mode);

    getImagePanel().setCursor(mode.getCursor());

  }

  private class DragMode extends Mode {

    public DragMode() {
      super(CROSSHAIR_CURSOR);
    }

    public void mouseDragged(MouseEvent event) {
      final Point dispPt = new Point(event.getPoint());
      setCurPoint(dispPt);
      getImagePanel().repaint();
    }

    public void mouseReleased(MouseEvent event) {

      // Both resolutions are rounded half up to three decimals before storing, e.g. 3.4567 becomes
      // 3.457. Min is the press resolution and max the release resolution, whichever is larger.
      BigDecimal bdDownResln = new BigDecimal(downResln);
      downResln = bdDownResln.setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
      BigDecimal bdCurResln = new BigDecimal(curResln);
      curResln = bdCurResln.setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
      integrate.addIceRing(new IceRing(downResln, curResln));
      setDownPoint(null);
      setCurPoint(null);
      getImagePanel().repaint();
      // Tells the helper's listeners that the tool's state changed.
      helper.fireStateChanged();
    }

  }

  private class ReadyMode extends Mode {

    public ReadyMode() {
      super(CROSSHAIR_CURSOR);
    }

    public void mousePressed(MouseEvent event) {
      // Only a left press with a usable header starts a drag. The current point starts at the
      // press point, so both arcs show at once.
      if (event.getButton() == MouseEvent.BUTTON1 && detector != null && src != null) {
        Point dispPt = new Point(event.getPoint());
        setDownPoint(dispPt);
        setCurPoint(new Point(event.getPoint()));
        setMode(DRAG);
        getImagePanel().repaint();
      }
    }

  }

  private static class Mode extends MouseAdapter implements MouseMotionListener {

    private final Cursor cursor;

    public Mode(Cursor cursor) {
      this.cursor = cursor;
    }

    public Cursor getCursor() {
      return cursor;
    }

    public void mouseDragged(MouseEvent e) {
    }

    public void mouseMoved(MouseEvent e) {
    }

  }

  /**
   * Runs alongside the current Mode and handles cursor changes. It also switches to DRAG on a left
   * press and back to READY on any release.
   */
  private class MListener extends MouseAdapter implements MouseMotionListener {

    public void mouseEntered(MouseEvent evt) {
      getImagePanel().setCursor(mode.getCursor());
    }

    public void mouseExited(MouseEvent evt) {
      getImagePanel().setCursor(Cursor.getDefaultCursor());
    }

    public void mousePressed(MouseEvent event) {
      if (event.getButton() == MouseEvent.BUTTON1 && detector != null && src != null)
        setMode(DRAG);
    }

    public void mouseReleased(MouseEvent event) {
      setMode(READY);
    }

    public void mouseDragged(MouseEvent event) {
    }

    public void mouseMoved(MouseEvent event) {
    }

    public void mouseClicked(MouseEvent event) {
      boolean isLeftButton = SwingUtilities.isLeftMouseButton(event);
      boolean isDoubleClick = event.getClickCount() == 2;
      if (isLeftButton && isDoubleClick) {
      }
    }
  }

}
