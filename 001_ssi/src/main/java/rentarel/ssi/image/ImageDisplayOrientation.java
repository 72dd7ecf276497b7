package rentarel.ssi.image;

import java.awt.geom.Point2D;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.prefs.Preferences;

import javax.media.jai.JAI;
import javax.media.jai.operator.TransposeDescriptor;
import javax.media.jai.operator.TransposeType;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

import rentarel.ssi.core.util.WeakListenerList;
import rentarel.ssi.jdtrektools.DtFormatException;
import rentarel.ssi.jdtrektools.DtHeader;

/**
 * Display orientation types.  The original image often needs to be flipped and/or rotated
 * before being displayed.
 */
public class ImageDisplayOrientation {
    /**
     * This is a round-trip check. "-X-Y" maps (1.1, 9.9) in a 10 by 10 area to about (8.9, 0.1),
     * and inverseTransform brings it back.
     */
    public static void main(String[] args) {
        ImageDisplayOrientation type = ImageDisplayOrientation.valueOf("-X-Y");
        Point2D p2d = type.transform(1.1, 9.9, 10, 10);
        System.out.println(p2d);
        p2d = type.inverseTransform(p2d.getX(), p2d.getY(), 10, 10);
        System.out.println(p2d);
    }
    
    /**
     * All orientations.
     */
    private static final LinkedList all = new LinkedList();
    
    /**
     * Default.  Origin at top left, x left to right, y top to bottom.
     */
    private static final ImageDisplayOrientation X_Y = new ImageDisplayOrientation(
            "+X+Y", null, 
            "Default.  Origin at top left, x left to right, y top to bottom.");
    /**
     * Flip horizontally.  Origin at top right, x right to left, y top to bottom.
     */
    private static final ImageDisplayOrientation fX_Y = new ImageDisplayOrientation(
            "-X+Y", TransposeDescriptor.FLIP_HORIZONTAL, 
            "Flip horizontally.  Origin at top right, x right to left, y top to bottom.");
    /**
     *  Flip vertically.  Origin at bottom left, x left to right, y bottom to top.
     */
    private static final ImageDisplayOrientation X_fY = new ImageDisplayOrientation(
            "+X-Y", TransposeDescriptor.FLIP_VERTICAL,
            "Flip vertically.  Origin at bottom left, x left to right, y bottom to top.");
    /**
     * Rotate 180 degrees.  Origin at bottom right, x right to left, y bottom to top.
     */
    private static final ImageDisplayOrientation fX_fY = new ImageDisplayOrientation(
            "-X-Y", TransposeDescriptor.ROTATE_180, 
            "Rotate 180 degrees.  Origin at bottom right, x right to left, y bottom to top.");
    /**
     * Flip diagonally.  Origin at top left, x top to bottom, y left to right.
     */
    private static final ImageDisplayOrientation Y_X = new ImageDisplayOrientation(
            "+Y+X", TransposeDescriptor.FLIP_DIAGONAL, 
            "Flip diagonally.  Origin at top left, x top to bottom, y left to right.");
    /**
     * Rotate 270 degrees.  Origin at bottom left, x bottom to top, y left to right.
     */
    private static final ImageDisplayOrientation Y_fX = new ImageDisplayOrientation(
            "+Y-X", TransposeDescriptor.ROTATE_270, 
            "Rotate 270 degrees.  Origin at bottom left, x bottom to top, y left to right.");
    /**
     * Rotate 90 degrees.  Origin at top right, x top to bottom, y right to left.
     */
    private static final ImageDisplayOrientation fY_X = new ImageDisplayOrientation(
            "-Y+X", TransposeDescriptor.ROTATE_90, 
            "Rotate 90 degrees.  Origin at top right, x top to bottom, y right to left.");
    /**
     * Flip anti-diagonally.  Origin at bottom right, x bottom to top, y right to left.
     */
    private static final ImageDisplayOrientation fY_fX = new ImageDisplayOrientation(
            "-Y-X", TransposeDescriptor.FLIP_ANTIDIAGONAL, 
            "Flip anti-diagonally.  Origin at bottom right, x bottom to top, y right to left.");
    
    /**
     * Preferences.
     */
    private static final Preferences PREFS = Preferences.userNodeForPackage(ImageDisplayOrientation.class);
    
    /**
     * List of preferred-orientation listeners.
     */
    private static final WeakListenerList prefListeners = new WeakListenerList();
    
    /**
     * This is a linear search by name; an unknown name or null gives null.
     */
    public static ImageDisplayOrientation valueOf(String name) {
        for (Iterator it=all.iterator(); it.hasNext();) {
            ImageDisplayOrientation type = (ImageDisplayOrientation)it.next();
            if (type.name.equals(name)) {
                return type;
            }
        }
        return null;
    }
    
    /**
     * This compares by identity. Passing null returns "+X+Y", whose type is null.
     */
    public static ImageDisplayOrientation valueOf(TransposeType transposeType) {
        for (Iterator it=all.iterator(); it.hasNext();) {
            ImageDisplayOrientation type = (ImageDisplayOrientation)it.next();
            if (type.type == transposeType) {
                return type;
            }
        }
        return null;
    }
    
    /**
     * The array is new on each call and follows declaration order.
     */
    public static ImageDisplayOrientation[] getAll() {
        return (ImageDisplayOrientation[]) all.toArray(new ImageDisplayOrientation[all.size()]);
    }
    
    public static void addPreferredListenerWeak(ChangeListener listener) {
        prefListeners.addWeak(listener);
    }
    
    public static void removePreferredListenerWeak(ChangeListener listener) {
        prefListeners.removeWeak(listener);
    }
    
    private static void firePreferredChanged() {
        Object[] listeners = prefListeners.getListenerList();
        ChangeEvent e = new ChangeEvent(ImageDisplayOrientation.class);
        for (int i=0; i<listeners.length; i++) {
            ((ChangeListener)listeners[i]).stateChanged(e);
        }
    }
    
    /**
     * If type == null, the preferred orientation is that from the image's
     * header.  Otherwise, the preferred orientation is the given one.
     */
    public static void setPreferred(ImageDisplayOrientation type) {
        // Identity comparison is enough because each orientation exists exactly once. Listeners
        // fire on the calling thread, and only when the stored value changes.
        if (getPreferred() != type) {
            if (type != null) {
                PREFS.put("ImageDisplayOrientation", type.toString());
            } else {
                PREFS.put("ImageDisplayOrientation", "From header");
            }
            firePreferredChanged();
        }
    }
    
    /**
     * If the preference is to use the image's header, this method returns null
     * (where a non-null return value indicates the preferred orientation).
     */
    public static ImageDisplayOrientation getPreferred() {
        // A stored name that matches no orientation also returns null, just like the header
        // choice.
        String s = PREFS.get("ImageDisplayOrientation", "From header");
        if (s.equals("From header")) {
            return null;
        } else {
            return valueOf(s);
        }
    }
    
    /**
     * This returns null when the header value is not one of the orientation names.
     */
    public static ImageDisplayOrientation fromHeader(DtHeader header) throws DtFormatException {
        return valueOf(header.get("DTDISPLAY_ORIENTATION"));
    }
    
    public static ImageDisplayOrientation defaultInstance() {
        return X_Y;
    }
    
    /**
     * The human name of these orientation types.
     */
    private final String name;
    /**
     * The human description of these orientation types.
     */
    private final String description;
    /**
     * True means X is flipped in the display.
     */
    private final boolean flipX;
    /**
     * True means Y is flipped in the display.
     */
    private final boolean flipY;
    /**
     * True means X and Y coordinates are swapped.
     */
    private final boolean swap;
    /**
     * The underlying type.
     */
    private final TransposeType type;
    /**
     * This registers the new instance in all, so all must be initialized before the constant
     * fields or these calls fail. Flags come from the name: "-Y+X" gives swap and flipY, while
     * "+Y-X" gives swap and flipX.
     */
    private ImageDisplayOrientation(String name, TransposeType type, String description) {
        this.name = name;
        this.description = description;
        flipX = name.matches(".*-X.*");
        flipY = name.matches(".*-Y.*");
        swap = name.matches("\\+Y.*") || name.matches("-Y.*");
        this.type = type;
        all.add(this);
    }
    public String toString() {
        return name;
    }
    public String getDescription() {
        return description;
    }
    
    /**
     * Transform the point given the screen width and height.
     */
    public Point2D transform(double x, double y, double width, double height) {
        // The swap comes first and the flips follow, measured against width and height of the
        // transformed frame. inverseTransform undoes these steps in reverse order.
        if (swap) {
            double t = x;
            x = y;
            y = t;
        }
        if (flipX) {
            x = width - x;
        }
        if (flipY) {
            y = height - y;
        }
        return new Point2D.Double(x, y);
    }
    
    /**
     * Inverse-transform the point given the screen width and height.
     */
    public Point2D inverseTransform(double x, double y, double width, double height) {
        // The flips come before the swap, the reverse of the order in transform().
        if (flipX) {
            x = width - x;
        }
        if (flipY) {
            y = height - y;
        }
        if (swap) {
            double t = x;
            x = y;
            y = t;
        }
        return new Point2D.Double(x, y);
    }
    
    /**
     * Transform the image given the current orientation.
     */
    public RenderedImage transform(RenderedImage image) {
        // A null type (as for "+X+Y") returns the same image unchanged; any other type builds a
        // JAI transpose.
        if (type != null) {
            ParameterBlock pb = new ParameterBlock();
            pb.addSource(image);
            pb.add(type);
            image = JAI.create("transpose", pb, null);
        }
        return image;
    }
    
    /**
     * Transform the image data in place given the current orientation.
     * Only square images are supported.
     */
    public void transform(short[] data, int width) {
        // The data is row-major with index y*width+x and is changed in place. A non-square array
        // is logged and left untouched.
        int height = data.length/width;
        
        if (height != width) {
            Logger.getLogger(ImageDisplayOrientation.class).warn("ImageDisplayOrientation.transform() currently only supports square images");
            return;
        }
        // Each row is reversed from both ends.
        if (type == TransposeDescriptor.FLIP_HORIZONTAL) {
            int centerRow = width/2;
            for (int y=0; y<height; y++) {
                int i = y*width;
                int j = (y+1)*width-1;
                for (; i<j; i++, j--) {
                    // Swap
                    short temp = data[i];
                    data[i] = data[j];
                    data[j] = temp;
                }
            }
        } else if (type == TransposeDescriptor.FLIP_VERTICAL) {
            // Row pairs from the top and bottom are swapped through a one-row buffer. The middle
            // row of an odd height stays in place.
            short[] row = new short[width];
            for (int i=0, j=data.length-width; i<j; i+=width, j-=width) {
                System.arraycopy(data, i, row, 0, width);
                System.arraycopy(data, j, data, i, width);
                System.arraycopy(row, 0, data, j, width);
            }
        } else if (type == TransposeDescriptor.ROTATE_180) {
            // Reversing the whole row-major array rotates it by 180 degrees.
            for (int i=0, j=data.length-1; i<j; i++, j--) {
                // Swap
                short temp = data[i];
                data[i] = data[j];
                data[j] = temp;
            }
        } else if (type == TransposeDescriptor.FLIP_DIAGONAL) {
            // This transposes the data: w walks right along row y from the diagonal, h walks down
            // column y, and each step swaps (x, y) with (y, x). For example, 2 by 2 data [a b; c
            // d] becomes [a c; b d].
            for (int y=0; y<height; y++) {
                int h = y*width+y;
                int w = h;
                int n = (y+1)*width;
                while (w<n) {
                    // Swap
                    short temp = data[w];
                    data[w] = data[h];
                    data[h] = temp;
                    
                    w++;
                    h+=width;
                }
            }
        } else if (type == TransposeDescriptor.ROTATE_270) {
            // Rotate each square ring (layer) in place, cycling four elements at a time:
            // one each from the top row, left column, bottom row and right column.
            int layer = 0;
            // There are height/2 rings, so the centre of an odd-sized square stays fixed. start is
            // the top-left corner, next the bottom-left, end the bottom-right and stop the
            // top-right, with length as the ring's side.
            int layers = height/2;
            int stop, start, end, next;
            int length = width;
            while (layer<layers) {
                // (Re)initialize positions to work on next layer
                start = layer*(width+1);    // top-left corner of this layer
                next = layer + (height-layer-1)*width;
                end = next+length-1;
                stop = start+length-1;
                int last = stop;
                // Each pass moves one group of four: top-right takes bottom-right, bottom-right
                // takes bottom-left, bottom-left takes top-left, and top-left takes the old
                // top-right. A ring of side length needs length-1 passes; a 4 by 4 image gets
                // three passes on the outer ring and one on the inner.
                while (start < last) {
                    short t = data[stop];
                    data[stop] = data[end];
                    data[end] = data[next];
                    data[next] = data[start];
                    data[start] = t;
                    start++; // right along the top row
                    next -= width; // up the left column
                    end--; // left along the bottom row
                    stop += width; // down the right column
                }
                // Go to next layer of the image
                length-=2;
                layer++;
            }
        } else if (type == TransposeDescriptor.ROTATE_90) {
            // Same ring traversal as ROTATE_270, cycling in the opposite direction.
            int layer = 0;
            int layers = height/2;
            int start, end, next;
            int length = width;
            while (layer<layers) {
                // (Re)initialize positions to work on next layer
                start = layer*(width+1);    // top-left corner of this layer
                next = layer + (height-layer-1)*width;
                end = next+length-1;
                int stop = start+length-1;
                int last = stop;
                // This runs the cycle the other way: top-left takes bottom-left, bottom-left takes
                // bottom-right, bottom-right takes top-right, and top-right takes the old
                // top-left.
                while (start < last) {
                    short t = data[start];
                    data[start] = data[next];
                    data[next] = data[end];
                    data[end] = data[stop];
                    data[stop] = t;
                    start++; // right along the top row
                    next -= width; // up the left column
                    end--; // left along the bottom row
                    stop += width; // down the right column
                }
                // Go to next layer of the image
                length-=2;
                layer++;
            }
        } else if (type == TransposeDescriptor.FLIP_ANTIDIAGONAL) {
            // This reflects across the anti-diagonal. w walks left along row y from column
            // width-1-y, h walks down that column, and each step swaps point (x, y) with
            // (width-1-y, width-1-x).
            for (int y=0; y<height; y++) {
                int h = (y+1)*width-y-1;
                int w = h;
                int n = y*width-1;
                while (w>n) {
                    // Swap
                    short temp = data[w];
                    data[w] = data[h];
                    data[h] = temp;
                    
                    w--;
                    h+=width;
                }
            }
        }
    }
    
    /**
     * Restore the data to its orientation before a corresponding call to transform().
     */
    public void inverseTransform(short[] data, int width) {
        // The height equals the data length divided by the width
        int height = data.length/width;
        if (height != width) {
            Logger.getLogger(ImageDisplayOrientation.class).warn("ImageDisplayOrientation.transform() currently only supports square images");
            return;
        }

        // Perform the exact same transformation except for the 90 and 270 degree rotations
        if (type == TransposeDescriptor.FLIP_HORIZONTAL) {
            // Flips and the half turn need no inverse of their own, since applying each one twice
            // restores the data.
            transform(data, width);
        } else if (type == TransposeDescriptor.FLIP_VERTICAL) {
            transform(data, width);
        } else if (type == TransposeDescriptor.ROTATE_180) {
            transform(data, width);
        } else if (type == TransposeDescriptor.FLIP_DIAGONAL) {
            transform(data, width);
        } else if (type == TransposeDescriptor.ROTATE_270) {
            // Apply the opposite rotation
            ImageDisplayOrientation.valueOf(TransposeDescriptor.ROTATE_90).transform(data, width);
        } else if (type == TransposeDescriptor.ROTATE_90) {
            // The ROTATE_90 and ROTATE_270 instances are looked up in all, which the static
            // initializers have already filled.
            ImageDisplayOrientation.valueOf(TransposeDescriptor.ROTATE_270).transform(data, width);
        } else if (type == TransposeDescriptor.FLIP_ANTIDIAGONAL) {
            transform(data, width);
        }
    }
}
