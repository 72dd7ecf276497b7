/*
 * Stand-in for the Java Advanced Imaging (JAI) class of this name, which no registry here serves.
 * It names nearest-neighbour interpolation, the only kind the "scale" operation here does.
 */
package javax.media.jai;

public final class InterpolationNearest {
}
