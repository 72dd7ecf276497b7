package rentarel.ssi.corex.recipe;

/**
 * Exception thrown by the RecipeVariables Map object.
 */
public class RecipeVariablesException extends RuntimeException {
}
