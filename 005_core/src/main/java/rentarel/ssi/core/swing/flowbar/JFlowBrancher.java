package rentarel.ssi.core.swing.flowbar;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;

import javax.swing.JComponent;

/**
 * A component that draws the lines to connect nodes in a JFlowBar.
 *
 * Has a number of "levels", 1 at minimum.  If
 * the there are 2 or more branches whose lines will overlap, they
 * are drawn on 2 or more levels so they don't overlap.
 */
public class JFlowBrancher extends JComponent {


  public static final int TOP = 1;
  public static final int LEFT = 2;
  public static final int BOTTOM = 3;
  public static final int RIGHT = 4;

  public static final int FORWARD = 1;
  public static final int BACKWARD = 2;
  public static final int BIDIRECTIONAL = 3;


  private static final int LEVEL_SIZE = 5;

  private static final int ARROW_HALF_WIDTH = 2;

  /**
   * Dashed 6 on, 2 off; used for the branch lines, while arrow heads are drawn after the stroke is
   * restored.
   */
  private static final Stroke ARROW_STROKE = new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10, new float[]{6,2}, 0);


  private final int side;
  private final int vector;


  /**
   * Head sentinel at -1, linked to a tail sentinel at Integer.MAX_VALUE, so every real coordinate
   * sorts between them and scans stop at the tail, whose next is null.
   */
  private final Section root = new Section(-1);


  public JFlowBrancher() {
    this(RIGHT);
  }


  public JFlowBrancher(int side) {
    Section rend = new Section(Integer.MAX_VALUE);
    root.link = rend;
    rend.link = root;
    root.next = rend;
    rend.prev = root;

    // Only LEFT and RIGHT are asserted; vector is +1 for RIGHT and -1 for LEFT, the direction
    // lines grow away from the edge they start at.
    assert side == LEFT || side == RIGHT;
    this.side = side;
    if (side == BOTTOM || side == RIGHT) vector = 1;
    else vector = -1;
  }


  public void removeAllBranches() {
    root.next = root.link;
    root.link.prev = root;
    root.link.level = 1;
    root.level = 1;
  }

  public void addBranch(int start, int end) {
    addBranch(start, end, FORWARD);
  }

  public void addBranch(int start, int end, int dir) {
    // Endpoints are swapped so start <= end, and FORWARD and BACKWARD swap with them so the arrow
    // stays on the same node; BIDIRECTIONAL is unchanged.
    if (start > end) {
      if (dir == FORWARD) dir = BACKWARD;
      else if (dir == BACKWARD) dir = FORWARD;
      addBranchLine(end, start, dir);
    }
    else addBranchLine(start, end, dir);
  }


  protected void addBranchLine(int start, int end, int dir) {
    assert start >= 0 && end >= start;

    Section left = root, s = new Section(start), e = new Section(end);
    s.link = e;
    e.link = s;
    // The start section flags an arrow at the end node and the end section one at the start node;
    // BIDIRECTIONAL (3) sets both bits.
    s.arrow = (dir & FORWARD) != 0;
    e.arrow = (dir & BACKWARD) != 0;

    //scan for the start
    while (start > left.next.value) {
      left = left.next;
    }

    //left will become the section previous to the start
    s.prev = left;
    s.next = left.next;
    s.next.prev = s;
    left.next = s;

    //identify the section that is previous to the end
    int level = 1;
    Section prevEnd = s;
    // Any branch end passed between the new start and end belongs to a line that overlaps or nests
    // inside this one, so the new line sits one level above the highest of them.
    while (end > prevEnd.next.value) {
      prevEnd = prevEnd.next;
      if (prevEnd.isEnd()) level = Math.max(prevEnd.level + 1, level);
    }

    //connect the end point for the line, start level good as any
    e.prev = prevEnd;
    e.next = prevEnd.next;
    e.next.prev = e;
    prevEnd.next = e;

    //assign the level to the new line
    prevEnd = e;
    s.level = level;
    e.level = level;


    //now check for any parents that are bumped up 1 level or more
    Section testEnd = e;
    // The tail sentinel links to the head at -1, so this loop always reaches it last and sets
    // root.level one above the highest level it has seen; getPreferredSize uses that.
    while (prevEnd.next != null) {
      prevEnd = prevEnd.next;
      if (prevEnd.isEnd()) {
        if (prevEnd.link.value < testEnd.value) {
          level = Math.max(level + 1, prevEnd.level);
          prevEnd.level = prevEnd.link.level = level;
          testEnd = prevEnd;
          level = testEnd.level;
        }
      }
    }

  }



  public Dimension getPreferredSize() {
    // Largest coordinate in the list; with no branches this is the head's -1, clamped to 0.
    int size = root.link.prev.value;
    if (size < 0) size = 0;

    int levelSz = root.level*LEVEL_SIZE;
    if (side == TOP || side == BOTTOM) return new Dimension(size, levelSz);
    else return new Dimension(levelSz, size);
  }


  public Dimension getMinimumSize() {
    return getPreferredSize();
  }



  protected void paintComponent(Graphics gx) {
    Graphics2D g = (Graphics2D) gx;
    Section left = root;

    //find matched start/end points
    while (left.next != null) {
      left = left.next;
      int dir = (left.arrow ? FORWARD : 0) | (left.link.arrow ? BACKWARD : 0);

      if (left.isStart()) {
        paintLine(g, left.value, left.link.value, left.level, dir);
      }
    }
  }


  private void paintLine(Graphics2D g, int start, int end, int level, int dir) {
    final Stroke restore = g.getStroke();
    g.setStroke(ARROW_STROKE);
    int pS;
    // pS is the edge the lines leave from: 0 for RIGHT, the component width for LEFT.
    if (side == TOP || side == BOTTOM) pS = side == TOP ? getHeight() : 0;
    else pS = side == RIGHT ? 0 : getWidth();

    if (side == TOP || side == BOTTOM) {
      g.drawLine(start, pS, start, pS + (vector*level*LEVEL_SIZE));
      g.drawLine(start, pS + (vector*level*LEVEL_SIZE), end, pS + (vector*level*LEVEL_SIZE));
      g.drawLine(end, pS + (vector*level*LEVEL_SIZE), end, pS);
    }
    else {
      g.drawLine(pS, start, pS + (vector*level*LEVEL_SIZE), start);
      g.drawLine(pS + (vector*level*LEVEL_SIZE), start, pS + (vector*level*LEVEL_SIZE), end);
      g.drawLine(pS + (vector*level*LEVEL_SIZE), end, pS, end);
    }
    g.setStroke(restore);

    if ((dir & FORWARD) != 0) paintArrow(g, pS, end);
    if ((dir & BACKWARD) != 0) paintArrow(g, pS, start);
  }


  private void paintArrow(Graphics2D g, int pS, int coord) {
    int x2, x3, y2, y3;
    if (side == LEFT || side == RIGHT) {
      // Tip sits on the edge at coord; the base is ARROW_HALF_WIDTH out along vector and spans
      // 2*ARROW_HALF_WIDTH across.
      x2 = x3 = pS + vector*ARROW_HALF_WIDTH;
      y2 = coord + ARROW_HALF_WIDTH;
      y3 = coord - ARROW_HALF_WIDTH;
    }
    else {
      x2 = pS + ARROW_HALF_WIDTH;
      x3 = pS - ARROW_HALF_WIDTH;
      y2 = y3 = coord + vector*ARROW_HALF_WIDTH;
    }
    g.drawLine(pS, coord, x2, y2);
    g.drawLine(pS, coord, x3, y3);
    g.drawLine(x2, y2, x3, y3);
  }


  /**
   * One endpoint of a branch, kept in a list sorted by value; link is the other endpoint, and both
   * share a level.
   */
  private class Section {

    final int value;
    boolean arrow = false;
    int level = 1;
    Section link = null;
    Section prev = null;
    Section next = null;

    Section(int value) {
      this.value = value;
    }


    boolean isStart() {
      // The head sentinel counts as a start and the tail as an end, so neither is painted as a
      // line.
      return value <= link.value;
    }


    boolean isEnd() {
      return !isStart();
    }

  }

}
