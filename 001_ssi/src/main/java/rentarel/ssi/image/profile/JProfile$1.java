/*
 * Declares an empty package-private class with no fields or methods.
 */
package rentarel.ssi.image.profile;

class JProfile$1 {}
