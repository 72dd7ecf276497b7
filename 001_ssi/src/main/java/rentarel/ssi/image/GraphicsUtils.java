package rentarel.ssi.image;

import java.awt.Point;

/**
 * Low-level graphics utility functions.
 */
public class GraphicsUtils {
    /**
     * Visitor is the interface used to interact with utility functions.
     */
    public interface Visitor {
        /**
         * Visit the point.
         * 
         * @param x the x coordinate
         * @param y the y coordinate
         */
        public void visit(int x, int y);
    }
    
    /**
     * Draw the line between (x0, y0) and (x1, y1).
     * 
     * @param p0 line start
     * @param p1 line end
     * @param visitor the visitor
     */
    public static void line(Point p0, Point p1, Visitor visitor) {
        int x0 = p0.x;
        int y0 = p0.y;
        int x1 = p1.x;
        int y1 = p1.y;
        
        // Equal end points take the vertical branch and visit the single point once. midpoint() is
        // reached only when neither coordinate matches, as it asserts.
        if (x0 == x1) {
            // Straight vertical line
            stepAlongY(x0, y0, y1, visitor);
        } else if (y0 == y1) {
            // Straight horizontal line
            stepAlongX(x0, x1, y0, visitor);
        } else {
            // Arbitrary line
            midpoint(x0, y0, x1, y1, visitor);
        }
    }
    
    /**
     * Step along X at Y.
     * 
     * @param x1
     * @param x2
     * @param y
     * @param visitor
     */
    private static void stepAlongX(int x1, int x2, int y, Visitor visitor) {
        // Draw straight line (increment x by 1)

        int size = Math.abs(x2 - x1) + 1;
        // Both end points are included and the walk runs from x1 toward x2 in either direction.
        // x1=5, x2=2 gives size 4 and visits 5, 4, 3, 2.
        int step = x1 < x2 ? 1 : -1;
        
        // Compute all x positions first
        int[] all = new int[size];
        for (int i=0; i<size; i++) {
            all[i] = x1 + i*step;
        }
        for (int i=0; i<size; i++) {
            visitor.visit(all[i], y);
        }
    }
    
    /**
     * Step along Y at X.
     * 
     * @param x
     * @param y1
     * @param y2
     * @param visitor
     */
    private static void stepAlongY(int x, int y1, int y2, Visitor visitor) {
        // Draw straight line (increment y by 1)

        int size = Math.abs(y2 - y1) + 1;
        // This works like stepAlongX with the roles of x and y exchanged.
        int step = y1 < y2 ? 1 : -1;
        
        // Compute all y positions first
        int[] all = new int[size];
        for (int i=0; i<size; i++) {
            all[i] = y1 + i*step;
        }
        for (int i=0; i<size; i++) {
            visitor.visit(x, all[i]);
        }
    }
    
    /**
     * Draw an arbitrary straight line using the Midpoint algorithm.  The line
     * must be neither horizontal nor vertical.
     */
    private static void midpoint(int x0, int y0, int x1, int y1, Visitor visitor) {
        // This reorders the end points so x always increases. At most one recursive call happens,
        // since the swapped call has x0 < x1.
        if (x0 > x1) {
            // Switch end-points
            midpoint(x1, y1, x0, y0, visitor);
            return;
        }
        
        int x = x0;
        int y = y0;
        int dx = x1-x;
        int dy = y1-y;
        
        // Horizontal and vertical lines are handled elsewhere
        assert (dx != 0) && (dy != 0);
        
        // A slope of exactly -1 falls into the next branch and exactly 1 into the 0 to 1 branch.
        // Each branch steps one pixel at a time along its major axis.
        if ((double)dy/dx < -1) {
            // Slope below -1: step along y (decreasing)
            int d = (dy+2*dx);
            int de = 2*dx;
            int dne = 2*(dx+dy); 
            
            // Start-point
            visitor.visit(x, y);
            // The loop ends when y reaches y1. Like every branch, this moves at most one row per
            // step, so each row between the end points is visited.
            while (y>y1) {
                if (d<=0) {
                    d += de;
                    y--;
                } else {
                    d += dne;
                    x++;
                    y--;
                }
                visitor.visit(x, y);
            }
        } else if ((double)dy/dx < 0) {
            // Slope between -1 and 0: step along x
            int d = (2*dy+dx);
            int de = 2*dy;
            int dne = 2*(dy+dx);
            
            // Start-point
            visitor.visit(x, y);
            while (x<x1) {
                if (d<=0) {
                    d += dne;
                    x++;
                    y--;
                } else {
                    d += de;
                    x++;
                }
                visitor.visit(x, y);
            }
        } else if ((double)dy/dx <= 1) {
            // Slope between 0 and 1: step along x
            int d = (2*dy-dx);
            // Worked example, (0,0) to (4,2): dx=4, dy=2, d starts at 0, de=4 and dne=-4. It
            // visits (0,0), (1,0), (2,1), (3,1), (4,2), taking the diagonal step whenever d is
            // positive.
            int de = 2*dy;
            int dne = 2*(dy-dx);
            
            // Start-point
            visitor.visit(x, y);
            while (x<x1) {
                if (d<=0) {
                    d += de;
                    x++;
                } else {
                    d += dne;
                    x++;
                    y++;
                }
                visitor.visit(x, y);
            }
        } else {
            // Slope above 1: step along y (increasing)
            int d = (dy-2*dx);
            int de = -2*dx;
            int dne = 2*(dy-dx);
            
            // Start-point
            visitor.visit(x, y);
            while (y<y1) {
                if (d<=0) {
                    d += dne;
                    x++;
                    y++;
                } else {
                    d += de;
                    y++;
                }
                visitor.visit(x, y);
            }
        }
    }
    
    /**
     * Draw a circle using the midpoint algorithm.  Note that the
     * center is not visited.
     */
    public static void circle(Point point, int r, Visitor visitor) {
        // Each step visits the eight symmetric octant points. Points on the axes and diagonals
        // repeat; at y=0, (xc, yc+r) is visited twice. A negative r visits nothing.
        int xc = point.x;
        int yc = point.y;
        int x = r;
        int d = (3-2*r);
        
        for (int y=0; y<=x; y++) {
            visitor.visit(xc+y, yc+x);
            visitor.visit(xc+x, yc+y);
            visitor.visit(xc+x, yc-y);
            visitor.visit(xc+y, yc-x);
            
            visitor.visit(xc-y, yc-x);
            visitor.visit(xc-x, yc-y);
            visitor.visit(xc-x, yc+y);
            visitor.visit(xc-y, yc+x);
            
            // Update counters
            if (d<0) {
                d += (4*y+6);
            } else {
                d += (4*(y-x)+10);
                x--;
            }
        }
    }
    
    /**
     * Fill a circle using the midpoint algorithm.
     */
    public static void fillCircle(Point point, int r, Visitor visitor) {
        // The circle is filled with horizontal spans: rows yc±x over the narrow width and rows
        // yc±y over the wide width. Spans overlap, and at y=0 row yc is visited twice.
        int xc = point.x;
        int yc = point.y;
        int x = r;
        int d = (3-2*r);
        
        for (int y=0; y<=x; y++) {
            for (int i=xc-y; i<=xc+y; i++) {
                visitor.visit(i, yc-x);
                visitor.visit(i, yc+x);
            }
            for (int i=xc-x; i<=xc+x; i++) {
                visitor.visit(i, yc-y);
                visitor.visit(i, yc+y);
            }

            // Update counters
            if (d<0) {
                d += (4*y+6);
            } else {
                d += (4*(y-x)+10);
                x--;
            }
        }
    }
    
    /**
     * Draw the outline of a polygon.  The last point is connected
     * back to the first.
     * 
     * @param points
     * @param visitor
     */
    public static void polygon(Point[] points, Visitor visitor) {
        // Fewer than two points draws nothing; two points draw the same segment forward and back.
        int count = points.length;
        if (count < 2) {
            return;
        }
        
        // Visit a pixel at each point on the line segments
        for (int i=0; i<count-1; i++) {
            line(points[i], points[i+1], visitor);
        }
        line(points[count-1], points[0], visitor);
    }
    
    /**
     * Fill a convex polygon by filling triangles fanned out from the first point.  The points
     * are assumed to be clockwise or counterclockwise ordered.
     * 
     * @param points
     * @param visitor
     */
    public static void fillPolygon(Point[] points, Visitor visitor) {
        // Fewer than three points fills nothing. Fan triangles share edges, and the last triangle
        // is filled twice, so the visitor sees repeated points.
        if (points.length < 3) {
            return;
        }
        int count = points.length;
        
        // Fill each triangle
        for (int i=0; i<count-2; i++) {
            fillTriangle(points[0], points[i+1], points[i+2], visitor);
        }
        fillTriangle(points[count-2], points[count-1], points[0], visitor);
    }
    
    /**
     * Fill a triangle by collecting the left- and right-most x value of its
     * edges for each y value, then visiting every point in between.
     */
    private static void fillTriangle(Point p0, Point p1, Point p2, Visitor visitor) {
        // Rows are indexed from the lowest y. Each edge visits every row between its end points,
        // so every row from miny to maxy gets at least one x.
        int miny = Math.min(p0.y, Math.min(p1.y, p2.y));
        int size = Math.max(p0.y, Math.max(p1.y, p2.y)) - miny + 1;
        final MinMax[] minMax = new MinMax[size];
        for (int i=0; i<minMax.length; i++) {
            minMax[i] = new MinMax();
        }
        Visitor collector = new Visitor() {
            public void visit(int x, int y) {
                minMax[y-miny].add(x);
            }
        };
        line(p0, p1, collector);
        line(p1, p2, collector);
        line(p2, p0, collector);
        
        // We now have the left- and right-most x value for each y value
        for (int i=0; i<minMax.length; i++) {
            int y = i + miny;
            for (int x=minMax[i].min; x<=minMax[i].max; x++) {
                visitor.visit(x, y);
            }
        }
    }
    
    /**
     * MinMax starts with min above max, so a row that received no x spans no points.
     */
    private static class MinMax {
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        
        void add(int x) {
            min = Math.min(min, x);
            max = Math.max(max, x);
        }
    }
}
