package rentarel.ssi.dtrek.spacegroup;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

import org.apache.log4j.Logger;

import rentarel.ssi.corex.crystal.Centricity;
import rentarel.ssi.corex.crystal.Laue;
import rentarel.ssi.corex.recipe.StepContext;
import rentarel.ssi.dtrek.DtrekStep;
import rentarel.ssi.jdtrektools.DtFormatException;
import rentarel.ssi.jdtrektools.DtHeader;
import rentarel.ssi.singlextal.StepUtilities;
import rentarel.ssi.singlextal.sample.ProcessingDirectory;

/**
 * d*TREK space group check step.
 *
 */
public class SpaceGroupCheck extends DtrekStep
{
	
	private File reflectionFile;
	private boolean prompt;
	private Centricity centricity;
	private double tolerance;
	
	/**
	 * Constructor
	 */
	public SpaceGroupCheck()
	{
		super("Space Group Check");
		// This relative name is passed to dtcell as is, so dtcell resolves it.
		this.reflectionFile = new File("dtprofit.ref");
		this.prompt = false; // Non-interactive by default
		this.centricity = Centricity.NON_CENTROSYMMETRIC;
		// Passed as the -asigma value, so 4.0 becomes "-asigma 4.0".
		this.tolerance = 4.0;
	}
	
	/**
	 * Registers this as a blocking step when prompting.
	 * @see rentarel.ssi.dtrek.DtrekStep#setStepContext(rentarel.ssi.corex.recipe.StepContext)
	 */
	public void setStepContext(StepContext stepContext)
	{
		super.setStepContext(stepContext);
		// The recipe context exists only once the step context is set. A prompt flag set earlier
		// is registered here.
		if (getPrompt())
		{
			getStepContext().getRecipeContext().addBlockingStep(this);
		}
	}

	/**
	 * The default value for a d*TREK header.
	 * @return General Cell header file.
	 * @see rentarel.ssi.dtrek.DtrekStep#getDefaultHeader()
	 */
	protected File getDefaultHeader()
	{
		return new File("dtcell.head");
	}

	/**
	 * @param args Command-line arguments
	 * @return Returns true if the argument "-prompt" is present, false if not.
	 */
	public static boolean getPrompt(String[] args)
	{
		// Exact, case-sensitive match. The scan stops at the first hit.
		boolean retVal = false;

		for (int i = 0; i < args.length; i++)
		{
			if (args[i].equals("-prompt"))
			{
				retVal = true;
				break;
			}
		}

		return retVal;
	}

	/**
	 * Falls back to L_1bar when there is no processing directory, no header file or no
	 * CRYSTAL_LAUE key. It also falls back when reading the header fails, and that failure is
	 * logged.
	 */
	private Laue getLaue()
	{
		Laue laue = Laue.L_1bar;
		ProcessingDirectory pd = getProcessingDirectory();
		if (pd != null)
		{
			File header = getHeaderAbsolute(pd.getAbsoluteDirectory());
			if (header.exists())
			{
				try
				{
					DtHeader hdr = DtHeader.readHeader(header);
					if (hdr.containsKey("CRYSTAL_LAUE"))
					{
						laue = Laue.valueOf(hdr.get("CRYSTAL_LAUE"));
					}
				}
				catch (IOException e)
				{
					Logger.getLogger(getClass()).warn("", e);
				}
				catch (DtFormatException e)
				{
					Logger.getLogger(getClass()).warn("", e);
				}
			}
		}
		return laue;
	}	
	/**
	 * @return Arg array to launch d*TREK with
	 * @see rentarel.ssi.dtrek.DtrekStep#getRunScript()
	 */
	public String getRunScript()
	{
		// With the defaults this builds: dtcell <header> dtprofit.ref -lauegroup <laue> -acentric
		// -rejects 20 -asigma 4.0 -noprompt.
		LinkedList argList = new LinkedList();
		argList.add("dtcell");

		// Input stuff		
		argList.add(getHeader());

		// Refln file
		argList.add(getReflectionFile());

		// Advanced stuff
		argList.add("-lauegroup");
		Laue laue = getLaue();
		argList.add(laue.getName());
		// Any value other than CENTROSYMMETRIC, including null, yields -acentric.
		if (centricity == Centricity.CENTROSYMMETRIC)
		{
			argList.add("-centric");
		}
		else
		{
			argList.add("-acentric");
		}
		argList.add("-rejects");
		argList.add("20");
		argList.add("-asigma");
		argList.add(String.valueOf(getTolerance()));

		// Other stuff
		if (getPrompt())
		{
			// SpaceGroupPrompt checks the launch arguments for this flag to decide whether to show
			// the results dialog.
			argList.add("-prompt");
		}
		else
		{
			argList.add("-noprompt");
		}
		
		return StepUtilities.createScript(argList);
	}

	/**
	 * @return Value of prompt.
	 */
	public boolean getPrompt()
	{
		return prompt;
	}

	/**
	 * @return Value of reflectionFile.
	 */
	public File getReflectionFile()
	{
		return reflectionFile;
	}

	/**
	 * @return Returns the centricity.
	 */
	public Centricity getCentricity()
	{
		return centricity;
	}

	/**
	 * @return Returns the tolerance.
	 */
	public double getTolerance()
	{
		return tolerance;
	}

	/**
	 * Set value of prompt.
	 * @param aPrompt Value to assign to prompt.
	 */
	public void setPrompt(boolean aPrompt)
	{
		boolean oldPrompt = this.prompt;
		this.prompt = aPrompt;
		// Needs a step context, because the blocking-step list lives on its recipe context.
		firePropertyChange("prompt", oldPrompt, aPrompt);
		// Interactive step
		if (prompt)
		{
			getStepContext().getRecipeContext().addBlockingStep(this);
		}
		else
		{
			getStepContext().getRecipeContext().removeBlockingStep(this);
		}
	}

	/**
	 * Set value of reflectionFile.
	 * @param aReflectionFile Value to assign to reflectionFile.
	 */
	public void setReflectionFile(File aReflectionFile)
	{
		File oldReflection = this.reflectionFile;
		this.reflectionFile = aReflectionFile;
		firePropertyChange("reflectionFile", oldReflection, aReflectionFile);
	}

	/**
	 * @param pCentricity The centricity to set.
	 */
	public void setCentricity(Centricity pCentricity)
	{
		Centricity oldCentricity = this.centricity;
		this.centricity = pCentricity;
		firePropertyChange("centricity", oldCentricity, pCentricity);
	}

	/**
	 * @param pTolerance The tolerance to set.
	 */
	public void setTolerance(double pTolerance)
	{
		double oldTolerance = this.tolerance;
		this.tolerance = pTolerance;
		firePropertyChange("tolerance", new Double(oldTolerance), 
				new Double(pTolerance));
	}

}
