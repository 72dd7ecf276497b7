package rentarel.ssi.image.tools;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.EventListener;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rentarel.ssi.core.util.ListenerList;

/**
 * This class is a control for contrast bounds implemented with one black slider and
 * another slider that represents white on the gradient.
 *
 */
public class JContrast extends JComponent {
  private final int min;
  private final int max;

  private int lowClamp;
  private int highClamp;

  private boolean draggingLow = false;
  private boolean draggingHigh = false;

  /**
   * Test harness!
   */
  public static void main(String[] args) {
    JContrast contrast = new JContrast(0, 100, 70, 90);
    contrast.setPreferredSize(new Dimension(200, 30));
    JOptionPane.showMessageDialog(null, contrast, "Test", JOptionPane.PLAIN_MESSAGE);
    System.exit(0);
  }

    /**
     * Construct a new graphic representing a slice of a color gradient with the given
     * bounds showing white and black and a grey gradient between.
     * @param min The minimum value of contrast
     * @param max The maximum value of contrast
     * @param lowClamp what below this is white
     * @param highClamp what above this is black
     */
  public JContrast(int min, int max, int lowClamp, int highClamp) {
    this.min = min;
    this.max = max;
    this.lowClamp = lowClamp;
    this.highClamp = highClamp;

    addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        Point p = e.getPoint();
        // The clamp set during the press and the later drag events all report isAdjusting true.
        isAdjusting = true;
        setDrag(p);
        update(p);
      }

      public void mouseReleased(MouseEvent e) {
        draggingLow = false;
        draggingHigh = false;
        isAdjusting=false;
        // A final event after release, with isAdjusting false, carries the settled clamps.
        fireStateChanged();
      }
    });

    addMouseMotionListener(new MouseMotionAdapter() {
      public void mouseDragged(MouseEvent e) {
        update(e.getPoint());
      }
    });
  }

  /**
   * @return The current low pixel value.
   */
  public int getLowClamp() {
    return lowClamp;
  }

  /**
   * @return the high pixel value for contrast
   */
  public int getHighClamp() {
    return highClamp;
  }

  /**
   * @param lowClamp The pixel value that should be mapped to white in the gradient.
   *                 This value will be clamped to the range of the control.
   */
  public void setLowClamp(int lowClamp) {
    if (notifyingListeners)
      throw new IllegalStateException("Attempt to mutate in notification");
    // The gap rule is applied last, so it wins. With min 0 and highClamp 3 the low clamp becomes
    // -2.
    this.lowClamp = Math.max(min, lowClamp);
    // Make sure we don't collide with the other slider.
    this.lowClamp = Math.min(highClamp - 5, this.lowClamp);
    repaint();
    fireStateChanged();
  }

  /**
   * @param highClamp The pixel value that should be mapped to black in the gradient.
   *                  This value will be clamped to the range of the control.
   */
  public void setHighClamp(int highClamp) {
    // Setters called from a listener during fireStateChanged are rejected here.
    if (notifyingListeners)
      throw new IllegalStateException("Attempt to mutate in notification");
    this.highClamp = Math.min(max, highClamp);
    // Make sure we don't collide with the other slider.
    this.highClamp = Math.max(lowClamp + 5, this.highClamp);
    repaint();
    fireStateChanged();
  }

  /**
   * @param lowClamp The pixel value that should be mapped to white in the gradient.
   * @param highClamp The pixel value that should be mapped to black in the gradient.
   *                  lowClamp and highClamp will be clamped to the range of the
   *                  control.
   */
  public void setClamps(int lowClamp, int highClamp) {
    if (notifyingListeners)
      throw new IllegalStateException("Attempt to mutate in notification");
    // Only the range limits apply here, not the 5-unit gap, so lowClamp may end up at or above
    // highClamp.
    this.lowClamp = Math.max(min, lowClamp);
    this.highClamp = Math.min(max, highClamp);
    repaint();
    fireStateChanged();	  
  }

  protected void paintComponent(Graphics g) {
    int w = getWidth();
    int h = getHeight();
    // Coordinates for low and high stops (white to black)
    int xs = (int) Math.round(((double) (lowClamp - min) / (max - min)) * w);
    int xe = (int) Math.round(((double) (highClamp - min) / (max - min)) * w);
    GradientPaint gp = new GradientPaint(xs, 0f, Color.WHITE, xe, 0f, Color.BLACK);
    Graphics2D g2 = (Graphics2D) g;
    g2.setPaint(gp);
    Rectangle vis = getVisibleRect();

    // The gradient fills the visible area first, then solid white left of xs and solid black right
    // of xe cover it.
    g2.fillRect(vis.x, vis.y, vis.width, vis.height);

    g.setColor(Color.WHITE);
    g.fillRect(0, 0, xs, h);
    g.setColor(Color.BLACK);
    g.fillRect(xe, 0, w, h);
    g.setColor(Color.BLACK);
    // Each stop gets a two-pixel marker in the contrasting color: black at the white stop and
    // white at the black stop.
    g.drawLine(xs, 0, xs, h);
    g.drawLine(xs+1, 0, xs+1, h);
    g.setColor(Color.WHITE);
    g.drawLine(xe, 0, xe, h);
    g.drawLine(xe-1, 0, xe-1, h);
  }

  /**
   * Set which part dragging is to change.
   */
  private void setDrag(Point p) {
    int w = getWidth();
    int xs = (int) Math.round(((double) (lowClamp - min) / (max - min)) * w);
    int xe = (int) Math.round(((double) (highClamp - min) / (max - min)) * w);
    // Picks the stop nearer the press. A tie, or both stops at one spot, selects the high stop.
    if (Math.abs(p.x - xs) < Math.abs(p.x - xe))
      draggingLow = true;
    else
      draggingHigh = true;
  }

  /**
   * Update position based on the new click point.
   * The update is truncated/set to 2 pixels away at minimum
   * in x position.
   */
  private void update(Point p) {
    double w = (double) getWidth();
    double xs = ((double) (lowClamp - min) / (max - min)) * w;
    double xe = ((double) (highClamp - min) / (max - min)) * w;
    // Keeps the pointer x within 0 to w - 1.
    double x = Math.min( Math.max(0, p.x), w-1);

    if (draggingLow) {
      // Keeps the low stop at least 2 pixels left of the high stop. setLowClamp then also enforces
      // the 5-unit gap.
      x = Math.min(x, xe - 2);
      // Converts pixels back to values. Example: x = 140 with w = 200 and range 100 gives 70.
      setLowClamp(min + (int) Math.round((x/w) * (max - min)));
    }
    else {
      // A press always sets one flag through setDrag before any drag, and release clears both.
      assert draggingHigh;
      x = Math.max(x, xs + 2);
      setHighClamp(min + (int) Math.round((x/w) * (max - min)));
    }
  }


  //
  // Listener support
  // -----------------------------------
  private boolean notifyingListeners = false;

  private boolean isAdjusting=false;
  public boolean isAdjusting(){
	  return isAdjusting;
  }
  
  private final ListenerList listeners = new ListenerList();

  public void addChangeListener(ChangeListener l) {
    listeners.add(l);
  }
  public void removeChangeListener(ChangeListener l) {
    listeners.remove(l);
  }
  protected void fireStateChanged() {
    // Cleared in finally, so a listener that throws does not leave the setters locked.
    notifyingListeners = true;
    try {
      EventListener[] list = listeners.getListenerList();
      ChangeEvent e = new ChangeEvent(this);
      for (int i=0; i<list.length; ++i)
        ((ChangeListener) list[i]).stateChanged(e);
    } finally {
      notifyingListeners = false;
    }
  }
}
