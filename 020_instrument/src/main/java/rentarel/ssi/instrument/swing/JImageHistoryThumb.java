package rentarel.ssi.instrument.swing;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;

import javax.imageio.IIOImage;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import rentarel.ssi.image.JThumbnail;

/**
 * <code>JImageHistoryThumb</code> represents a single thumbnail in an <code>JImageHistory</code> component.
 * </p><p>
 * A reference to the full image file is kept with the thumbnail image. The thumbnail is
 * rebuilt to fit the component whenever it is resized.
 * </p>
 *
 * @see JImageHistory
 * @see JThumbnail
 */
public class JImageHistoryThumb extends JPanel {

  // Preferred pixel size of buttons
  private static final int BUTTON_SIZE = 16;

  // The layered pane used to contain the thumbnail
  private final JLayeredPane layered = new JLayeredPane();

  // The underlying thumbnail image displayed in this component.
  private JThumbnail jthumb = null;

  // The image presented in this component.
  private IIOImage thumbImage = null;

  // The full image file referenced by the thumbnail image
  private File fullImage = null;

  /**
   * Constructs a new empty thumbnail for image history.
   */
  public JImageHistoryThumb() {
    // layered fills the center, so resizing this panel resizes layered, which in turn rebuilds the
    // thumbnail.
    setLayout(new BorderLayout());
    add(layered);
    layered.addComponentListener(
        new ComponentAdapter() {
          @Override
          public void componentResized(ComponentEvent e) {
            resized();
          }
        });
    setPreferredSize(new Dimension(100, 100));
    // The background is copied from a fresh JPanel so the layered pane matches the default panel
    // colour.
    layered.setBackground((new JPanel()).getBackground());
  }

  // Handle component resizing
  private void resized() {
    Dimension d = layered.getSize();
    int defaultSize = Math.min(d.width, d.height);
    // Nothing has been set before the first add, so resizes are ignored until an image exists.
    if (thumbImage != null) {
      update(false);
    }
  }

  private void show(final JPopupMenu menu) {
    Dimension d = getSize();
    Dimension s = getToolkit().getScreenSize();
    // The menu is offset from layered's origin by half the difference between screen and panel
    // size. For example, a 1920x1080 screen and a 100x100 panel give (910, 490).
    menu.show(layered, (s.width - d.width) / 2, (s.height - d.height) / 2);
  }

  /**
   * Gets the location that centers c over relativeTo while keeping c on screen.
   * If relativeTo or its window or applet ancestor is not showing, the location
   * centers c on the screen.
   *
   * @param c the component to be placed.
   * @param relativeTo the component where c needs to appear relative to.
   *
   * @return the location to use to position c.
   */
  public static Point getLocationRelativeTo(Component c, Component relativeTo) {
       Point p;

      // Get applet or window parent of relativeTo
      Container parent = null;
      if (relativeTo != null) {
          // Finds the nearest Window or Applet ancestor. relativeTo itself counts if it is one.
          if (!(relativeTo instanceof Window) && !(relativeTo instanceof Applet)) {
              for (parent = relativeTo.getParent(); parent != null; parent = parent.getParent()) {
                  if (parent instanceof Window || parent instanceof Applet) {
                      break;
                  }
              }
          }
          else {
              parent = (Container)relativeTo;
          }
      }

      // With no relativeTo, no showing Window or Applet ancestor, or relativeTo not showing, c is
      // centred on the screen using its own size.
      if ((relativeTo == null || !relativeTo.isShowing()) || parent == null || !parent.isShowing()) {
          Dimension size = c.getSize();
          Dimension screenSize = c.getToolkit().getScreenSize();
          p = new Point((screenSize.width - size.width) / 2, (screenSize.height - size.height)/ 2);
      }
      else {
          Dimension size = relativeTo.getSize();
          Point p2;
          // If parent isn't an applet, walk to top parent of relativeTo
          // to translate location of relativeTo relative to parent
          if (!(parent instanceof Applet)) {
              // Sums getLocation offsets from relativeTo up to and including the parent window.
              // The window's own location is in screen coordinates, so p2 ends up in screen
              // coordinates.
              p2 = new Point(0, 0);
              for (Component temp = relativeTo; temp != null; temp = temp.getParent()) {
                  Point p3 = temp.getLocation();
                  p2.x += p3.x;
                  p2.y += p3.y;
                  if (temp == parent) {
                      break;
                  }
              }
          }
          else {
              // An applet's parent chain does not lead to screen coordinates, so the screen
              // location is asked for directly.
              p2 = relativeTo.getLocationOnScreen();
          }

          // The next line centres c: the offset is (size - r) >> 1. For example, relativeTo 400
          // wide and c 100 wide give an x offset of 150.
          Rectangle r = c.getBounds();

          // Center c at the center of relativeTo (p2)
          p = new Point(p2.x + ((size.width - r.width) >> 1), p2.y + ((size.height - r.height) >> 1));

          // Set location so c doesn't go off screen
          Dimension screenSize = c.getToolkit().getScreenSize();

          // "too low"
          if (p.y + r.height > screenSize.height) {
              // If c runs past the bottom edge, it is pinned to the bottom and moved beside
              // relativeTo: to its right when relativeTo starts in the left half of the screen,
              // otherwise to its left.
              p.y = screenSize.height - r.height;
              p.x = (p2.x < (screenSize.width >> 1)) ? p2.x + size.width : p2.x - r.width;
          }

          // "too far right"
          if (p.x + r.width > screenSize.width) {
              // These clamps run after the sideways move, and the left and top clamps come last. A
              // c wider or taller than the screen therefore ends at 0.
              p.x = screenSize.width - r.width;
          }

          // "too far left"
          if (p.x < 0) {p.x = 0;}

          // "too high"
          if (p.y < 0) {p.y = 0;}
      }

      return p;
  }

  /**
   * Sets the thumbnail image and associates a reference to the full image.
   *
   * @param thumbImg thumbnail image displayed in the widget.
   *
   * @param fullImgRef reference to the non-thumbnail image.
   */
  public void add(IIOImage thumbImg, File fullImgRef) {
    // update dereferences thumbImage, so null is rejected here. fullImgRef is stored without a
    // check.
    if (thumbImg == null) {
      throw new IllegalArgumentException();
    }
    thumbImage = thumbImg;
    fullImage = fullImgRef;
    update(true);
  }

  private void update(boolean change) {
    // undisplay the current thumb image
    if (jthumb != null) {
      // The old thumbnail is removed first, so layered holds at most one.
      layered.remove(jthumb);
    }

    // create a new thumbnail for the image
    Dimension d = layered.getSize();
    int defaultSize = Math.min(d.width, d.height);
    // The thumbnail is a square on the smaller side; for example, 120x80 gives 80x80. Before
    // layout gives a size, the old thumbnail is still removed, but the new one is only built on
    // the next resize.
    if (defaultSize > 0) {
      jthumb = new JThumbnail(thumbImage.getRenderedImage(), fullImage, defaultSize, defaultSize, JThumbnail.LABEL_NONE);
      // JLayeredPane has no layout manager, so without an explicit size the child would stay 0x0
      // at the origin.
      jthumb.setSize(jthumb.getPreferredSize());
      layered.add(jthumb, JLayeredPane.DEFAULT_LAYER);
      revalidate();
    }
  }
}
