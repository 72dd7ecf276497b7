package rentarel.ssi.dtrek.scaleaverage;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import rentarel.ssi.dtrek.DtrekStep;
import rentarel.ssi.dtrek.jdtplot.JDtPlotView;
import rentarel.ssi.dtrek.jdtplot.LogFileParseException;
import rentarel.ssi.singlextal.StepUtilities;

// **************************************************
// Defines the dtscaleaverage step bean.
// **************************************************
public class ScaleAverage extends DtrekStep {

	/**
	 * The four method strings are written verbatim after -reqab, spaces included.
	 */
	private static final String SABSORB = "sabsorb";

	private static final String FOURIER_8_3 = "fourier 8 3";

	private static final String SPHERICAL_3_2 = "spherical 3 2";

	private static final String SPHERICAL_4_3 = "spherical 4 3";

	// Set default scale file
	private File reflectionFile = new File("dtintegrate.ref");

	/**
	 * Selects which mul value getRunScript writes. If this and addOption are both AUTO,
	 * -errormodel is written with no terms after it.
	 */
	private MulOption mulOption = MulOption.AUTO;

	/**
	 * Used only in REDUNDANCY mode, where it is written negated: 2 gives "mul -2".
	 */
	private int mulRedundancy = 2;

	/**
	 * Used only in FRACTION mode, where it is written negated: 0.7 gives "mul -0.7".
	 */
	private double mulFraction = 0.7;

	private double mulExplicit = 2.5;

	private AddOption addOption = AddOption.AUTO;

	/**
	 * Read only when addOption is RMERGE_MUL.
	 */
	private double addRmergeMultiplier = 1.0;

	/**
	 * Read only when addOption is EXPLICIT.
	 */
	private double addExplicit = 0.0;

	// Reject intensities with sigma less than 3.0
	private double rejectSigma = 3.0;

	/**
	 * On by default, so -batchscale is written unless this is cleared.
	 */
	private boolean batchScale = true;

	private boolean bfactorScale = false;

	private boolean reqab = true;

	/**
	 * Must match an entry of getReqabMethodOptions() so a chooser can show the current value.
	 */
	private String reqabMethod = SPHERICAL_4_3;

	/**
	 * Diameter and mu are written only when both reqab and this flag are set.
	 */
	private boolean reqabSphere = false;

	private double reqabSphereDiameter = 0.1;

	private double reqabSphereMu = 0.0;

	private boolean scaleAnom = false;

	// Set default output file
	private String outputRefFile = "ScalAveraged.ref";

	// Include the header by default
	private boolean noHeader = false;

	private boolean outputAnom = false;

	/**
	 * An empty string writes no id rejection. Null is not allowed, because getRunScript calls
	 * length() on this value.
	 */
	private String rejectBatchIds = "";

	private boolean rejectSymAbs = true;

	private boolean rejectFraction = true;

	// Set default reflection fraction
	private double rejectFractionValue = 0.0075;

	private boolean rejectBatchFractionBad = false;

	private double rejectBatchFractionBadValue = 0.3;

	private boolean rejectBatchRmerge = false;

	private double rejectBatchRmergeValue = 0.5;

	private boolean rejectBatchChiSq = false;

	private double rejectBatchChiSqValue = 10.0;

	private boolean rebatch = false;

	/**
	 * Written only when rebatch is set.
	 */
	private int rebatchAvgOverlaps = 50;

	private boolean rebatchImageBoundary = false;

	/**
	 * Independent of rebatch. Setting both writes -rebatch twice.
	 */
	private boolean rebatchBookends = false;

	/**
	 * Order of the choices offered. The first entry equals the default reqabMethod.
	 */
	static Object[] getReqabMethodOptions() {

		return new Object[] { SPHERICAL_4_3, SPHERICAL_3_2, FOURIER_8_3, SABSORB };
	}

	/**
	 * Constructor.
	 */
	public ScaleAverage() {

		super("ScaleAverage");
	}

	protected File getDefaultHeader() {

		return new File("dtintegrate.head");
	}

	/**
	 * Runs dtscaleaverage
	 */
	public void run() {

		// Plots are refreshed only after super.run() returns.
		super.run();

		// Update logfile plots
		try {

			// Pause before updating the log file plots.
			try {
				// Short pause before the log is read. An interrupt only shortens the pause, and
				// plotting still goes ahead.
				Thread.sleep(500);
			} catch (InterruptedException e1) {
			}

			// The log name is fixed and is resolved inside the processing directory.
			JDtPlotView.update(new File(getProcessingDirectory().getAbsoluteDirectory(), "dtscaleaverage.log"));

		} catch (IOException e) {

			// Plot failures are logged as warnings and never propagate out of run().
			Logger.getLogger(getClass()).warn("Unable to update plots with dtscaleaverage.log", e);

		} catch (LogFileParseException e) {

			Logger.getLogger(getClass()).warn("Unable to update plots with dtscaleaverage.log", e);
		}

	}

	public String getRunScript() {

		List command = new LinkedList();

		command.add("dtscaleaverage");

		// The header and reflection file go first as positional arguments, before any option.
		command.add(getHeader());

		command.add(getReflectionFile());

		addResln(command);

		command.add("-reject");

		command.add("sigma");
		command.add(String.valueOf(getRejectSigma()));

		MulOption mulOption = getMulOption();
		AddOption addOption = getAddOption();

		// If both options are auto, no error model settings follow
		command.add("-errormodel");
		// Mul and add terms are independent. For example, mulOption AUTO with addOption EXPLICIT
		// writes only "add <value>" after -errormodel.
		if (mulOption != MulOption.AUTO || addOption != AddOption.AUTO) {

			if (mulOption == MulOption.REDUNDANCY) {

				command.add("mul");
				// The negative sign marks redundancy mode, so the stored value must stay positive.
				// Otherwise it becomes "--2".
				command.add("-" + getMulRedundancy());

			} else if (mulOption == MulOption.FRACTION) {

				command.add("mul");
				// The fraction is negated the same way: 0.7 gives "mul -0.7".
				command.add("-" + getMulFraction());

			} else if (mulOption == MulOption.EXPLICIT) {

				command.add("mul");
				// An explicit factor is written unsigned: 2.5 gives "mul 2.5".
				command.add(String.valueOf(getMulExplicit()));
			}

			if (addOption == AddOption.RMERGE) {

				command.add("add");
				// Rmerge mode is written as a fixed "add -1". Neither addExplicit nor the
				// multiplier is used.
				command.add(String.valueOf(-1));
			} else if (addOption == AddOption.RMERGE_MUL) {

				// The keyword is addmult, not add: a multiplier of 1.0 gives "addmult 1.0".
				command.add("addmult");
				command.add(String.valueOf(getAddRmergeMultiplier()));
			} else if (addOption == AddOption.EXPLICIT) {

				command.add("add");
				// An explicit addend is written as is: 0.0 gives "add 0.0".
				command.add(String.valueOf(getAddExplicit()));
			}
		}

		if (getRejectBatchIds().length() > 0) {
			command.add("-rejectbatch");
			command.add("id");
			// The id list is passed as a single argument, exactly as entered.
			command.add(getRejectBatchIds());
		}

		if (getRejectSymAbs()) {
			command.add("-reject");
			command.add("symabs");
		}

		if (getRejectFraction()) {
			command.add("-reject");
			command.add("fraction");
			// With the default value this writes "-reject fraction 0.0075".
			command.add(String.valueOf(getRejectFractionValue()));
		}

		if (getRejectBatchFractionBad()) {
			command.add("-rejectbatch");
			command.add("percentbad");
			command.add(String.valueOf(getRejectBatchFractionBadValue()));
		}

		if (getRejectBatchRmerge()) {
			command.add("-rejectbatch");
			command.add("rmerge");
			command.add(String.valueOf(getRejectBatchRmergeValue()));
		}

		if (getRejectBatchChiSq()) {
			command.add("-rejectbatch");
			command.add("chisq");
			command.add(String.valueOf(getRejectBatchChiSqValue()));
		}

		if (getBatchScale())
			command.add("-batchscale");

		if (getBfactorScale())
			command.add("-bfactor");

		if (getReqab()) {
			command.add("-reqab");
			// The method is added as one list element, e.g. "spherical 4 3".
			command.add(getReqabMethod());

			// Sphere arguments follow the method in this order: diameter, then mu. With the
			// defaults they read "sphere 0.1 0.0".
			if (getReqabSphere()) {
				command.add("sphere");
				command.add(String.valueOf(getReqabSphereDiameter()));
				command.add(String.valueOf(getReqabSphereMu()));
			}
		}

		if (getScaleAnom()) {
			command.add("-scaleanom");
		}

		if (getNoHeader()) {

			command.add("-noheader");
		}

		if (getOutputAnom()) {
			command.add("-anom");
		}

		if (getRebatch()) {

			command.add("-rebatch");

			// The imageboundary keyword must come before the overlap count, e.g. "-rebatch
			// imageboundary 50".
			if (getRebatchImageBoundary()) {
				command.add("imageboundary");
			}

			command.add(String.valueOf(getRebatchAvgOverlaps()));
		}

		// This is checked outside the rebatch block, so bookends is written even when rebatch is
		// off.
		if (getRebatchBookends()) {
			command.add("-rebatch");
			command.add("bookends");
		}

		// The output file must be the last argument.
		command.add(getOutputRefFile());

		return StepUtilities.createScript(command);
	}

	/**
	 * @return The reflectionFile.
	 */
	public File getReflectionFile() {
		return reflectionFile;
	}

	/**
	 * @return The addExplicit.
	 */
	public double getAddExplicit() {
		return addExplicit;
	}

	/**
	 * @return The addOption.
	 */
	public AddOption getAddOption() {
		return addOption;
	}

	/**
	 * @return The addRmergeMultiplier.
	 */
	public double getAddRmergeMultiplier() {

		return addRmergeMultiplier;
	}

	/**
	 * @return The mulExplicit.
	 */
	public double getMulExplicit() {
		return mulExplicit;
	}

	/**
	 * @return The mulFraction.
	 */
	public double getMulFraction() {

		return mulFraction;
	}

	/**
	 * @return The mulOption.
	 */
	public MulOption getMulOption() {
		return mulOption;
	}

	/**
	 * @return The mulRedundancy.
	 */
	public int getMulRedundancy() {

		return mulRedundancy;
	}

	/**
	 * @return Returns the batchScale.
	 */
	public boolean getBatchScale() {
		return batchScale;
	}

	/**
	 * @return Returns the bfactorScale.
	 */
	public boolean getBfactorScale() {

		return bfactorScale;
	}

	/**
	 * @return Returns the reqab.
	 */
	public boolean getReqab() {
		return reqab;
	}

	/**
	 * @return Returns the reqabMethod.
	 */
	public String getReqabMethod() {

		return reqabMethod;
	}

	/**
	 * @return Returns the reqabSphere.
	 */
	public boolean getReqabSphere() {

		return reqabSphere;
	}

	/**
	 * @return Returns the reqabSphereDiameter.
	 */
	public double getReqabSphereDiameter() {
		return reqabSphereDiameter;
	}

	/**
	 * @return Returns the reqabSphereMu.
	 */
	public double getReqabSphereMu() {
		return reqabSphereMu;
	}

	/**
	 * @return Returns the scaleAnom.
	 */
	public boolean getScaleAnom() {

		return scaleAnom;
	}

	/**
	 * @return The rejectSigma.
	 */
	public double getRejectSigma() {

		return rejectSigma;
	}

	/**
	 * @return the ref file out.
	 */
	public String getOutputRefFile() {
		return outputRefFile;
	}

	/**
	 * @return the noHeader
	 */
	public boolean getNoHeader() {
		return noHeader;
	}

	/**
	 * @return the outputAnom
	 */
	public boolean getOutputAnom() {
		return outputAnom;
	}

	/**
	 * @return the rejectBatchChiSq
	 */
	public boolean getRejectBatchChiSq() {
		return rejectBatchChiSq;
	}

	/**
	 * @return the rejectBatchChiSqValue
	 */
	public double getRejectBatchChiSqValue() {
		return rejectBatchChiSqValue;
	}

	/**
	 * @return the rejectBatchFractionBad
	 */
	public boolean getRejectBatchFractionBad() {
		return rejectBatchFractionBad;
	}

	/**
	 * @return the rejectBatchFractionBadValue
	 */
	public double getRejectBatchFractionBadValue() {
		return rejectBatchFractionBadValue;
	}

	/**
	 * @return the rejectBatchIds
	 */
	public String getRejectBatchIds() {
		return rejectBatchIds;
	}

	/**
	 * @return the rejectBatchRmerge
	 */
	public boolean getRejectBatchRmerge() {
		return rejectBatchRmerge;
	}

	/**
	 * @return the rejectBatchRmergeValue
	 */
	public double getRejectBatchRmergeValue() {
		return rejectBatchRmergeValue;
	}

	/**
	 * @return the rejectFraction
	 */
	public boolean getRejectFraction() {
		return rejectFraction;
	}

	/**
	 * @return the rejectFractionValue
	 */
	public double getRejectFractionValue() {
		return rejectFractionValue;
	}

	/**
	 * @return the rejectSymAbs
	 */
	public boolean getRejectSymAbs() {
		return rejectSymAbs;
	}

	/**
	 * @return the rebatch
	 */
	public boolean getRebatch() {
		return rebatch;
	}

	/**
	 * @return the rebatchAvgOverlaps
	 */
	public int getRebatchAvgOverlaps() {
		return rebatchAvgOverlaps;
	}

	/**
	 * @return the rebatchBookends
	 */
	public boolean getRebatchBookends() {
		return rebatchBookends;
	}

	/**
	 * @return the rebatchImageBoundary
	 */
	public boolean getRebatchImageBoundary() {
		return rebatchImageBoundary;
	}

	/**
	 * @param reflectionFile
	 *            The reflectionFile to set.
	 */
	public void setReflectionFile(File reflectionFile) {

		File oldReflectionFile = this.reflectionFile;
		this.reflectionFile = reflectionFile;
		// Each property name string must match the bean property name, or listeners bound to that
		// name miss the change.
		firePropertyChange("reflectionFile", oldReflectionFile, this.reflectionFile);
	}

	/**
	 * @param addOption
	 *            The addOption to set.
	 */
	public void setAddOption(AddOption addOption) {

		AddOption oldAddOption = this.addOption;
		this.addOption = addOption;
		firePropertyChange("addOption", oldAddOption, this.addOption);
	}

	/**
	 * @param addExplicit
	 *            The addExplicit to set.
	 */
	public void setAddExplicit(double addExplicit) {

		double oldAddExplicit = this.addExplicit;
		this.addExplicit = addExplicit;
		// The old value is captured before assignment. Primitives are boxed because the event
		// carries objects.
		firePropertyChange("addExplicit", new Double(oldAddExplicit), new Double(addExplicit));
	}

	/**
	 * @param addRmergeMultiplier
	 *            The addRmergeMultiplier to set.
	 */
	public void setAddRmergeMultiplier(double addRmergeMultiplier) {

		double oldAddRmergeMultiplier = this.addRmergeMultiplier;
		this.addRmergeMultiplier = addRmergeMultiplier;
		firePropertyChange("addRmergeMultiplier", new Double(oldAddRmergeMultiplier),
				new Double(addRmergeMultiplier));
	}

	/**
	 * @param mulOption
	 *            The mulOption to set.
	 */
	public void setMulOption(MulOption mulOption) {

		MulOption oldMulOption = this.mulOption;
		this.mulOption = mulOption;
		firePropertyChange("mulOption", oldMulOption, this.mulOption);
	}

	/**
	 * @param mulExplicit
	 *            The mulExplicit to set.
	 */
	public void setMulExplicit(double mulExplicit) {

		double oldMulExplicit = this.mulExplicit;
		this.mulExplicit = mulExplicit;
		firePropertyChange("mulExplicit", new Double(oldMulExplicit), new Double(mulExplicit));
	}

	/**
	 * @param mulFraction
	 *            The mulFraction to set.
	 */
	public void setMulFraction(double mulFraction) {

		double oldMulFraction = this.mulFraction;
		this.mulFraction = mulFraction;
		firePropertyChange("mulFraction", new Double(oldMulFraction), new Double(mulFraction));
	}

	/**
	 * @param mulRedundancy
	 *            The mulRedundancy to set.
	 */
	public void setMulRedundancy(int mulRedundancy) {

		int oldMulRedundancy = this.mulRedundancy;
		this.mulRedundancy = mulRedundancy;
		firePropertyChange("mulRedundancy", new Integer(oldMulRedundancy), new Integer(mulRedundancy));
	}

	/**
	 * @param batchScale
	 *            The batchScale to set.
	 */
	public void setBatchScale(boolean batchScale) {

		boolean oldBatchScale = this.batchScale;
		this.batchScale = batchScale;
		// Boolean setters pass primitives directly, unlike the double and int setters, which box
		// explicitly.
		firePropertyChange("batchScale", oldBatchScale, batchScale);
	}

	/**
	 * @param bfactorScale
	 *            The bfactorScale to set.
	 */
	public void setBfactorScale(boolean bfactorScale) {

		boolean oldBfactorScale = this.bfactorScale;
		this.bfactorScale = bfactorScale;
		firePropertyChange("bfactorScale", oldBfactorScale, bfactorScale);
	}

	/**
	 * @param reqab
	 *            The reqab to set.
	 */
	public void setReqab(boolean reqab) {

		boolean oldReqab = this.reqab;
		this.reqab = reqab;
		firePropertyChange("reqab", oldReqab, reqab);
	}

	/**
	 * @param reqabMethod The reqabMethod to set.
	 */
	public void setReqabMethod(String reqabMethod) {
		
		String oldReqabMethod = this.reqabMethod;
		this.reqabMethod = reqabMethod;
		firePropertyChange("reqabMethod", oldReqabMethod, reqabMethod);
		}

	/**
	 * @param reqabSphere The reqabSphere to set.
	 */
	public void setReqabSphere(boolean reqabSphere) {
		
		boolean oldReqabSphere = this.reqabSphere;
		this.reqabSphere = reqabSphere;
		firePropertyChange("reqabSphere", oldReqabSphere, reqabSphere);
		}

	/**
	 * @param reqabSphereDiameter The reqabSphereDiameter to set.
	 */
	public void setReqabSphereDiameter(double reqabSphereDiameter) {
		
		double oldReqabSphereDiameter = this.reqabSphereDiameter;
		this.reqabSphereDiameter = reqabSphereDiameter;
		firePropertyChange("reqabSphereDiameter", new Double(oldReqabSphereDiameter), new Double(reqabSphereDiameter));
		}

	/**
	 * @param reqabSphereMu The reqabSphereMu to set.
	 */
	public void setReqabSphereMu(double reqabSphereMu) {
		
		double oldReqabSphereMu = this.reqabSphereMu;
		this.reqabSphereMu = reqabSphereMu;
		firePropertyChange("reqabSphereMu", new Double(oldReqabSphereMu), new Double(reqabSphereMu));
		}

	/**
	 * @param scaleAnom
	 *            The scaleAnom to set.
	 */
	public void setScaleAnom(boolean scaleAnom) {

		boolean oldScaleAnom = this.scaleAnom;
		this.scaleAnom = scaleAnom;
		firePropertyChange("scaleAnom", oldScaleAnom, scaleAnom);
	}

	/**
	 * @param rejectSigma
	 *            The rejectSigma to set.
	 */
	public void setRejectSigma(double rejectSigma) {
		

		double oldRejectSigma = this.rejectSigma;
		this.rejectSigma = rejectSigma;
		firePropertyChange("rejectSigma", new Double(oldRejectSigma), new Double(rejectSigma));
	}

	/**
	 * @param outputRefFile out file name.
	 */
	public void setOutputRefFile(String outputRefFile) {

		String oldRefFile = this.outputRefFile;
		this.outputRefFile = outputRefFile;
		firePropertyChange("outputRefFile", oldRefFile, outputRefFile);
	}

	/**
	 * @param noHeader the no header flag to set
	 */
	public void setNoHeader(boolean noHeader) {
		
		boolean oldNoHeader = this.noHeader;
		this.noHeader = noHeader;
		firePropertyChange("noHeader", oldNoHeader, noHeader);
		}

	/**
	 * @param outputAnom the outputAnom to set
	 */
	public void setOutputAnom(boolean outputAnom) {
		
		boolean oldOutputAnom = this.outputAnom;
		this.outputAnom = outputAnom;
		firePropertyChange("outputAnom", oldOutputAnom, outputAnom);
		}

	/**
	 * @param rejectBatchChiSq the rejectBatchChiSq to set
	 */
	public void setRejectBatchChiSq(boolean rejectBatchChiSq) {
		
		boolean oldRejectBatchChiSq = this.rejectBatchChiSq;
		this.rejectBatchChiSq = rejectBatchChiSq;
		firePropertyChange("rejectBatchChiSq", oldRejectBatchChiSq, rejectBatchChiSq);
		}

	/**
	 * @param rejectBatchChiSqValue the rejectBatchChiSqValue to set
	 */
	public void setRejectBatchChiSqValue(double rejectBatchChiSqValue) {
		
		double oldRejectBatchChiSqValue = this.rejectBatchChiSqValue;
		this.rejectBatchChiSqValue = rejectBatchChiSqValue;
		firePropertyChange("rejectBatchChiSqValue", new Double(oldRejectBatchChiSqValue), new Double(rejectBatchChiSqValue));
		}

	/**
	 * @param rejectBatchFractionBad the rejectBatchFractionBad to set
	 */
	public void setRejectBatchFractionBad(boolean rejectBatchFractionBad) {
		
		boolean oldRejectBatchFractionBad = this.rejectBatchFractionBad;
		this.rejectBatchFractionBad = rejectBatchFractionBad;
		firePropertyChange("rejectBatchFractionBad", oldRejectBatchFractionBad, rejectBatchFractionBad);
		}

	/**
	 * @param rejectBatchFractionBadValue the rejectBatchFractionBadValue to set
	 */
	public void setRejectBatchFractionBadValue(double rejectBatchFractionBadValue) {
		
		double oldRejectBatchFractionBadValue = this.rejectBatchFractionBadValue;
		this.rejectBatchFractionBadValue = rejectBatchFractionBadValue;
		firePropertyChange("rejectBatchFractionBadValue", new Double(oldRejectBatchFractionBadValue), new Double(rejectBatchFractionBadValue));
		}

	/**
	 * @param rejectBatchIds the rejectBatchIds to set
	 */
	public void setRejectBatchIds(String rejectBatchIds) {
		
		String oldRejectBatchIds = this.rejectBatchIds;
		this.rejectBatchIds = rejectBatchIds;
		firePropertyChange("rejectBatchIds", oldRejectBatchIds, rejectBatchIds);
		}

	/**
	 * @param rejectBatchRmerge the rejectBatchRmerge to set
	 */
	public void setRejectBatchRmerge(boolean rejectBatchRmerge) {
		
		boolean oldRejectBatchRmerge = this.rejectBatchRmerge;
		this.rejectBatchRmerge = rejectBatchRmerge;
		firePropertyChange("rejectBatchRmerge", oldRejectBatchRmerge, rejectBatchRmerge);
		}

	/**
	 * @param rejectBatchRmergeValue the rejectBatchRmergeValue to set
	 */
	public void setRejectBatchRmergeValue(double rejectBatchRmergeValue) {
		
		double oldRejectBatchRmergeValue = this.rejectBatchRmergeValue;
		this.rejectBatchRmergeValue = rejectBatchRmergeValue;
		firePropertyChange("rejectBatchRmergeValue", new Double(oldRejectBatchRmergeValue), new Double(rejectBatchRmergeValue));
		}

	/**
	 * @param rejectFraction the rejectFraction to set
	 */
	public void setRejectFraction(boolean rejectFraction) {
		
		boolean oldRejectFraction = this.rejectFraction;
		this.rejectFraction = rejectFraction;
		firePropertyChange("rejectFraction", oldRejectFraction, rejectFraction);
		}

	/**
	 * @param rejectFractionValue the rejectFractionValue to set
	 */
	public void setRejectFractionValue(double rejectFractionValue) {
		
		double oldRejectFractionValue = this.rejectFractionValue;
		this.rejectFractionValue = rejectFractionValue;
		firePropertyChange("rejectFractionValue", new Double(oldRejectFractionValue), new Double(rejectFractionValue));
		}

	/**
	 * @param rejectSymAbs the rejectSymAbs to set
	 */
	public void setRejectSymAbs(boolean rejectSymAbs) {
		
		boolean oldRejectSymAbs = this.rejectSymAbs;
		this.rejectSymAbs = rejectSymAbs;
		firePropertyChange("rejectSymAbs", oldRejectSymAbs, rejectSymAbs);
		}

	/**
	 * @param rebatch the rebatch to set
	 */
	public void setRebatch(boolean rebatch) {
		
		boolean oldRebatch = this.rebatch;
		this.rebatch = rebatch;
		firePropertyChange("rebatch", oldRebatch, rebatch);
		}

	/**
	 * @param rebatchAvgOverlaps the rebatchAvgOverlaps to set
	 */
	public void setRebatchAvgOverlaps(int rebatchAvgOverlaps) {
		
		int oldRebatchAvgOverlaps = this.rebatchAvgOverlaps;
		this.rebatchAvgOverlaps = rebatchAvgOverlaps;
		firePropertyChange("rebatchAvgOverlaps", new Integer(oldRebatchAvgOverlaps), new Integer(rebatchAvgOverlaps));
		}

	/**
	 * @param rebatchBookends the rebatchBookends to set
	 */
	public void setRebatchBookends(boolean rebatchBookends) {
		
		boolean oldRebatchBookends = this.rebatchBookends;
		this.rebatchBookends = rebatchBookends;
		firePropertyChange("rebatchBookends", oldRebatchBookends, rebatchBookends);
		}

	/**
	 * @param rebatchImageBoundary the rebatchImageBoundary to set
	 */
	public void setRebatchImageBoundary(boolean rebatchImageBoundary) {
		
		boolean oldRebatchImageBoundary = this.rebatchImageBoundary;
		this.rebatchImageBoundary = rebatchImageBoundary;
		firePropertyChange("rebatchImageBoundary", oldRebatchImageBoundary, rebatchImageBoundary);
		}

	
}
