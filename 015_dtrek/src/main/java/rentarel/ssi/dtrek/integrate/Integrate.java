/*
 * Configures a d*TREK integration step and turns its settings into a command script. updateHeader
 * writes one numbered header file per image sequence, and getRunScript emits one dtintegrate
 * command per sequence that names the matching file. Most fields map directly onto command-line
 * options, and every setter fires a property change carrying the old and new value. With more than
 * one sequence, each command writes its own numbered reflection files, and two trailing
 * dtreflnmerge commands combine them into single outputs.
 */
package rentarel.ssi.dtrek.integrate;

import java.beans.ExceptionListener;
import java.beans.IntrospectionException;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

import org.apache.log4j.Logger;

import rentarel.ssi.core.util.Sequence;
import rentarel.ssi.corex.recipe.RecipeContext;
import rentarel.ssi.corex.recipe.RecipeVariables;
import rentarel.ssi.corex.recipe.StepContext;
import rentarel.ssi.corex.recipe.StepOverrides;
import rentarel.ssi.corex.recipe.StepWrapper;
import rentarel.ssi.corex.singlextal.FilesPreset;
import rentarel.ssi.corex.singlextal.ScanDescriptor;
import rentarel.ssi.corex.singlextal.ScanSet;
import rentarel.ssi.corex.singlextal.ScanTemplate;
import rentarel.ssi.dtrek.DtrekModule;
import rentarel.ssi.dtrek.DtrekUtilities;
import rentarel.ssi.dtrek.ImageStep;
import rentarel.ssi.jdtrektools.DtFormatException;
import rentarel.ssi.jdtrektools.DtHeader;
import rentarel.ssi.jdtrektools.ScanCodec;
import rentarel.ssi.singlextal.StepUtilities;
import rentarel.ssi.singlextal.sample.ImageDirectory;
import rentarel.ssi.singlextal.sample.ProcessingDirectory;

public final class Integrate extends ImageStep
{
    private static final Logger LOGGER = Logger.getLogger(Integrate.class);
    /**
     * Mask used for the NONUNF_INFO header entry. A relative path is resolved against the
     * processing directory in updateHeader. If the resolved file is missing or is a directory, the
     * sequence's first image is used instead.
     */
    private File mask = new File("");
    private int windowWidth;
    private int windowHeight;
    private boolean automaticWindow;
    private int pad;
    /**
     * Emitted as "-batchprefix" only when non-empty, so setting an empty string drops the option
     * from every command.
     */
    private String batchPrefix = "1";
    private int imagesPerScaleBatch;
    private int imagesPerRefineBatch;
    private boolean profit = true;
    private int profitNumReflections;
    private int profitMaxImageRange;
    private double mosaicityModelMultiply;
    private double mosaicityModelAdd;
    private boolean ellipsoids;
    private boolean checkOverlaps;
    private double maxFractionOverlap;
    private int waitLimit;
    private boolean prerefine;
    private int prerefineNum;
    private boolean prefind;
    private int prefindNum;
    /**
     * Holds IceRing objects. Each ring adds "-ring min max" to every dtintegrate command, in list
     * order.
     */
    private ArrayList iceRings;

    /**
     * Builds a sample step over a collect scan and a screen scan and wraps it with a fresh recipe
     * context. It writes the wrapper as XML to standard output and then forces the JVM to exit.
     */
    public static void main(String[] args) throws IntrospectionException
    {
        // set descriptors
        ScanTemplate scanTemplate = ScanTemplate.createFromTemplate("C:/Data/CCD_AFC8/Cytidine/cytidine????.img");
        ScanDescriptor collect = new ScanDescriptor(scanTemplate, 1, 20);
        ScanSet collectSet = new ScanSet();
        collectSet.add(collect);
        ScanTemplate screenTemplate = ScanTemplate.createFromTemplate("C:/Data/CCD_AFC8/Cytidine/cytidine_screen????.img");
        ScanDescriptor screen = new ScanDescriptor(screenTemplate, 1, 4);
        collectSet.add(screen);
        ImageDirectory imageDirectory = new ImageDirectory("C:/Data/CCD_AFC8/Cytidine", collectSet);
        ProcessingDirectory processingDirectory = new ProcessingDirectory(new File("C:/"), imageDirectory);

        //set integrate
        Integrate integrate = new Integrate();
        FilesPreset.FirstNFiles preset = new FilesPreset.FirstNFiles(18);
        preset.setNumFiles(12);
        integrate.setPreset(preset);
        // The images and the template both come from the screen scan, so the encoded step covers
        // images 1 to 4 of that scan rather than the collect scan.
        integrate.setImages(screen.getSequenceString());
        integrate.setTemplate(screenTemplate);
        final RecipeVariables vars = new RecipeVariables();
        final RecipeContext context = new RecipeContext(vars);
        StepWrapper wrapper = new StepWrapper(integrate, new StepContext(context, new StepOverrides(vars)));

        XMLEncoder encoder = new XMLEncoder(System.out);
        // Encoding errors are only printed, so the XML output may be incomplete without the
        // program failing.
        encoder.setExceptionListener(new ExceptionListener () {
            public void exceptionThrown(Exception e) {
                e.printStackTrace();
            }
        });
        encoder.writeObject(wrapper);
        encoder.flush();
        encoder.close();
        System.exit(0);
    }

    /**
     * Defaults set here become the command-line values unless changed. For example,
     * automaticWindow being true makes the script pass "-window 0 0" instead of 50 50.
     */
    public Integrate()
    {
        super("Integrate", false);
        windowWidth = 50;
        windowHeight = 50;
        automaticWindow = true;
        pad = 1;
        imagesPerScaleBatch = 1;
        imagesPerRefineBatch = 4;
        profitNumReflections = 50;
        profitMaxImageRange = 7;
        mosaicityModelMultiply = 1.0;
        mosaicityModelAdd = 0.0;
        ellipsoids = false;
        checkOverlaps = true;
        maxFractionOverlap = 0.03;
        waitLimit = 3600;
        prerefine = true;
        prerefineNum = 2;
        prefind = false;
        prefindNum = 2;
        iceRings = new ArrayList();
    }

    /**
     * Builds a step from an argument array; IntegrateImageUpdate uses this to recover the image
     * sequences of a running process. The same defaults are assigned after the superclass
     * constructor returns.
     */
    public Integrate(String[] argString)
    {
        super("Integrate", argString, false);
        windowWidth = 50;
        windowHeight = 50;
        automaticWindow = true;
        pad = 1;
        imagesPerScaleBatch = 1;
        imagesPerRefineBatch = 4;
        profitNumReflections = 50;
        profitMaxImageRange = 7;
        mosaicityModelMultiply = 1.0;
        mosaicityModelAdd = 0.0;
        ellipsoids = false;
        checkOverlaps = true;
        maxFractionOverlap = 0.03;
        waitLimit = 3600;
        prerefine = true;
        prerefineNum = 2;
        prefind = false;
        prefindNum = 2;
        iceRings = new ArrayList();
    }

    /**
     * Input header name, relative. updateHeader resolves it through getHeaderAbsolute against the
     * processing directory.
     */
    protected File getDefaultHeader()
    {
        return new File("dtrefine.head");
    }

    /**
     * The headers are written once ImageStep.run has filled the images, before the script runs,
     * because the generated script reads dtintegrate.input.head.N. Custom runs skip this, so those
     * files must already be in place.
     */
    protected void updateHeaderScanTemplate()
        throws FileNotFoundException, IOException, DtFormatException
    {
        super.updateHeaderScanTemplate();
        updateHeader();
    }

    /**
     * For each image sequence, reads the input header and adds the detector nonuniformity entry
     * and the scan settings taken from the sequence's first image. It then sets an absolute
     * SCAN_TEMPLATE and writes the result next to the input header as dtintegrate.input.head.N,
     * with N counted from 1.
     */
    private void updateHeader()
    {
        ProcessingDirectory dir = getProcessingDirectory();
        File inputHeader = getHeaderAbsolute(dir.getAbsoluteDirectory());
        Sequence[] sequences = getImages().toArray();
        for(int i = 0; i < sequences.length; i++)
        {
            Sequence seq = sequences[i];
            try
            {
                File rHead = new File(inputHeader.getParentFile(), "dtintegrate.input.head." + (i + 1));
                // The input header is re-read for every sequence, so entries added for one
                // sequence never carry into the next file.
                DtHeader header = DtHeader.readHeader(inputHeader);
                ScanTemplate template = getResolvedTemplate();
                // Making the template absolute lets both the image read below and the
                // SCAN_TEMPLATE written to the header work regardless of the directory the command
                // runs in.
                if(!template.toFile().isAbsolute())
                    template = template.deriveAbsolute(dir.getImageDirectory().getAbsoluteDirectory());
                // The first image of the sequence serves as the sample image. For a sequence 5-20,
                // image 5 is built from the template.
                File testImage = template.buildFile(seq.start());
                String detName = "";
                // DETECTOR_NAMES supplies a prefix for the key. Without it, the key is plain
                // NONUNF_INFO.
                if(header.containsKey("DETECTOR_NAMES"))
                    detName = header.get("DETECTOR_NAMES");
                File mask = getMask();
                if(!mask.isAbsolute())
                    mask = new File(dir.getAbsoluteDirectory(), mask.toString());
                if(!mask.exists() || mask.isDirectory())
                    header.put(detName + "NONUNF_INFO", testImage.toString());
                else
                    header.put(detName + "NONUNF_INFO", mask.toString());
                // Copies the scan description read from the sample image's own header into the
                // header being written.
                ScanCodec.write(ScanCodec.create(DtHeader.readHeader(testImage)), header);
                header.put("SCAN_TEMPLATE", template.toString());
                header.write(rHead);
            }
            catch(FileNotFoundException e)
            {
                LOGGER.warn("Unable to update header nonunf information: " + e.getMessage());
            }
            catch (Exception e)
            {
                LOGGER.warn("Unable to update header nonunf information: ", e);
            }
        }
    }

    public ScanTemplate getDefaultTemplate(ImageDirectory imageDir)
    {
        return StepUtilities.getFirstCollectTemplate(imageDir);
    }

    /**
     * Builds a flat token list for StepUtilities.createScript. With two sequences the list is:
     * dtintegrate head.1 ... -display, "\0", dtintegrate head.2 ... -display, "\0", dtreflnmerge
     * dtintegrate1.ref dtintegrate2.ref dtintegrate.ref, "\0", dtreflnmerge dtprofit1.ref
     * dtprofit2.ref dtprofit.ref. With one sequence it is a single dtintegrate command with no
     * -ref options and no merges.
     */
    public String getRunScript()
    {
        LinkedList cl = new LinkedList();
        Sequence[] sequences = getImages().toArray();
        getHeader();
        for(int i = 0; i < sequences.length; i++)
        {
            Sequence seq = sequences[i];
            cl.add("dtintegrate");
            // The name must match the numbering used in updateHeader, where sequence index i maps
            // to file i + 1.
            cl.add(new File("dtintegrate.input.head." + (i + 1)));
            // The sequence is converted to the image range argument d*TREK expects.
            cl.add(DtrekUtilities.toDtrekString(seq));
            addResln(cl);
            cl.add("-window");
            // Automatic windowing is expressed as a window of 0 by 0. The width and height fields
            // are ignored in that case.
            if(getAutomaticWindow())
            {
                cl.add("0");
                cl.add("0");
            }
            else
            {
                cl.add(String.valueOf(getWindowWidth()));
                cl.add(String.valueOf(getWindowHeight()));
            }
            // Per-sequence reflection outputs are named only when they will be merged at the end;
            // otherwise dtintegrate keeps its own output names.
            if(sequences.length > 1)
            {
                cl.add("-ref");
                cl.add("dtintegrate" + (i + 1) + ".ref");
            }
            cl.add("-pad");
            cl.add(String.valueOf(getPad()));
            cl.add("-batch");
            // Two values follow -batch: images per scale batch, then images per refine batch, so
            // the default gives "-batch 1 4".
            cl.add(String.valueOf(getImagesPerScaleBatch()));
            cl.add(String.valueOf(getImagesPerRefineBatch()));
            if(getBatchPrefix().length() > 0)
            {
                cl.add("-batchprefix");
                cl.add(getBatchPrefix());
            }
            cl.add("-profit");
            cl.add(String.valueOf(getProfitNumReflections()));
            cl.add(String.valueOf(getProfitMaxImageRange()));
            if(sequences.length > 1)
            {
                cl.add("-ref_profit");
                cl.add("dtprofit" + (i + 1) + ".ref");
            }
            cl.add("-mosaicitymodel");
            cl.add(String.valueOf(getMosaicityModelMultiply()));
            cl.add(String.valueOf(getMosaicityModelAdd()));
            if(getEllipsoids())
                cl.add("-ellipsoids");
            // The overlap fraction is passed only when overlap checking is on. Otherwise
            // maxFractionOverlap has no effect.
            if(getCheckOverlaps())
            {
                cl.add("-checkoverlaps");
                cl.add(String.valueOf(getMaxFractionOverlap()));
            }
            cl.add("-wait");
            cl.add(String.valueOf(getWaitLimit()));
            if(getPrerefine())
            {
                cl.add("-prerefine");
                cl.add(String.valueOf(getPrerefineNum()));
            }
            if(getPrefind())
            {
                cl.add("-prefind");
                cl.add(String.valueOf(getPrefindNum()));
            }
            for(int j = 0; j < iceRings.size(); j++)
            {
                cl.add("-ring");
                IceRing ring = (IceRing)iceRings.get(j);
                cl.add(String.valueOf(ring.getMin()));
                cl.add(String.valueOf(ring.getMax()));
            }
            cl.add("-socketport");
            cl.add(String.valueOf(DtrekModule.DTREK_PORT));
            cl.add("-display");
            // A "\0" token separates each command from the next. None follows the last
            // dtintegrate, because each merge block adds its own separator first.
            if(i < sequences.length - 1)
                cl.add("\0");
        }
        // Merges the numbered integration reflection files, in sequence order, into
        // dtintegrate.ref.
        if(sequences.length > 1)
        {
            cl.add("\0");
            cl.add("dtreflnmerge");
            for(int i = 0; i < sequences.length; i++)
                cl.add("dtintegrate" + (i + 1) + ".ref");
            cl.add("dtintegrate.ref");
        }
        // Merges the numbered profile-fit reflection files into dtprofit.ref, which
        // IntegrateImageUpdate later displays.
        if(sequences.length > 1)
        {
            cl.add("\0");
            cl.add("dtreflnmerge");
            for(int i = 0; i < sequences.length; i++)
                cl.add("dtprofit" + (i + 1) + ".ref");
            cl.add("dtprofit.ref");
        }
        return StepUtilities.createScript(cl);
    }

    protected boolean alwaysUpdateTemplateOnFileSetChange()
    {
        return true;
    }

    public File getMask()
    {
        return mask;
    }

    public boolean getAutomaticWindow()
    {
        return automaticWindow;
    }

    public String getBatchPrefix()
    {
        return batchPrefix;
    }

    public int getImagesPerRefineBatch()
    {
        return imagesPerRefineBatch;
    }

    public int getImagesPerScaleBatch()
    {
        return imagesPerScaleBatch;
    }

    public int getPad()
    {
        return pad;
    }

    public int getWindowHeight()
    {
        return windowHeight;
    }

    public int getWindowWidth()
    {
        return windowWidth;
    }

    public int getProfitMaxImageRange()
    {
        return profitMaxImageRange;
    }

    public int getProfitNumReflections()
    {
        return profitNumReflections;
    }

    public double getMosaicityModelAdd()
    {
        return mosaicityModelAdd;
    }

    public double getMosaicityModelMultiply()
    {
        return mosaicityModelMultiply;
    }

    public boolean getEllipsoids()
    {
        return ellipsoids;
    }

    public boolean getCheckOverlaps()
    {
        return checkOverlaps;
    }

    public double getMaxFractionOverlap()
    {
        return maxFractionOverlap;
    }

    public int getWaitLimit()
    {
        return waitLimit;
    }

    public boolean getPrerefine()
    {
        return prerefine;
    }

    public int getPrerefineNum()
    {
        return prerefineNum;
    }

    public boolean getPrefind()
    {
        return prefind;
    }

    public int getPrefindNum()
    {
        return prefindNum;
    }

    /**
     * Returns a new array on each call, so changing it does not change the step.
     */
    public IceRing[] getIceRings()
    {
        return (IceRing[])iceRings.toArray(new IceRing[iceRings.size()]);
    }

    /**
     * An index outside the list throws IndexOutOfBoundsException from the ArrayList.
     */
    public IceRing getIceRings(int index)
    {
        return (IceRing)iceRings.get(index);
    }

    /**
     * Like the other setters, this stores the new value before firing, so listeners reading the
     * step see the new value.
     */
    public void setMask(File mask)
    {
        File old = this.mask;
        this.mask = mask;
        firePropertyChange("mask", old, mask);
    }

    public void setAutomaticWindow(boolean automaticWindow)
    {
        boolean old = this.automaticWindow;
        this.automaticWindow = automaticWindow;
        firePropertyChange("automaticWindow", old, this.automaticWindow);
    }

    public void setBatchPrefix(String batchPrefix)
    {
        String old = this.batchPrefix;
        this.batchPrefix = batchPrefix;
        firePropertyChange("batchPrefix", old, this.batchPrefix);
    }

    public void setImagesPerRefineBatch(int imagesPerRefineBatch)
    {
        int old = this.imagesPerRefineBatch;
        this.imagesPerRefineBatch = imagesPerRefineBatch;
        firePropertyChange("imagesPerRefineBatch", old, this.imagesPerRefineBatch);
    }

    public void setImagesPerScaleBatch(int imagesPerScaleBatch)
    {
        int old = this.imagesPerScaleBatch;
        this.imagesPerScaleBatch = imagesPerScaleBatch;
        firePropertyChange("imagesPerScaleBatch", old, this.imagesPerScaleBatch);
    }

    public void setPad(int pad)
    {
        int old = this.pad;
        this.pad = pad;
        firePropertyChange("pad", old, this.pad);
    }

    public void setWindowHeight(int windowHeight)
    {
        int old = this.windowHeight;
        this.windowHeight = windowHeight;
        firePropertyChange("windowHeight", old, this.windowHeight);
    }

    public void setWindowWidth(int windowWidth)
    {
        int old = this.windowWidth;
        this.windowWidth = windowWidth;
        firePropertyChange("windowWidth", old, this.windowWidth);
    }

    public void setProfitMaxImageRange(int pfitMaxImageRange)
    {
        int old = this.profitMaxImageRange;
        this.profitMaxImageRange = pfitMaxImageRange;
        firePropertyChange("profitMaxImageRange", old, this.profitMaxImageRange);
    }

    public void setProfitNumReflections(int profitNumReflections)
    {
        int old = this.profitNumReflections;
        this.profitNumReflections = profitNumReflections;
        firePropertyChange("profitNumReflections", old, this.profitNumReflections);
    }

    public void setMosaicityModelAdd(double mosaicityModelAdd)
    {
        double old = this.mosaicityModelAdd;
        this.mosaicityModelAdd = mosaicityModelAdd;
        // Double values are boxed explicitly before they are passed to firePropertyChange.
        firePropertyChange("mosaicityModelAdd", new Double(old), new Double(this.mosaicityModelAdd));
    }

    public void setMosaicityModelMultiply(double mosaicityModelMultiply)
    {
        double old = this.mosaicityModelMultiply;
        this.mosaicityModelMultiply = mosaicityModelMultiply;
        firePropertyChange("mosaicityModelMultiply", new Double(old), new Double(this.mosaicityModelMultiply));
    }

    public void setEllipsoids(boolean ellipsoids)
    {
        boolean old = this.ellipsoids;
        this.ellipsoids = ellipsoids;
        firePropertyChange("ellipsoids", old, this.ellipsoids);
    }

    public void setCheckOverlaps(boolean checkOverlaps)
    {
        boolean old = this.checkOverlaps;
        this.checkOverlaps = checkOverlaps;
        firePropertyChange("checkOverlaps", old, this.checkOverlaps);
    }

    public void setMaxFractionOverlap(double maxFractionOverlap)
    {
        double old = this.maxFractionOverlap;
        this.maxFractionOverlap = maxFractionOverlap;
        firePropertyChange("maxFractionOverlap", new Double(old), new Double(this.maxFractionOverlap));
    }

    public void setWaitLimit(int waitLimit)
    {
        int old = this.waitLimit;
        this.waitLimit = waitLimit;
        firePropertyChange("waitLimit", old, this.waitLimit);
    }

    public void setPrerefine(boolean prerefine)
    {
        boolean old = this.prerefine;
        this.prerefine = prerefine;
        firePropertyChange("prerefine", old, this.prerefine);
    }

    public void setPrerefineNum(int prerefineNum)
    {
        int old = this.prerefineNum;
        this.prerefineNum = prerefineNum;
        firePropertyChange("prerefineNum", new Integer(old), new Integer(this.prerefineNum));
    }

    public void setPrefind(boolean prefind)
    {
        boolean old = this.prefind;
        this.prefind = prefind;
        firePropertyChange("prefind", old, this.prefind);
    }

    public void setPrefindNum(int prefindNum)
    {
        int old = this.prefindNum;
        this.prefindNum = prefindNum;
        firePropertyChange("prefindNum", new Integer(old), new Integer(this.prefindNum));
    }

    /**
     * The old and new arrays are separate snapshots, so listeners can compare them safely. The
     * fired values differ in length even though the list is changed in place.
     */
    public void addIceRing(IceRing ir)
    {
        IceRing oldValue[] = (IceRing[])iceRings.toArray(new IceRing[iceRings.size()]);
        iceRings.add(ir);
        firePropertyChange("iceRings", oldValue, (IceRing[])iceRings.toArray(new IceRing[iceRings.size()]));
    }

    public void removeIceRing(int i)
    {
        IceRing oldValue[] = (IceRing[])iceRings.toArray(new IceRing[iceRings.size()]);
        // Removing by index shifts later rings down one place, so their indices change.
        iceRings.remove(i);
        firePropertyChange("iceRings", oldValue, (IceRing[])iceRings.toArray(new IceRing[iceRings.size()]));
    }

    public void setIceRings(IceRing i[])
    {
        IceRing oldValue[] = (IceRing[])iceRings.toArray(new IceRing[iceRings.size()]);
        // The rings are copied into a new list, so later changes to the caller's array do not
        // reach the step. A null array throws NullPointerException from Arrays.asList.
        iceRings =  new ArrayList(Arrays.asList(i));
        firePropertyChange("iceRings", oldValue, (IceRing[])iceRings.toArray(new IceRing[iceRings.size()]));
    }

    public void setIceRings(IceRing ir, int i)
    {
        IceRing oldValue[] = (IceRing[])iceRings.toArray(new IceRing[iceRings.size()]);
        // Replaces an existing entry only. The index must already be within the list, so this
        // cannot append.
        iceRings.set(i, ir);
        firePropertyChange("iceRings", oldValue, (IceRing[])iceRings.toArray(new IceRing[iceRings.size()]));
    }
}
