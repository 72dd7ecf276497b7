/*
 * Recipe step that builds the dtindex command line from its bean properties. getRunScript puts the
 * program, header and reflection file first, then the options from addStandardOptions and
 * addResln, and last -prompt when prompting is on. The prompt flag also ties the step to its
 * recipe context: the step is added as a blocking step when it gets a context while prompting, and
 * added or removed whenever setPrompt is called with a context present. Every setter fires a
 * property change with the old and new value, so an editor bound to the bean can follow it.
 */
package rentarel.ssi.dtrek.index;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import rentarel.ssi.corex.recipe.StepContext;
import rentarel.ssi.dtrek.DtrekStep;
import rentarel.ssi.singlextal.StepUtilities;

/**
 * Recipe step that runs dtindex on a reflection file. The output header is dtindex.head. With the
 * prompt option dtindex asks for the solution and the orientation to use, and JIndexPrompt answers.
 */
public class Index extends DtrekStep {

    /**
     * A relative path, resolved against whatever directory the script runs in.
     */
    private File reflectionFile = new File("dtfind.ref");
    private boolean prompt = true;
    /**
     * Selects whether -sigma with sigma or -fraction with fractionReflnsToUse is passed. Only one
     * of the pair is ever written.
     */
    private SigmaCutoffType sigmaCutoffType = SigmaCutoffType.MIN_SIGMA;
    private double sigma = 5;
    private double fractionReflnsToUse = 1;
    private boolean useMaxCellLength = false;
    private double maxCellLength = 100;
    private boolean useSpaceGroup = false;
    /**
     * Only written when useSpaceGroup is true, and likewise maxCellLength only when
     * useMaxCellLength is true.
     */
    private int spaceGroup = 1;
    private boolean useDiffs = false;
    private boolean deice = false;
    /**
     * Unlike the other options, this one is always passed, as -maxresid.
     */
    private double maxResidual = 3;
    private boolean beamCheck = false;

    public Index() {
        super("Index");
    }

    @Override
    public void setStepContext(StepContext stepContext) {
        // super must run first so that getStepContext returns the new context. A step whose prompt
        // flag is off is not removed from the blocking steps here.
        super.setStepContext(stepContext);
        if (getPrompt()) {
            getStepContext().getRecipeContext().addBlockingStep(this);
        }
    }

    @Override
    protected File getDefaultHeader() {
        return new File("dtprocess.head");
    }

    /**
     * True if an argument equals "-prompt".
     */
    public static boolean getPrompt(String[] cmdArgs) {
        // The match is exact and case-sensitive. An empty array gives false, and a null array or a
        // null element throws NullPointerException.
        for (int i = 0; i < cmdArgs.length; i++) {
            if (cmdArgs[i].equals("-prompt"))
                return true;
        }
        return false;
    }

    @Override
    protected String getRunScript() {
        // With the default values the arguments come out in this order: dtindex, header,
        // dtfind.ref, -sigma 5.0, -maxresid 3.0, the resolution arguments, -prompt. Each double is
        // formatted with String.valueOf, so 5 becomes 5.0.
        LinkedList<Object> args = new LinkedList<Object>();
        args.add("dtindex");
        args.add(getHeader());
        args.add(getReflectionFile());
        addStandardOptions(args);
        addResln(args);
        if (getPrompt()) {
            args.add("-prompt");
        }
        return StepUtilities.createScript(args);
    }

    /**
     * Adds the indexing options, which Ranker also passes on to dtranker.
     */
    public void addStandardOptions(List list) {
        // Any cutoff type other than MIN_SIGMA takes the fraction branch. With the defaults that
        // gives -fraction 1.0.
        if (getSigmaCutoffType() == SigmaCutoffType.MIN_SIGMA) {
            list.add("-sigma");
            list.add(String.valueOf(getSigma()));
        } else {
            list.add("-fraction");
            list.add(String.valueOf(getFractionReflnsToUse()));
        }
        if (getUseMaxCellLength()) {
            list.add("-maxcell");
            list.add(String.valueOf(getMaxCellLength()));
        }
        if (getUseSpaceGroup()) {
            list.add("-spacegroup");
            list.add(String.valueOf(getSpaceGroup()));
        }
        if (getUseDiffs()) {
            list.add("-diffs");
        }
        if (getDeice()) {
            list.add("-deice");
        }
        list.add("-maxresid");
        list.add(String.valueOf(getMaxResidual()));
        if (getBeamCheck()) {
            list.add("-beamcheck");
        }
    }

    public boolean getPrompt() {
        return prompt;
    }

    /**
     * A prompting step holds the recipe while it waits for the user. Without a step context (as
     * inside Ranker) only the flag changes.
     */
    public void setPrompt(boolean prompt) {
        // The old value is kept so the property change can report both values. The blocking
        // registration is updated only after listeners have been notified.
        boolean oldPrompt = this.prompt;
        this.prompt = prompt;
        firePropertyChange("prompt", oldPrompt, prompt);
        // Without a context only the flag changes. setStepContext registers the step later if the
        // flag is still on.
        if (getStepContext() != null) {
            if (prompt) {
                getStepContext().getRecipeContext().addBlockingStep(this);
            } else {
                getStepContext().getRecipeContext().removeBlockingStep(this);
            }
        }
    }

    public File getReflectionFile() {
        return reflectionFile;
    }

    public void setReflectionFile(File reflectionFile) {
        File oldReflectionFile = this.reflectionFile;
        this.reflectionFile = reflectionFile;
        firePropertyChange("reflectionFile", oldReflectionFile, reflectionFile);
    }

    public SigmaCutoffType getSigmaCutoffType() {
        return sigmaCutoffType;
    }

    public void setSigmaCutoffType(SigmaCutoffType sigmaCutoffType) {
        SigmaCutoffType oldSigmaCutoffType = this.sigmaCutoffType;
        this.sigmaCutoffType = sigmaCutoffType;
        firePropertyChange("sigmaCutoffType", oldSigmaCutoffType, sigmaCutoffType);
    }

    public double getSigma() {
        return sigma;
    }

    public void setSigma(double sigma) {
        double oldSigma = this.sigma;
        this.sigma = sigma;
        // The double values are boxed with new Double so that the Object form of
        // firePropertyChange receives them.
        firePropertyChange("sigma", new Double(oldSigma), new Double(sigma));
    }

    public double getFractionReflnsToUse() {
        return fractionReflnsToUse;
    }

    public void setFractionReflnsToUse(double fractionReflnsToUse) {
        double oldFraction = this.fractionReflnsToUse;
        this.fractionReflnsToUse = fractionReflnsToUse;
        firePropertyChange("fractionReflnsToUse", new Double(oldFraction), new Double(fractionReflnsToUse));
    }

    public boolean getUseMaxCellLength() {
        return useMaxCellLength;
    }

    public void setUseMaxCellLength(boolean useMaxCellLength) {
        boolean oldUseMaxCellLength = this.useMaxCellLength;
        this.useMaxCellLength = useMaxCellLength;
        firePropertyChange("useMaxCellLength", oldUseMaxCellLength, useMaxCellLength);
    }

    public double getMaxCellLength() {
        return maxCellLength;
    }

    public void setMaxCellLength(double maxCellLength) {
        double oldMaxCellLength = this.maxCellLength;
        this.maxCellLength = maxCellLength;
        firePropertyChange("maxCellLength", new Double(oldMaxCellLength), new Double(maxCellLength));
    }

    public boolean getUseSpaceGroup() {
        return useSpaceGroup;
    }

    public void setUseSpaceGroup(boolean useSpaceGroup) {
        boolean oldUseSpaceGroup = this.useSpaceGroup;
        this.useSpaceGroup = useSpaceGroup;
        firePropertyChange("useSpaceGroup", oldUseSpaceGroup, useSpaceGroup);
    }

    public int getSpaceGroup() {
        return spaceGroup;
    }

    public void setSpaceGroup(int spaceGroup) {
        int oldSpaceGroup = this.spaceGroup;
        this.spaceGroup = spaceGroup;
        firePropertyChange("spaceGroup", oldSpaceGroup, spaceGroup);
    }

    public boolean getUseDiffs() {
        return useDiffs;
    }

    public void setUseDiffs(boolean useDiffs) {
        boolean oldUseDiffs = this.useDiffs;
        this.useDiffs = useDiffs;
        firePropertyChange("useDiffs", oldUseDiffs, useDiffs);
    }

    public boolean getDeice() {
        return deice;
    }

    public void setDeice(boolean deice) {
        boolean oldDeice = this.deice;
        this.deice = deice;
        firePropertyChange("deice", oldDeice, deice);
    }

    public double getMaxResidual() {
        return maxResidual;
    }

    public void setMaxResidual(double maxResidual) {
        double oldMaxResidual = this.maxResidual;
        this.maxResidual = maxResidual;
        firePropertyChange("maxResidual", new Double(oldMaxResidual), new Double(maxResidual));
    }

    public boolean getBeamCheck() {
        return beamCheck;
    }

    public void setBeamCheck(boolean beamCheck) {
        boolean oldBeamCheck = this.beamCheck;
        this.beamCheck = beamCheck;
        firePropertyChange("beamCheck", oldBeamCheck, beamCheck);
    }
}
