/*
 * Declares an empty package-private class with no fields or methods.
 */
package rentarel.ssi.corex.recipe.swing;

class JStepClassTree$1 {

}
