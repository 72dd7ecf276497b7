package rentarel.ssi.director.jobplugins;

/**
 * Job properties of the Test job plugin: the simulated processing time of each sample.
 */
public class TestJob {

	/**
	 * Delay in milliseconds.
	 */
	private int delay = 5000;

	public TestJob() {
	}

	public int getDelay() {
		return delay;
	}

	public void setDelay(int delay) {
		this.delay = delay;
	}
}
