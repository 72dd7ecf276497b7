package rentarel.ssi.director.jobplugins;

import java.io.File;

import rentarel.ssi.corex.recipe.RecipeModule;

/**
 * 
 * Job plugin Sample
 * 
 */
public class Sample {

	/**
	 * Null means the value is unset. Every accessor except the rank accessors is synchronized.
	 */
	private String recipe = null;
	private Double distance = null;
	private Double exposureTime = null;
    private String imageName = null;
    private Integer rank = null;
    
    /**
	 * Default Constructor
	 */
	public Sample() {
	}

	/**
	 * Returns recipe
	 * 
	 * @return recipe
	 */
	public synchronized String getRecipe() {
		return recipe;
	}

	/**
	 * Returns the recipe file inside the recipe directory
	 * 
	 * @return absolute recipe, or null if no recipe is set
	 */
	public synchronized File getAbsoluteRecipe() {
		if (getRecipe() == null) {
			return null;
		}
		return getAbsoluteRecipe(getRecipe());
	}

	private synchronized File getAbsoluteRecipe(String inRecipe) {
		// The recipe is a name relative to the recipe directory, so "a.rcp" becomes a.rcp inside
		// that directory.
		return new File(RecipeModule.getRecipeDirectory(), inRecipe);
	}

	/**
	 * Set the recipe
	 * 
	 * @param recipe
	 */
	public synchronized void setRecipe(String recipe) {
		this.recipe = recipe;
	}

    /**
     * get distance value.
     * @return - return value.
     */
    public synchronized Double getDistance() {
        return distance;
    }
    
    /**
     * set distance value.
     * @param distance -the distance value
     * @throws IllegalArgumentException if distance is out of range
     */
    public synchronized void setDistance(Double distance) {
        // The range 30 to 580 is inclusive, so 30.0 and 580.0 pass and 29.9 throws. Null clears
        // the value.
        if (distance != null && (distance < 30 || distance > 580)) {
            throw new IllegalArgumentException("Distance out of range");
        }
        this.distance = distance;
    }
    
    /**
     * get image name.
     * @return - return value.
     */
    public synchronized String getImageName() {
        return imageName;
    }
    
    /**
     * set image name.
     * @param imageName -the image name
     * @throws IllegalArgumentException if the image name contains * or ?
     */
    public synchronized void setImageName(String imageName) {
        // A name like "xtal_*" throws, while null and empty names are accepted.
        if (imageName != null && (imageName.indexOf('*') > -1 || imageName.indexOf('?') > -1)) {
            throw new IllegalArgumentException("Image name contains illegal characters (*,?)");
        }
        this.imageName = imageName;
    }
    
    /**
     * get exposureTime
     * @return -return value
     */
    public synchronized Double getExposureTime() {
        return exposureTime;
    }
    
    /**
     * set exposureTime
     * @param exposureTime -exposureTime value
     * @throws IllegalArgumentException if exposureTime is not positive and non-zero
     */
    public synchronized void setExposureTime(Double exposureTime) {
        // Zero and negative values throw, and null clears the value.
        if (exposureTime != null && exposureTime <= 0) {
            throw new IllegalArgumentException("Exposure Time must be positive and non zero");
        }
        this.exposureTime = exposureTime;
    }

    /**
     * get rank
     * @return -return value
     */
	public Integer getRank() {
		// The rank is set on the Swing event thread after a recipe run.
		return rank;
	}

	/**
	 * set rank
	 * @param rank setting for rank
	 */
	public void setRank(Integer rank) {
		this.rank = rank;
	}

	@Override
	public String toString() {
		return "recipe = " + recipe + " distance = " + distance + " exposureTime = " + exposureTime + " imageName = " + imageName + " rank = " + rank;
	}
}
