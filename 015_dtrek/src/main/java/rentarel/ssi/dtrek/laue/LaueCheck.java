/*
 * Recipe step that runs dtcell in Laue-only mode on a reflection file. Its options are bound
 * properties, and each setter fires a change event. getRunScript turns the current values into one
 * command line. The prompt flag also decides whether the step is registered as blocking with the
 * recipe context, both when the context is attached and whenever the flag changes.
 */
package rentarel.ssi.dtrek.laue;

import java.io.File;
import java.util.LinkedList;

import rentarel.ssi.corex.recipe.StepContext;
import rentarel.ssi.dtrek.DtrekStep;
import rentarel.ssi.singlextal.StepUtilities;

public class LaueCheck extends DtrekStep {

	private File reflectionFile = new File("dtprofit.ref");

	private boolean prompt = false;

	private boolean anom = true;

	private boolean laueScale = true;

	private int laueScaleMaxReflns = 50;

	private double maxResid = 0.1;

	private double rmergeMax = 0.15;

	private double rmergeMin = 0.08;

	private double rmergeMaxRatio = 1.5;

	public LaueCheck() {
		super("Laue Check");
	}

	@Override
	public void setStepContext(StepContext stepContext) {
		super.setStepContext(stepContext);
		// Blocking registration needs a context, so a prompt value that is already true when the
		// context is attached is applied here.
		if (getPrompt()) {
			getStepContext().getRecipeContext().addBlockingStep(this);
		}
	}

	@Override
	protected File getDefaultHeader() {
		return new File("dtintegrate.head");
	}

	public static boolean getPrompt(String[] cmdArgs) {
		// Looks for an exact "-prompt" argument: {"dtcell", "-prompt"} gives true, while
		// "-noprompt", "-Prompt" or an empty array gives false.
		for (int i = 0; i < cmdArgs.length; i++) {
			if (cmdArgs[i].equals("-prompt"))
				return true;
		}
		return false;
	}

	@Override
	public String getRunScript() {
		// With the defaults the arguments are dtcell, the header, dtprofit.ref, -anom, -lauescale
		// 50, -maxresid 0.1, -maxrmerge 0.15 1.5 0.08, -spacegroup 1, -laueonly and -noprompt;
		// StepUtilities turns this list into the script.
		LinkedList<Object> args = new LinkedList<Object>();
		args.add("dtcell");
		args.add(getHeader());
		args.add(getReflectionFile());
		if (getAnom())
			args.add("-anom");
		if (getLaueScale()) {
			args.add("-lauescale");
			args.add(String.valueOf(getLaueScaleMaxReflns()));
		}
		args.add("-maxresid");
		args.add(String.valueOf(getMaxResid()));
		// -maxrmerge takes three values in the order maximum, ratio maximum, then minimum, which
		// is not the order of the fields.
		args.add("-maxrmerge");
		args.add(String.valueOf(getRmergeMax()));
		args.add(String.valueOf(getRmergeMaxRatio()));
		args.add(String.valueOf(getRmergeMin()));
		args.add("-spacegroup");
		args.add("1");
		args.add("-laueonly");
		if (getPrompt()) {
			args.add("-prompt");
		} else {
			args.add("-noprompt");
		}
		return StepUtilities.createScript(args);
	}

	public boolean getPrompt() {
		return prompt;
	}

	public File getReflectionFile() {
		return reflectionFile;
	}

	public boolean getAnom() {
		return anom;
	}

	public boolean getLaueScale() {
		return laueScale;
	}

	public int getLaueScaleMaxReflns() {
		return laueScaleMaxReflns;
	}

	public double getMaxResid() {
		return maxResid;
	}

	public double getRmergeMin() {
		return rmergeMin;
	}

	public double getRmergeMax() {
		return rmergeMax;
	}

	public double getRmergeMaxRatio() {
		return rmergeMaxRatio;
	}

	public void setPrompt(boolean prompt) {
		boolean oldPrompt = this.prompt;
		this.prompt = prompt;
		firePropertyChange("prompt", oldPrompt, prompt);
		// getStepContext() is dereferenced here, so a step context must already be set; true adds
		// this step to the recipe's blocking steps and false removes it.
		if (prompt) {
			getStepContext().getRecipeContext().addBlockingStep(this);
		} else {
			getStepContext().getRecipeContext().removeBlockingStep(this);
		}
	}

	public void setReflectionFile(File reflectionFile) {
		File oldReflectionFile = this.reflectionFile;
		this.reflectionFile = reflectionFile;
		firePropertyChange("reflectionFile", oldReflectionFile, reflectionFile);
	}

	public void setAnom(boolean anom) {
		boolean oldAnom = this.anom;
		this.anom = anom;
		firePropertyChange("anom", oldAnom, anom);
	}

	public void setLaueScale(boolean laueScale) {
		boolean oldLaueScale = this.laueScale;
		this.laueScale = laueScale;
		firePropertyChange("laueScale", oldLaueScale, laueScale);
	}

	public void setLaueScaleMaxReflns(int laueScaleMaxReflns) {
		int oldLaueScaleMaxReflns = this.laueScaleMaxReflns;
		this.laueScaleMaxReflns = laueScaleMaxReflns;
		firePropertyChange("laueScaleMaxReflns", new Integer(oldLaueScaleMaxReflns),
				new Integer(laueScaleMaxReflns));
	}

	public void setMaxResid(double maxResid) {
		double oldMaxResid = this.maxResid;
		this.maxResid = maxResid;
		firePropertyChange("maxResid", new Double(oldMaxResid), new Double(maxResid));
	}

	public void setRmergeMin(double rmergeMin) {
		double oldRmergeMin = this.rmergeMin;
		this.rmergeMin = rmergeMin;
		firePropertyChange("rmergeMin", new Double(oldRmergeMin), new Double(rmergeMin));
	}

	public void setRmergeMax(double rmergeMax) {
		double oldRmergeMax = this.rmergeMax;
		this.rmergeMax = rmergeMax;
		firePropertyChange("rmergeMax", new Double(oldRmergeMax), new Double(rmergeMax));
	}

	public void setRmergeMaxRatio(double rmergeMaxRatio) {
		double oldRmergeMaxRatio = this.rmergeMaxRatio;
		this.rmergeMaxRatio = rmergeMaxRatio;
		firePropertyChange("rmergeMaxRatio", new Double(oldRmergeMaxRatio), new Double(
				rmergeMaxRatio));
	}
}
