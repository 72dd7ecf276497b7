/*
 * Lets the user drag a box on the image and zooms the view to it, with undo. Three mode objects
 * serve as mouse listeners with their own cursors, and setMode swaps them on the image panel:
 * inactive waits for a middle or shift-left press, ready waits for any left or middle press, and
 * drag tracks the box until release. A shortcut press requests a temporary mode that goes straight
 * to drag, while the action requests a lasting one that returns to ready after each box. BoxActor
 * draws the box on the popup layer while the mode is held.
 */
package rentarel.ssi.image.tools;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import rentarel.ssi.image.Actor;
import rentarel.ssi.image.ActorLayer;
import rentarel.ssi.image.Navigation;
import rentarel.ssi.image.Undoable;
import rentarel.ssi.image.prefs.ImageViewerPreferences;
import rentarel.ssi.image.prefs.MutableColor;

public class Rubberband extends AbstractImageTool {
  private static final int CROSSHAIR_RADIUS = 4;

  private static final Cursor DEFAULT_CURSOR = Cursor.getDefaultCursor();
  private static final Cursor CROSSHAIR_CURSOR = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);

  private final Mode INACTIVE = new InactiveMode();
  private final Mode READY = new ReadyMode();
  private final Mode DRAG = new DragMode();

  private Mode mode = null;

  private ImageToolHelper helper;

  private BoxActor actor = new BoxActor();

  /**
   * downPoint is the press that starts a box, and boxBounds is the current box in panel pixels or
   * null when none is shown; both are shared by the modes and BoxActor.
   */
  private Point downPoint = null;
  private Rectangle boxBounds = null;
  /**
   * True while the mode was granted for a single shortcut drag; release then hands the mode back
   * instead of returning to ready.
   */
  private boolean temporary = false;

  private MutableColor color = ImageViewerPreferences.registerColor("Rubberband color", Color.RED);

  public Rubberband() {
  }

  public void load(ImageToolHelper helper) {
    super.load(helper);
    this.helper = helper;
    setMode(INACTIVE);
  }

  public void unload(ImageToolHelper helper) {
    super.unload(helper);
    JComponent imagePanel = getImagePanel();
    // Detaches whichever mode is listening so the panel keeps no listener from an unloaded tool.
    imagePanel.removeMouseListener(mode);
    imagePanel.removeMouseMotionListener(mode);
    mode = null;
  }

  private JComponent getImagePanel() {
    return helper.getImageCanvas().getComponent();
  }

  public Action getAction() {
    Action action = new AbstractAction("Rubberband zoom") {
      public void actionPerformed(ActionEvent e) {
        helper.requestMode(Rubberband.this, false);
      }
    };
    action.putValue(AbstractAction.SHORT_DESCRIPTION, "Rubberband zoom");
    action.putValue(AbstractAction.LONG_DESCRIPTION, "Rubberband zoom");
    action.putValue(AbstractAction.MNEMONIC_KEY, new Integer(KeyEvent.VK_R));
    action.putValue(AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_R, 0));
    URL url = getClass().getResource("/rentarel/ssi/image/images/Rubberband.gif");
    action.putValue(AbstractAction.SMALL_ICON, new ImageIcon(url));
    return action;
  }

  public void modeGranted(boolean temporary) {
    this.temporary = temporary;
    helper.getImageCanvas().addActor(actor, ActorLayer.POPUP);
    // A temporary grant skips ready so the same press that asked for it drags the box.
    if (temporary)
      setMode(DRAG);
    else
      setMode(READY);
  }

  public void modeLost(boolean temporary) {
    helper.getImageCanvas().removeActor(actor, ActorLayer.POPUP);
    setMode(INACTIVE);
  }

  public ToolType getType() {
    return ToolType.MODAL;
  }

  private void setMode(Mode mode) {
    // The identity check skips work when the mode is unchanged. On the first call this.mode is
    // null, and AWT ignores a null listener on removal, so only the add takes effect.
    if (this.mode != mode) {
      JComponent imagePanel = getImagePanel();
      imagePanel.removeMouseListener(this.mode);
      imagePanel.removeMouseMotionListener(this.mode);
      this.mode = mode;
      imagePanel.addMouseListener(this.mode);
      imagePanel.addMouseMotionListener(this.mode);
      imagePanel.setCursor(this.mode.getCursor());
    }
  }

  private void zoom() {
    assert(boxBounds != null);
    Navigation navigation = helper.getNavigation();
    final Rectangle2D bounds = navigation.displayToOriented(boxBounds);

    // Old bounds are taken before the change so undo can restore them, and redo reapplies the same
    // new bounds.
    final Rectangle2D oldBounds = navigation.getVisibleBounds();
    helper.addUndoable(new Undoable() {
      public void undo() {
        helper.getNavigation().setVisibleBounds(oldBounds);
      }

      public void redo() {
        helper.getNavigation().setVisibleBounds(bounds);
      }

      public String getDescription() {
        return "Rubberband";
      }
    });
    navigation.setVisibleBounds(bounds);
  }

  private Rectangle createRect(Point corner1, Point corner2) {
    int x1 = corner1.x;
    int x2 = corner2.x;
    int y1 = corner1.y;
    int y2 = corner2.y;

    // Normalizes any two corners: (30,20) and (10,40) give x 10, y 20, width 20, height 20.
    int rectX = Math.min(x1, x2);
    int rectY = Math.min(y1, y2);
    int rectWidth = Math.abs(x1 - x2);
    int rectHeight = Math.abs(y1 - y2);
    return new Rectangle(rectX, rectY, rectWidth, rectHeight);
  }

  private Rectangle createActualRect(Point corner1, Point corner2) {
    int x1 = corner1.x;
    int x2 = corner2.x;
    int y1 = corner1.y;
    int y2 = corner2.y;

    int rectX = Math.min(x1, x2);
    int rectY = Math.min(y1, y2);
    int rectWidth = Math.abs(x1 - x2);
    int rectHeight = Math.abs(y1 - y2);

    // keep the center while widening the rectangle to the viewport's aspect ratio
    int centerX = rectX + rectWidth / 2;
    int centerY = rectY + rectHeight / 2;

    Dimension2D viewportSize = helper.getNavigation().getViewportSize();
    double referenceRatio = viewportSize.getWidth() / viewportSize.getHeight();
    if (rectWidth / referenceRatio < rectHeight) {
      rectWidth = (int)Math.round(referenceRatio * rectHeight);
    }
    else {
      rectHeight = (int)Math.round(rectWidth / referenceRatio);
    }

    rectX = centerX - rectWidth / 2;
    rectY = centerY - rectHeight / 2;
    return new Rectangle(rectX, rectY, rectWidth, rectHeight);
  }

  private static class Mode extends MouseAdapter implements MouseMotionListener {
    private final Cursor cursor;

    public Mode(Cursor cursor) { this.cursor = cursor; }

    public Cursor getCursor() { return cursor; }

    public void mouseDragged(MouseEvent e) {}

    public void mouseMoved(MouseEvent e) {}
  }

  private class InactiveMode extends Mode {
    public InactiveMode() {
      super(DEFAULT_CURSOR);
    }

    public void mousePressed(MouseEvent e) {
      // Only the middle button, or shift with the left button, starts a temporary zoom; the press
      // point is saved before the request because the drag continues from it.
      if (e.getButton() == MouseEvent.BUTTON2 || (e.getButton() == MouseEvent.BUTTON1 && (e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0)) {
        downPoint = new Point(e.getPoint());
        helper.requestMode(Rubberband.this, true);
      }
    }
  }

  private class ReadyMode extends Mode {
    public ReadyMode() {
      super(CROSSHAIR_CURSOR);
    }

    public void mousePressed(MouseEvent e) {
      if (e.getButton() == MouseEvent.BUTTON1 || e.getButton() == MouseEvent.BUTTON2) {
        downPoint = new Point(e.getPoint());
        setMode(DRAG);
      }
    }
  }

  private class DragMode extends Mode {
    public DragMode() {
      super(CROSSHAIR_CURSOR);
    }

    public void mouseDragged(MouseEvent e) {
      Point dragPoint = e.getPoint();
      boxBounds = createRect(downPoint, dragPoint);
      actor.repaint();
    }

    public void mouseReleased(MouseEvent e) {
      // CROSSHAIR_RADIUS + 1 is 5, so a box must exceed 5 pixels in width or height to zoom;
      // smaller boxes are just cleared.
      if (boxBounds != null && (boxBounds.getWidth() > Rubberband.CROSSHAIR_RADIUS + 1 || boxBounds.getHeight() > Rubberband.CROSSHAIR_RADIUS + 1))
        zoom();
      if (boxBounds != null) {
        boxBounds = null;
        actor.repaint();
      }
      // A temporary grant is handed back here; a lasting one returns to ready for the next box.
      if (temporary)
        helper.releaseTemporaryMode(Rubberband.this);
      else
        setMode(READY);
    }
  }

  private class BoxActor implements Actor {
    private Rectangle lastBounds = null;
    public void repaint() {
      JComponent component = getImagePanel();
      Rectangle region = null;
      // Repainting the union of the last drawn box and the current one erases the old outline
      // while drawing the new one.
      if (lastBounds != null && boxBounds != null)
        region = boxBounds.union(lastBounds);
      else if (lastBounds != null)
        region = new Rectangle(lastBounds);
      else if (boxBounds != null)
        region = new Rectangle(boxBounds);
      // drawRect covers width+1 by height+1 pixels, so the region grows by one to include the
      // right and bottom edges.
      region.width++;
      region.height++;
      component.paintImmediately(region);
    }
    public void paint(Graphics2D g) {
      if (boxBounds != null) {
        // Remembered so the next repaint also clears this box, including after boxBounds is set to
        // null.
        lastBounds = boxBounds;
        g.setColor(color.getColor());
        g.drawRect(boxBounds.x, boxBounds.y, boxBounds.width, boxBounds.height);
        int centerX = (int)(boxBounds.getCenterX() + 0.5);
        int centerY = (int)(boxBounds.getCenterY() + 0.5);
        // The radius is capped at 4 and kept 3 pixels inside the box: a 10 by 30 box gives min(4,
        // 2, 12) = 2, and a 4-wide box gives -1 and no crosshair.
        int radius = Math.min(CROSSHAIR_RADIUS, Math.min(boxBounds.width / 2 - 3, boxBounds.height / 2 - 3));
        if (radius > -1) {
          g.drawLine(centerX - radius, centerY, centerX + radius, centerY);
          g.drawLine(centerX, centerY - radius, centerX, centerY + radius);
        }
      }
    }
  }
}
