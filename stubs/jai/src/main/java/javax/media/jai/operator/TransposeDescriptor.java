/*
 * Stand-in for the Java Advanced Imaging (JAI) class of this name, which no registry here serves.
 * It holds only the members this project calls: the kinds of the "transpose" operation.
 */
package javax.media.jai.operator;

public class TransposeDescriptor {
    /** Top row becomes bottom row. */
    public static final TransposeType FLIP_VERTICAL = new TransposeType("FLIP_VERTICAL");
    /** Left column becomes right column. */
    public static final TransposeType FLIP_HORIZONTAL = new TransposeType("FLIP_HORIZONTAL");
    /** Mirror about the main diagonal: (x, y) becomes (y, x). */
    public static final TransposeType FLIP_DIAGONAL = new TransposeType("FLIP_DIAGONAL");
    /** Mirror about the other diagonal. */
    public static final TransposeType FLIP_ANTIDIAGONAL = new TransposeType("FLIP_ANTIDIAGONAL");
    /** Rotate 90 degrees clockwise. */
    public static final TransposeType ROTATE_90 = new TransposeType("ROTATE_90");
    public static final TransposeType ROTATE_180 = new TransposeType("ROTATE_180");
    /** Rotate 270 degrees clockwise. */
    public static final TransposeType ROTATE_270 = new TransposeType("ROTATE_270");

    private TransposeDescriptor() {
    }
}
