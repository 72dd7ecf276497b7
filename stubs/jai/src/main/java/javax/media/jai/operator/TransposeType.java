/*
 * Stand-in for the Java Advanced Imaging (JAI) class of this name, which no registry here serves.
 * It holds only the members this project calls.
 */
package javax.media.jai.operator;

/**
 * One kind of transpose; the seven instances are the constants of TransposeDescriptor and are
 * compared by identity.
 */
public final class TransposeType {
    private final String name;

    TransposeType(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
