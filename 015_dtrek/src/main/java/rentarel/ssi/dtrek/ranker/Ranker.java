package rentarel.ssi.dtrek.ranker;

import java.beans.PropertyVetoException;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import rentarel.ssi.corex.singlextal.FilesPreset;
import rentarel.ssi.corex.singlextal.ScanTemplate;
import rentarel.ssi.dtrek.ImageStep;
import rentarel.ssi.dtrek.Resolution;
import rentarel.ssi.dtrek.find.Find;
import rentarel.ssi.dtrek.index.Index;
import rentarel.ssi.dtrek.refine.Refine;
import rentarel.ssi.dtrek.refine.ReflectionSource;
import rentarel.ssi.singlextal.StepUtilities;
import rentarel.ssi.singlextal.sample.ImageDirectory;
import rentarel.ssi.singlextal.sample.ProcessingDirectory;

/**
 * This class handles running the d*TREK Ranker program.
 */
public final class Ranker
extends ImageStep {
    /**
     * Name of the file dtranker writes its results to. run() reads it back from the processing
     * directory, so both uses must share this constant.
     */
    private static final String RESULTS_FILENAME = "dtrankerresults.txt";
    private boolean doPeakSearchRules = true;
    private boolean doIceRingsRules = true;
    private boolean doRefineRules = true;
    private boolean doFind = true;
    private boolean doIndex = true;
    private boolean doRefine = true;
    private boolean useFindDefaults = true;
    private boolean useIndexDefaults = true;
    private boolean useRefineDefaults = true;
    private boolean normalizeScores = true;
    private int maxScore = 200;
    private int minScore = 0;
    private int minPeakCount = 5;
    private int aniso = 20;
    /**
     * Defaults are emitted as resobins with the values 10, 7 and 0. The high and low counts must
     * each stay within 0..resoBins, which their setters check.
     */
    private int resoBins = 10;
    private int highResoBins = 7;
    private int lowResoBins = 0;
    /**
     * A stage object is read by getRunScript only when its do flag is on and its use-defaults flag
     * is off.
     */
    private Find find = new Find();
    private Index index = new Index();
    private Refine refine = new Refine();

    /**
     * Creates a Ranker object.
     */
    public Ranker() {
        super("Rank", true);
        // The default selection takes only the first file.
        this.setPreset(new FilesPreset.FirstNFiles(1));
        // Prompting is turned off once, here. An Index passed to setIndex replaces this object and
        // keeps its own prompt setting.
        this.index.setPrompt(false);
        // getRunScript adds the resolution to the arguments through addToRankArgList.
        this.setResolution(Resolution.edgeInstance());
    }

    
    protected File getDefaultHeader() {
        return new File("dtprocess.head");
    }


    public ScanTemplate getDefaultTemplate(ImageDirectory imageDirectory) {
        return StepUtilities.getFirstScreenTemplate(imageDirectory);
    }


    /**
     * Performs the ranking and writes the resulting score to rank.txt in the
     * sample directory.
     */
    public void run() {
        // Checked before super.run(), so an empty selection fails with IllegalStateException
        // instead of running the step.
        if (this.getImages().isEmpty()) {
            throw new IllegalStateException("No images have been selected");
        }

        super.run();

        try {
            // The results file is read from the processing directory, but rank.txt is written to
            // the sample directory.
            File resultsFile = new File(this.getProcessingDirectory().getAbsoluteDirectory(), RESULTS_FILENAME);
            InputStream resultsInput = new FileInputStream(resultsFile);
            // The parser returns 0 for an empty file or a non-numeric last token, and that 0 is
            // still written to rank.txt.
            int score = ResultsParser.parseResults(resultsInput);

            File scoreFile = new File(this.getProcessingDirectory().getSampleDirectory(), "rank.txt");
            // FileOutputStream truncates the file, so rank.txt holds only the latest score, as
            // decimal text in the platform default encoding.
            Writer output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(scoreFile)));
            output.write(String.valueOf(score));
            output.close();
        } catch (FileNotFoundException e) {
            // A missing results file fails the step, so no older rank.txt is taken for this run's.
            Logger.getLogger(Ranker.class).warn("Unable to get ranking results: " + e.getMessage());
            throw new RuntimeException("Unable to get ranking results: " + e.getMessage(), e);
        } catch (IOException e) {
            // Read and write failures are logged and rethrown the same way.
            Logger.getLogger(Ranker.class).warn("Unable to get ranking results: " + e.getMessage());
            throw new RuntimeException("Unable to get ranking results: " + e.getMessage(), e);
        }
    }


    /**
     * Gets the script used by d*TREK to perform the ranking.
     */
    public String getRunScript() {
        // Each keyword, "=" and value is a separate entry. StepUtilities.createScript builds the
        // script text from the list.
        List args = new LinkedList();
        args.add("dtranker");
        args.add("header");
        args.add("=");
        args.add(this.getHeader());
        args.add("sequence");
        args.add("=");

        // Commas become spaces so that the image list goes in as one quoted argument.
        String sequence = this.getImages().toString().replace(',', ' ');
        args.add("\"" + sequence + "\"");
        this.getResolution().addToRankArgList(args);
        args.add("minpeakcount");
        args.add("=");
        args.add(String.valueOf(this.getMinPeakCount()));
        args.add("aniso");
        args.add("=");
        args.add(String.valueOf(this.getAniso()));
        args.add("resobins");
        args.add("=");
        // The opening quote goes on the first value and the closing quote on the last, so the
        // three counts form one quoted argument. With the defaults the values are 10, 7 and 0.
        args.add("\"" + String.valueOf(this.getResoBins()));
        args.add(String.valueOf(this.getHighResoBins()));
        args.add(String.valueOf(this.getLowResoBins()) + "\"");

        // Only rule groups that are turned off are named. When all three are on, rules_exclude is
        // left out entirely.
        StringBuffer rulesExclude = new StringBuffer();
        if (!doPeakSearchRules) {
            rulesExclude.append("peaksearch ");
        }
        if (!doIceRingsRules) {
            rulesExclude.append("icerings ");
        }
        if (!doRefineRules) {
            rulesExclude.append("refine");
        }
        if (rulesExclude.length() > 0) {
            args.add("rules_exclude");
            args.add("=");
            args.add("\"" + rulesExclude.toString() + "\"");
        }

        // Each stage has three outcomes. Disabled gives "find = no". Enabled with defaults adds
        // nothing, leaving dtranker's own settings. Enabled without defaults passes the Find
        // options as one quoted string.
        if (doFind) {
            if (!useFindDefaults) {
                args.add("find");
                args.add("=");
                // Find is given this step's images before its options are built, so its sequence
                // matches the one being ranked.
                find.setImages(this.getImages());
                LinkedList standardOptions = new LinkedList();
                find.addStandardOptions(standardOptions);
                // Here -rank follows the find options, while for refine it comes first.
                args.add("\"" + StepUtilities.createScript(standardOptions) + " -rank\"");
            }
        } else {
            args.add("find");
            args.add("=");
            args.add("no");
        }

        if (doIndex) {
            if (!useIndexDefaults) {
                args.add("index");
                args.add("=");
                List standardOptions = new LinkedList();
                // Unlike find and refine, index gets no image list here. Its options come from the
                // Index object as it stands.
                index.addStandardOptions(standardOptions);
                args.add("\"" + StepUtilities.createScript(standardOptions) + "\"");
            }
        } else {
            args.add("index");
            args.add("=");
            args.add("no");
        }

        if (doRefine) {
            if (!useRefineDefaults) {
                args.add("refine");
                args.add("=");
                refine.setImages(this.getImages());
                // Refinement is set to take reflections from the images, replacing whatever source
                // the Refine object held.
                refine.setReflectionSource(ReflectionSource.IMAGES);
                LinkedList standardOptions = new LinkedList();
                refine.addStandardOptions(standardOptions);
                args.add("\"-rank " + StepUtilities.createScript(standardOptions) + "\"");
            }
        } else {
            args.add("refine");
            args.add("=");
            args.add("no");
        }

        args.add("results");
        args.add("=");
        // Must match the name that run() reads back.
        args.add(RESULTS_FILENAME);

        return StepUtilities.createScript(args);
    }


    /**
     * Gets whether peak search rules should be done during ranking.
     */
    public boolean getDoPeakSearchRules() {
        return this.doPeakSearchRules;
    }


    /**
     * Gets whether icing ring rules should be done during ranking.
     */
    public boolean getDoIceRingsRules() {
        return this.doIceRingsRules;
    }


    /**
     * Gets whether refine rules should be done during ranking.
     */
    public boolean getDoRefineRules() {
        return this.doRefineRules;
    }


    /**
     * Gets whether to normalize the scores to within the specified range.
     */
    public boolean getNormalizeScores() {
        return this.normalizeScores;
    }


    /**
     * Gets whether find should be performed.
     */
    public boolean getDoFind() {
        return this.doFind;
    }


    /**
     * Gets whether index should be performed.
     */
    public boolean getDoIndex() {
        return this.doIndex;
    }


    /**
     * Gets whether refine should be performed.
     */
    public boolean getDoRefine() {
        return this.doRefine;
    }


    /**
     * Gets whether to use default find settings.  If false,
     * {@link #getFind() find} is used.
     */
    public boolean getUseFindDefaults() {
        return this.useFindDefaults;
    }


    /**
     * Gets whether to use default index settings.  If false,
     * {@link #getIndex() index} is used.
     */
    public boolean getUseIndexDefaults() {
        return this.useIndexDefaults;
    }


    /**
     * Gets whether to use default refine settings.  If false,
     * {@link #getRefine() refine} is used.
     */
    public boolean getUseRefineDefaults() {
        return this.useRefineDefaults;
    }


    /**
     * Gets the maximum score.
     */
    public int getMaxScore() {
        return this.maxScore;
    }


    /**
     * Gets the minimum score.
     */
    public int getMinScore() {
        return this.minScore;
    }


    /**
     * Gets the minimum peak count.
     */
    public int getMinPeakCount() {
        return this.minPeakCount;
    }


    /**
     * Gets the aniso.
     */
    public int getAniso() {
        return this.aniso;
    }


    /**
     * Gets the reso bins.
     */
    public int getResoBins() {
        return this.resoBins;
    }


    /**
     * Gets the high reso bins.
     */
    public int getHighResoBins() {
        return this.highResoBins;
    }


    /**
     * Gets the low reso bins.
     */
    public int getLowResoBins() {
        return this.lowResoBins;
    }


    /**
     * Gets the {@link Find} object used for doing a find in ranking.
     */
    public Find getFind() {
        return this.find;
    }


    /**
     * Gets the {@link Index} object used for doing an indexing in ranking.
     */
    public Index getIndex() {
        return this.index;
    }


    /**
     * Gets the {@link Refine} object used for doing a refinement in ranking.
     */
    public Refine getRefine() {
        return this.refine;
    }


    /**
     * Sets the processing directory.
     * @param processingDirectory The processing directory.
     * @see #getProcessingDirectory()
     */
    public void setProcessingDirectory(ProcessingDirectory processingDirectory) {
        // The three stage objects share this step's processing directory, so options built from
        // them refer to the same place. An object set later through setFind, setIndex or setRefine
        // does not receive it from here.
        super.setProcessingDirectory(processingDirectory);
        find.setProcessingDirectory(processingDirectory);
        index.setProcessingDirectory(processingDirectory);
        refine.setProcessingDirectory(processingDirectory);
    }


    /**
     * Sets whether peak search rules should be used.  This allows you to still
     * run Ranker but not perform some of the rules.
     * @param doPeakSearchRules True for peak search rules to be done, false
     * otherwise.
     */
    public void setDoPeakSearchRules(boolean doPeakSearchRules) {
        // Each setter stores the new value and then fires a property change with the old and new
        // values, so bound listeners see every change.
        boolean oldDoPeakSearchRules = this.doPeakSearchRules;
        this.doPeakSearchRules = doPeakSearchRules;
        this.firePropertyChange("doPeakSearchRules", oldDoPeakSearchRules, doPeakSearchRules);
    }


    /**
     * Sets whether icing ring rules should be used.  This allows you to still
     * run Ranker but not perform some of the rules.
     * @param doIceRingsRules True for icing ring rules to be done, false
     * otherwise.
     */
    public void setDoIceRingsRules(boolean doIceRingsRules) {
        boolean oldDoIceRingsRules = this.doIceRingsRules;
        this.doIceRingsRules = doIceRingsRules;
        this.firePropertyChange("doIceRingsRules", oldDoIceRingsRules, doIceRingsRules);
    }


    /**
     * Sets whether refine rules should be used.  This allows you to still
     * run Ranker but not perform some of the rules.
     * @param doRefineRules True for refine rules to be done, false otherwise.
     */
    public void setDoRefineRules(boolean doRefineRules) {
        boolean oldDoRefineRules = this.doRefineRules;
        this.doRefineRules = doRefineRules;
        this.firePropertyChange("doRefineRules", oldDoRefineRules, doRefineRules);
    }


    /**
     * Sets whether to normalize the scores to within the specified range.
     * @param normalizeScores True to scale the scores to within {@link #maxScore}
     * and {@link #minScore}.
     * @see #getNormalizeScores()
     * @see #getMaxScore()
     */
    public void setNormalizeScores(boolean normalizeScores) {
        boolean oldNormalizeScores = this.normalizeScores;
        this.normalizeScores = normalizeScores;
        firePropertyChange("normalizeScores", oldNormalizeScores, normalizeScores);
    }


    /**
     * Sets whether find should be performed.  This allows you to still run
     * Ranker as needed but not perform certain options such as a find.
     * @param doFind True for a find to be executed, false otherwise.
     */
    public void setDoFind(boolean doFind) {
        boolean oldDoFind = this.doFind;
        this.doFind = doFind;
        firePropertyChange("doFind", oldDoFind, doFind);
    }


    /**
     * Sets whether index should be performed.  This allows you to still run
     * Ranker as needed but not perform certain options such as an index.
     * @param doIndex True for an index to be executed, false otherwise.
     */
    public void setDoIndex(boolean doIndex) {
        boolean oldDoIndex = this.doIndex;
        this.doIndex = doIndex;
        firePropertyChange("doIndex", oldDoIndex, doIndex);
    }


    /**
     * Sets whether refine should be performed.  This allows you to still run
     * Ranker as needed but not perform certain options such as a refinement.
     * @param doRefine True for a refinement to be executed, false otherwise.
     */
    public void setDoRefine(boolean doRefine) {
        boolean oldDoRefine = this.doRefine;
        this.doRefine = doRefine;
        firePropertyChange("doRefine", oldDoRefine, doRefine);
    }


    /**
     * Sets whether to use default find settings
     * @param useFindDefaults True to use default find settings, false to use
     * {@link #getFind()}.  Default is true.
     */
    public void setUseFindDefaults(boolean useFindDefaults) {
        boolean oldUseFindDefaults = this.useFindDefaults;
        this.useFindDefaults = useFindDefaults;
        firePropertyChange("useFindDefaults", oldUseFindDefaults, useFindDefaults);
    }


    /**
     * Sets whether to use default index settings
     * @param useIndexDefaults True to use default index settings, false to use
     * {@link #getIndex()}.  Default is true.
     */
    public void setUseIndexDefaults(boolean useIndexDefaults) {
        boolean oldUseIndexDefaults = this.useIndexDefaults;
        this.useIndexDefaults = useIndexDefaults;
        firePropertyChange("useIndexDefaults", oldUseIndexDefaults, useIndexDefaults);
    }


    /**
     * Sets whether to use default refine settings
     * @param useRefineDefaults True to use default refine settings, false to use
     * {@link #getRefine()}.  Default is true.
     */
    public void setUseRefineDefaults(boolean useRefineDefaults) {
        boolean oldUseRefineDefaults = this.useRefineDefaults;
        this.useRefineDefaults = useRefineDefaults;
        firePropertyChange("useRefineDefaults", oldUseRefineDefaults, useRefineDefaults);
    }


    /**
     * Sets the maximum score.  Scores are normalized to a maximum score by
     * default.
     * @param maxScore The maximum score possible.
     * @see #getMaxScore()
     */
    public void setMaxScore(int maxScore) {
        int oldMaxScore = this.maxScore;
        this.maxScore = maxScore;
        firePropertyChange("maxScore", oldMaxScore, maxScore);
    }


    /**
     * Sets the minimum score.  Scores are normalized to a minimum score by
     * default.
     * @param minScore The minimum score possible.
     * @see #getMinScore()
     */
    public void setMinScore(int minScore) {
        int oldMinScore = this.minScore;
        this.minScore = minScore;
        firePropertyChange("minScore", oldMinScore, minScore);
    }


    /**
     * Sets the minimum peak count.
     * @param minPeakCount The minimum peak count.
     */
    public void setMinPeakCount(int minPeakCount) {
        int oldMinPeakCount = this.minPeakCount;
        this.minPeakCount = minPeakCount;
        firePropertyChange("minPeakCount", oldMinPeakCount, minPeakCount);
    }


    /**
     * Sets the aniso factor.
     */
    public void setAniso(int aniso) {
        int oldAniso = this.aniso;
        this.aniso = aniso;
        firePropertyChange("aniso", oldAniso, aniso);
    }


    /**
     * Sets the reso bins.
     * @param resoBins The reso bins.
     */
    public void setResoBins(int resoBins)
    throws PropertyVetoException {
        int oldResoBins = this.resoBins;

        // Zero is allowed; only negative counts are vetoed.
        if (resoBins < 0) {
            throwPropertyVetoException("Resolution bins must be greater than or equal to zero", "resoBins", new Integer(oldResoBins), new Integer(resoBins));
        }

        this.resoBins = resoBins;
        firePropertyChange("resoBins", oldResoBins, resoBins);
    }


    /**
     * Sets the high reso bins.
     */
    public void setHighResoBins(int highResoBins)
    throws PropertyVetoException {
        int oldHighResoBins = this.highResoBins;

        // Checked against the current resoBins, so when raising both, set resoBins first. Changing
        // resoBins afterwards does not recheck highResoBins or lowResoBins.
        if (highResoBins > this.getResoBins()) {
            throwPropertyVetoException("High resolution bins must be less than or equal to total resolution bins", "highResoBins", new Integer(oldHighResoBins), new Integer(highResoBins));
        }
        if (highResoBins < 0) {
            throwPropertyVetoException("High resolution bins must be greater than or equal to zero", "highResoBins", new Integer(oldHighResoBins), new Integer(highResoBins));
        }

        this.highResoBins = highResoBins;
        firePropertyChange("highResoBins", oldHighResoBins, highResoBins);
    }


    /**
     * Sets the low reso bins.
     */
    public void setLowResoBins(int lowResoBins)
    throws PropertyVetoException {
        int oldLowResoBins = this.lowResoBins;

        // Checked against resoBins alone, not against the sum with highResoBins.
        if (lowResoBins > this.getResoBins()) {
            throwPropertyVetoException("Low resolution bins must be less than or equal to total resolution bins", "lowResoBins", new Integer(oldLowResoBins), new Integer(lowResoBins));
        }
        if (lowResoBins < 0) {
            throwPropertyVetoException("Low resolution bins must be greater than or equal to zero", "lowResoBins", new Integer(oldLowResoBins), new Integer(lowResoBins));
        }

        this.lowResoBins = lowResoBins;
        firePropertyChange("lowResoBins", oldLowResoBins, lowResoBins);
    }


    /**
     * Sets the {@link Find} object used for doing a find in ranking.
     */
    public void setFind(Find find) {
        // setProcessingDirectory is not reapplied to the new object.
        Find oldFind = this.find;
        this.find = find;
        firePropertyChange("find", oldFind, find);
    }


    /**
     * Sets the {@link Index} object used for doing an indexing in ranking.
     */
    public void setIndex(Index index) {
        Index oldIndex = this.index;
        this.index = index;
        firePropertyChange("index", oldIndex, index);
    }


    /**
     * Sets the {@link Refine} object used for doing a refinement in ranking.
     */
    public void setRefine(Refine refine) {
        Refine oldRefine = this.refine;
        this.refine = refine;
        firePropertyChange("refine", oldRefine, refine);
    }
}
