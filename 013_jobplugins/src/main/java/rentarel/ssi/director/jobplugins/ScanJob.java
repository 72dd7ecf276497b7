package rentarel.ssi.director.jobplugins;

/**
 * 
 * Plugin Job for Scan plugin
 * 
 */
public class ScanJob extends RecipeJob {
	/**
	 * Null until chosen. ScanPropertyEditor limits entry to its mode strings, but this setter
	 * accepts any value.
	 */
	private String scanMode = null;
	/**
	 * Defaults to 10 and has no range check.
	 */
	private int delta = 10;

	/**
	 * Default Constructor
	 */
	public ScanJob() {
	}

	/**
	 * Returns the scan mode associated with this job
	 * 
	 * @return scan mode
	 */
	public String getScanMode() {
		return scanMode;
	}

	/**
	 * Set the scan mode associated with this job.
	 * 
	 * @param mode
	 *            the mode to scan
	 */
	public void setScanMode(String mode) {
		scanMode = mode;
	}

	/**
	 * Returns delta
	 * @return -int delta 
	 */
	public int getDelta() {
		return delta;
	}

	/**
	 * Changes the value of delta to value
	 * 
	 * @param value
	 *            the delta to set
	 */
	public void setDelta(int value) {
		delta = value;
	}

}
