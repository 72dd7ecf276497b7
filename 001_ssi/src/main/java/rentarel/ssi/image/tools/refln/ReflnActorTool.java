package rentarel.ssi.image.tools.refln;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.util.Iterator;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

import rentarel.ssi.image.Actor;
import rentarel.ssi.image.ActorLayer;
import rentarel.ssi.image.Navigation;
import rentarel.ssi.image.prefs.ImageViewerPreferences;
import rentarel.ssi.image.prefs.MutableInteger;
import rentarel.ssi.image.tools.AbstractImageTool;
import rentarel.ssi.image.tools.ToolType;
import rentarel.ssi.jdtrektools.refln.HeaderField;
import rentarel.ssi.jdtrektools.refln.Refln;
import rentarel.ssi.jdtrektools.refln.Reflnlist;
import rentarel.ssi.jdtrektools.refln.ReflnlistHeader;

/**
 * Draws reflections on the ImageCanvas. Allows selection and highlighting of reflections on the
 * canvas. Reports the selected reflection by setting it on the given MutableRefln.
 * 
 * This is implemented as an Actor (a piece of graphics that sits on the image) so that the
 * reflections pan and zoom with the image.
 * 
 * User classes call the services of this class through the methods reflnlistLoaded,
 * reflnlistChanged and reflnlistUnloaded.
 */
public class ReflnActorTool extends AbstractImageTool implements Actor
{
  /** Preference name for the radius (in pixels) of the circle representing a reflection on the display. */
  public static final String PREFERENCE_NAME = "Reflection circle radius (pixels)";

  /** Default radius of the circle representing a reflection. */
  public static final int DEFAULT_RADIUS = 10;

  /** The color reflections are drawn in. */
  private static final Color COLOR = Color.BLUE;

  /** The color of the line from the observed to the calculated centroid. */
  private static final Color CENT_DIFF_COLOR = Color.RED;

  /**
   * The Refln that the mouse is over, and thus is being highlighted on the image. null if no Refln
   * is highlighted.
   */
  private Refln highlighted;

  /**
   * The shared currently-selected Refln across the graphical user interface. Setting a Refln on it
   * notifies its change listeners.
   */
  private final MutableRefln selectedRefln;

  /** This is the reflection list. If it is loaded, then it is non-null. */
  private Reflnlist reflnlist;

  /**
   * Radius in pixels of the circle representing the reflections on the image canvas. This is the
   * mutable value that the user will set to change the radius. If the value is changed, changed
   * events are fired.
   */
  private MutableInteger radius = ImageViewerPreferences.registerInt(PREFERENCE_NAME, DEFAULT_RADIUS);

  /** Repaints the image canvas when the radius changes. */
  private final ChangeListener radiusListener = new ChangeListener() {
    public void stateChanged(final ChangeEvent e)
    {
      // Every circle changes size, so the whole component is repainted.
      helper.getImageCanvas().getComponent().repaint();
    }
  };

  /** The currently selected reflection, or null if none is selected. */
  private Refln selected;

  /** Handles mouse clicks (selection) and mouse movement (highlighting) on the canvas. */
  private final MouseHandler mouseListener = new MouseHandler();

  /**
   * The fields for the x (0) and y (1) pixel position of the observed centroid of the reflection on
   * the image.
   */
  private HeaderField obs0Field;
  private HeaderField obs1Field;

  /**
   * The fields for the x (0) and y (1) pixel position of the calculated centroid of the reflection
   * on the image.
   */
  private HeaderField calc0Field;
  private HeaderField calc1Field;

  /** Non-unf flag. */
  private HeaderField nonunfField;

  /** Twin ID. */
  private HeaderField twinIDField;

  /**
   * The field representing the x pixel position of the reflection (either the observed or
   * calculated field).
   */
  private HeaderField pix0Field;

  /**
   * The field representing the y pixel position of the reflection (either the observed or
   * calculated field).
   */
  private HeaderField pix1Field;

  /** True if drawing the difference of the calculated and observed centroids. */
  private boolean showCentDiff = false;

  /**
   * Constructor.
   * 
   * @param selectedRefln
   *          The shared currently-selected Refln across the graphical user interface.
   */
  public ReflnActorTool(final MutableRefln selectedRefln)
  {
    this.selectedRefln = selectedRefln;
    selectedRefln.addChangeListener(new ChangeListener() {
      public void stateChanged(final ChangeEvent e)
      {
        // The old selection is captured before it is overwritten, so both the old and new circles
        // are repainted.
        final Refln old = selected;
        selected = selectedRefln.getRefln();
        repaintRefln(old);
        if (selected != null)
          repaintRefln(selected);
      }
    });

    radius.addChangeListenerWeak(radiusListener);
  }

  /* @see rentarel.ssi.image.tools.ImageTool#getType() */
  public ToolType getType()
  {
    return ToolType.TRANSIENT;
  }

  /* @see rentarel.ssi.image.Actor#paint(java.awt.Graphics2D) */
  public void paint(final Graphics2D g)
  {
    assert reflnlist != null;

    final Navigation navigation = helper.getNavigation();
    // The radius preference is in image pixels and is scaled to display pixels, so circles grow
    // and shrink with zoom. For example, radius 10 at scale 1.5 gives r = 15, and the cast
    // truncates toward zero.
    final int r = (int) (navigation.getScaleFactor() * radius.getInteger());
    for (final Iterator i = reflnlist.iterator(); i.hasNext();) {
      final Refln refln = (Refln) i.next();

      final Point2D p = navigation.imageToDisplay(getPoint(refln, pix0Field, pix1Field));
      // This is the top-left of the bounding box, so the circle of diameter 2r is centred on the
      // reflection's display position.
      final int x1 = (int) p.getX() - r;
      final int y1 = (int) p.getY() - r;
      final int width = r * 2;
      final int height = r * 2;

      final Color color = getColor(refln);
      g.setColor(color);

      if (refln == highlighted) {
        // The highlight is a 2-pixel ring: the inner ellipse is subtracted from one grown by 2 on
        // every side. It is checked before selection, so a highlighted reflection shows the
        // highlight ring even when it is also selected.
        final Ellipse2D.Double outer = new Ellipse2D.Double(x1 - 2, y1 - 2, width + 4, height + 4);
        final Ellipse2D.Double inner = new Ellipse2D.Double(x1, y1, width, height);

        final Area area = new Area(outer);
        area.subtract(new Area(inner));

        g.draw(area);
        g.fill(area);

      } else if (refln == selected) {
        // The selection is a 1-pixel ring made the same way as the highlight ring.
        final Ellipse2D.Double outer = new Ellipse2D.Double(x1 - 1, y1 - 1, width + 2, height + 2);
        final Ellipse2D.Double inner = new Ellipse2D.Double(x1, y1, width, height);

        final Area area = new Area(outer);
        area.subtract(new Area(inner));

        g.draw(area);
        g.fill(area);

      } else {
        g.drawOval(x1, y1, width, height);
      }

      // This is a separate test, so the faint fill (alpha 32 of 255) is added to the selected
      // reflection even while it is highlighted.
      if (refln == selected) {
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 32));
        g.drawOval(x1, y1, width, height);
        g.fillOval(x1, y1, width, height);
      }

      // This flag is only true when positions come from the observed fields and the calculated x
      // field is valid. So p is the observed centroid here, and the red line runs to the
      // calculated one.
      if (showCentDiff) {
        g.setColor(CENT_DIFF_COLOR);
        final Point2D pCalc = navigation.imageToDisplay(getPoint(refln, calc0Field, calc1Field));
        final int xCalc = (int) pCalc.getX();
        final int yCalc = (int) pCalc.getY();
        final int xObs = (int) p.getX();
        final int yObs = (int) p.getY();
        g.drawLine(xObs, yObs, xCalc, yCalc);
      }
    }
  }

  /**
   * Return the color for the given reflection (depends on the twin ID and the non-unf flag).
   * 
   * @param refln
   *          The reflection.
   * @return The color to draw the reflection in.
   */
  private Color getColor(final Refln refln)
  {
    Color color = COLOR;
    if (twinIDField != null) {
      switch (refln.getInt(twinIDField)) {
      case 1:
        color = Color.BLUE;
        break;
      case 2:
        color = Color.GREEN;
        break;
      case 3:
        color = Color.RED;
        break;
      case 4:
        color = Color.YELLOW;
        break;
      case 5:
        color = Color.MAGENTA;
        break;
      case 6:
        color = Color.CYAN;
        break;
      case 7:
        color = Color.ORANGE;
        break;
      case 8:
        color = Color.RED.darker();
        break;
      case 9:
        color = Color.BLUE.darker();
        break;
      case 10:
        color = Color.GREEN.darker();
        break;
      case 11:
        color =Color.BLUE.brighter();
        break;
      case 12:
        color = Color.BLACK;
        break;
      }
    }

    // This switch runs after the twin ID switch, so a matched non-unf value overrides the twin
    // colour. A value matched by neither switch keeps COLOR or the last match.
    if (nonunfField != null) {
      switch (refln.getInt(nonunfField)) {
      case 0:
        color = Color.BLUE;
        break;
      case 1:
      case 3:
      case 4:
        color = Color.RED;
        break;
      case 2:
        color = Color.GREEN;
        break;
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
        color = Color.YELLOW;
        break;
      }
    }

    return color;
  }

  /**
   * Should be called when a reflection list is loaded. This may be called multiple times; the
   * given list replaces the displayed one. Must be called on the Event Dispatch Thread.
   * 
   * @param reflnlist
   *          The loaded reflection list.
   */
  public void reflnlistLoaded(final Reflnlist reflnlist)
  {
    assert SwingUtilities.isEventDispatchThread();

    final ReflnlistHeader h = reflnlist.getHeader();
    // Fields are looked up by name, and any of them may be null when the list lacks that column.
    obs0Field = h.getField("fObs_pixel0");
    obs1Field = h.getField("fObs_pixel1");
    calc0Field = h.getField("fCalc_pixel0");
    calc1Field = h.getField("fCalc_pixel1");
    nonunfField = h.getField("nNonunf_flag");
    twinIDField = h.getField("nTwinID");

    // Observed positions are preferred and calculated ones are the fallback. Validity is judged
    // only from the x field of the first reflection, and the y field is taken from the same pair.
    if (isValid(obs0Field, reflnlist)) {
      pix0Field = obs0Field;
      pix1Field = obs1Field;
      showCentDiff = isValid(calc0Field, reflnlist);

    } else if (isValid(calc0Field, reflnlist)) {
      pix0Field = calc0Field;
      pix1Field = calc1Field;
      showCentDiff = false;

    } else {
      // With no usable positions the tool detaches as if unloaded, and reflnlist stays null, so
      // paint and pick are never reached.
      pix0Field = null;
      pix1Field = null;
      Logger.getLogger(getClass()).debug("Reflection list did not contain observed or calculated pixels");
      reflnlistUnloaded();
      return;
    }

    // Actor and listeners are attached only on the first load. A reload while a list is shown
    // replaces the list without registering the mouse handler a second time.
    if (this.reflnlist == null) {
      helper.getImageCanvas().addActor(this, ActorLayer.DEFAULT);
      helper.getImageCanvas().getComponent().addMouseListener(mouseListener);
      helper.getImageCanvas().getComponent().addMouseMotionListener(mouseListener);
    }

    // This is assigned after attaching; paint asserts that reflnlist is non-null.
    this.reflnlist = reflnlist;
    helper.getImageCanvas().getComponent().repaint();
  }

  /**
   * Returns true if the field is valid. The field is valid if it is present in the reflection list
   * and the first reflection of the list has a value greater than -900 for it.
   * 
   * @param field
   *          The field to check for validity.
   * 
   * @param reflnlist
   *          The reflnlist to check for validity.
   * 
   * @return Returns true if the field is valid.
   */
  private static boolean isValid(final HeaderField field, final Reflnlist reflnlist)
  {
    if (field == null)
      return false;

    final Iterator i = reflnlist.iterator();
    // An empty list is never valid, so loading an empty list ends in the unload path.
    if (!i.hasNext())
      return false;

    final Refln refln = (Refln) i.next();
    // Values at or below -900 mark a column as unset.
    return refln.getFloat(field) > -900;
  }

  /**
   * Called when the reflection list is unloaded. Must be called on the Event Dispatch Thread.
   */
  public void reflnlistUnloaded()
  {
    assert SwingUtilities.isEventDispatchThread();
    reflnlist = null;
    helper.getImageCanvas().removeActor(this, ActorLayer.DEFAULT);
    helper.getImageCanvas().getComponent().removeMouseListener(mouseListener);
    helper.getImageCanvas().getComponent().removeMouseMotionListener(mouseListener);
    helper.getImageCanvas().getComponent().repaint();
  }

  /**
   * Called when the displayed reflection list is replaced by a new one.
   * 
   * @param reflnlist
   *          The new reflnlist.
   */
  public void reflnlistChanged(final Reflnlist reflnlist)
  {
    // Field handles from the last reflnlistLoaded are reused, so the new list must have the same
    // header layout. The sub-lists from ReflnDisplay.constrainSize are built from the loaded
    // list's header.
    this.reflnlist = reflnlist;
    helper.getImageCanvas().getComponent().repaint();
  }

  /**
   * Pick the reflection at the given position on the canvas. Returns null if no reflection is under
   * the position.
   * 
   * @param displayRefl
   *          The pixel position to pick at.
   * 
   * @return The reflection or null.
   */
  private Refln pick(final Point displayRefl)
  {
    final Navigation navigation = helper.getNavigation();
    final double scale = navigation.getScaleFactor();
    // A null image position means nothing can be picked.
    final Point2D imageRefl = navigation.displayToImage(displayRefl);
    if (imageRefl == null)
      return null;

    Object selectedRefln = null;

    // Linear search over all reflections.
    for (final Iterator i = reflnlist.iterator(); i.hasNext() && selectedRefln == null;) {
      final Refln refln = (Refln) i.next();
      final Point2D p = getPoint(refln, pix0Field, pix1Field);
      // This cheap square test runs before the square root. The comparison is in image pixels, so
      // the pick area matches the drawn circle at any zoom. For example, dx = 8 and dy = 8 with
      // radius 10 passes the square but fails the circle, since the distance is 11.3.
      if (Math.abs(imageRefl.getX() - p.getX()) < radius.getInteger()
          && Math.abs(imageRefl.getY() - p.getY()) < radius.getInteger()) {

        final double dx = Math.abs(imageRefl.getX() - p.getX());
        final double dy = Math.abs(imageRefl.getY() - p.getY());
        if (Math.sqrt(dx * dx + dy * dy) < radius.getInteger()) {
          selectedRefln = refln;
        }
      }
    }

    return (Refln) selectedRefln;
  }

  /**
   * Return the displayed position of the reflection on the image.
   * 
   * @param r
   *          The reflection.
   * 
   * @return The displayed position of the reflection on the image.
   */
  private final Point2D getPoint(final Refln r)
  {
    return getPoint(r, pix0Field, pix1Field);
  }

  /**
   * Create and return the image position of the given reflection. The x and y are given by the
   * pixel xField and yField from the reflection. Returns a new object.
   * 
   * @param r
   *          The reflection.
   * @param xField
   *          Identifies the x pixel location.
   * @param yField
   *          Identifies the y pixel location.
   * @return The image position of the given reflection.
   */
  private final Point2D getPoint(final Refln r, final HeaderField xField, final HeaderField yField)
  {
    assert r != null;
    return new Point2D.Double(r.getFloat(xField), r.getFloat(yField));
  }

  /**
   * Repaint the refln if non-null.
   * 
   * @param refln
   *          The reflection to repaint.
   */
  private void repaintRefln(final Refln refln)
  {
    if (refln == null)
      return;

    final Navigation navigation = helper.getNavigation();
    final Point2D p = navigation.imageToDisplay(getPoint(refln));
    // The extra 5 pixels of radius cover the 2-pixel highlight ring and the stroke. For example,
    // radius 10 at scale 2 repaints a 60 by 60 display region.
    final int r = (int) ((radius.getInteger() + 5) * navigation.getScaleFactor());
    helper.getImageCanvas().getComponent().repaint((int) p.getX() - r, (int) p.getY() - r, r * 2,
        r * 2);
  }

  /** This class handles selection of a Refln with a mouse click and highlighting on mouse movement. */
  private class MouseHandler extends MouseAdapter implements MouseMotionListener
  {
    /* @see java.awt.event.MouseAdapter#mouseClicked(java.awt.event.MouseEvent) */
    public void mouseClicked(final MouseEvent e)
    {
      if (e.getButton() == MouseEvent.BUTTON1) {
        final Refln selected = pick(e.getPoint());
        // setRefln is only called on a change, to avoid redundant change events. A click on empty
        // space picks null and so clears the selection. The field itself is updated by the
        // listener registered in the constructor.
        if (selected != ReflnActorTool.this.selected)
          selectedRefln.setRefln(selected);
      }
    }

    /* @see java.awt.event.MouseMotionListener#mouseDragged(java.awt.event.MouseEvent) */
    public void mouseDragged(final MouseEvent e)
    {
      update(e);
    }

    /* @see java.awt.event.MouseMotionListener#mouseMoved(java.awt.event.MouseEvent) */
    public void mouseMoved(final MouseEvent e)
    {
      update(e);
    }

    public void update(final MouseEvent e)
    {
      final Refln selected = pick(e.getPoint());
      // The previous highlight is repainted to erase its ring before the new one is drawn.
      if (selected != ReflnActorTool.this.highlighted) {
        final Refln old = ReflnActorTool.this.highlighted;
        ReflnActorTool.this.highlighted = selected;
        repaintRefln(old);
        if (ReflnActorTool.this.highlighted != null) {
          repaintRefln(ReflnActorTool.this.highlighted);

          // The mouse context shows the Miller indices and I/Sig of the reflection under the
          // cursor.
          final ReflnProps props = new ReflnProps(reflnlist.getHeader(), highlighted);
          final int h = props.getH();
          final int k = props.getK();
          final int l = props.getL();

          final String hkl = "HKL: (" + h + ", " + k + ", " + l + ")";
          final String isig = "I/Sig: " + props.getISig();

          helper.putMouseContextInfo(this, new String[] { hkl, isig });

        } else {
          helper.putMouseContextInfo(this, null);
        }

      } else if (ReflnActorTool.this.highlighted == null) {
        // With nothing under the cursor, the context info is cleared on every move.
        helper.putMouseContextInfo(this, null);
      }
    }
  }
}
