/*
 * Empty class with no fields, methods or state.
 */
package rentarel.ssi.image;

public class CommonOps {
}
