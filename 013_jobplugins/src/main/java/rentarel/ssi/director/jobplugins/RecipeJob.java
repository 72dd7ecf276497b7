package rentarel.ssi.director.jobplugins;

/**
 * 
 * Job for Recipe plugin
 * 
 */
public class RecipeJob {

	/**
	 * Null until set. The bean editor offers file names from the recipe directory.
	 */
	private String defaultRecipe = null;

	/**
	 * Default Constructor
	 */
	public RecipeJob() {
	}

	/**
	 * Returns default recipe
	 * 
	 * @return default recipe
	 */
	public String getDefaultRecipe() {
		return defaultRecipe;
	}

	/**
	 * Set default recipe
	 * 
	 * @param defaultRecipe
	 */
	public void setDefaultRecipe(String defaultRecipe) {
		this.defaultRecipe = defaultRecipe;
	}

}
