/*
 * Declares an empty package-private class with no members or behavior.
 */
package rentarel.ssi.corex.recipe;

class StepWrapperBeanInfo$1 {
}
