/*
 * Holds the settings for the dtrefine step as bean properties and turns them into a run script.
 * getRunScript builds the argument list in order: program name, header, then the image list or a
 * reflection file depending on the reflection source, then resolution, the optional -rank flag and
 * the options from addStandardOptions. Each setter fires a property change with the old and new
 * values, and the object-valued setters reject null. Header scan template updates apply only when
 * reflections come from images.
 */
package rentarel.ssi.dtrek.refine;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedList;

import rentarel.ssi.core.util.MutableFile;
import rentarel.ssi.corex.singlextal.FilesPreset;
import rentarel.ssi.corex.singlextal.ScanTemplate;
import rentarel.ssi.dtrek.DtrekUtilities;
import rentarel.ssi.dtrek.ImageStep;
import rentarel.ssi.jdtrektools.DtFormatException;
import rentarel.ssi.singlextal.StepUtilities;
import rentarel.ssi.singlextal.sample.ImageDirectory;

/**
 * The JavaBean implementation of Refine step.
 *
 */
public class Refine extends ImageStep {

    private File reflectionFile = new File("dtfind.ref");
    private ReflectionSource reflectionSource = ReflectionSource.IMAGES;
    private Parameters parameters;
    private double sigma;
    private double xDist;
    private double yDist;
    private double rotDist;
    private int numCycles;
    private boolean rank;

    /**
     * Creates a new Refine.
     */
    public Refine() {
        super("Refine",true);
        // A fresh tree starts with every box checked, so -display defaults to "+All".
        parameters = Parameters.createAll(new MutableFile());
        sigma = 5;
        xDist=0.5;
        yDist=0.5;
        rotDist=1.0;
        numCycles=100;
        rank = false;
        // Presets the step to the first ten files.
        setPreset(new FilesPreset.FirstNFiles(10));
    }

    protected File getDefaultHeader() {
        return new File("dtrefine.head");
    }

    public ScanTemplate getDefaultTemplate(ImageDirectory imageDirectory) {
        return StepUtilities.getFirstCollectTemplate(imageDirectory);
    }

    /**
     * Executes the step
     */
    public void run() {
        super.run();
        // The image update runs only after the base step's run returns.
        RefineImageUpdate.update(this);
    }

    protected void updateHeaderScanTemplate() {
        // When a reflection file is the source, the header scan template is left unchanged.
        if (getReflectionSource() == ReflectionSource.IMAGES) {
            try {
                super.updateHeaderScanTemplate();
            } catch (FileNotFoundException fnfe) {
                // Checked exceptions from the base call are rethrown unchecked with their cause
                // kept, since this override declares none.
                throw new RuntimeException(fnfe.getMessage(),fnfe);
            } catch (IOException ioe) {
                throw new RuntimeException(ioe.getMessage(),ioe);
            } catch (DtFormatException dfe) {
                throw new RuntimeException(dfe.getMessage(),dfe);
            }
        }
    }

    public String getRunScript() {
        LinkedList args = new LinkedList();
        args.add("dtrefine");
        args.add(getHeader());
        if (getReflectionSource() == ReflectionSource.IMAGES) {
           args.add(DtrekUtilities.toDtrekString(getImages()));
        } else if (getReflectionSource() == ReflectionSource.REFLECTION_FILE) {
           args.add(getReflectionFile());
        } else {
           // Only images and a reflection file are handled; any other source value is rejected.
           throw new IllegalStateException();
        }
        addResln(args);

        if (getRank()) args.add("-rank");
        // With the defaults this appends -display +All -sigma 5.0 -rej 0.5 0.5 1.0 -cycles 100
        // -go.
        addStandardOptions(args);

        return StepUtilities.createScript(args);
    }

    /**
     * Adds the standard refine options to the step
     *
     * @param list the list
     */
    public void addStandardOptions(final LinkedList list) {
        list.add("-display");
        // The display flags are the selection tree's collapsed string, which is empty when nothing
        // is checked.
        list.add(getParameters().getCmdLine());
        list.add("-sigma");
        list.add(String.valueOf(getSigma()));
        list.add("-rej");
        // -rej takes three values in this order: x, y and rotation distance.
        list.add(String.valueOf(getXDist()));
        list.add(String.valueOf(getYDist()));
        list.add(String.valueOf(getRotDist()));
        list.add("-cycles");
        list.add(String.valueOf(getNumCycles()));
        list.add("-go");
    }

    public Parameters getParameters() {
        return parameters;
    }

    public File getReflectionFile() {
        return reflectionFile;
    }

    public ReflectionSource getReflectionSource() {
        return reflectionSource;
    }

    public double getRotDist() {
        return rotDist;
    }

    public double getSigma() {
        return sigma;
    }

    public double getXDist() {
        return xDist;
    }

    public double getYDist() {
        return yDist;
    }

    public int getNumCycles() {
        return numCycles;
    }
    
    public boolean getRank() {
        return rank;
    }

    public void setParameters(Parameters parameters) {
        // Rejecting null lets getRunScript always call getCmdLine.
        if(parameters==null)
            throw new IllegalArgumentException();
        Parameters old = this.parameters;
        this.parameters = parameters;
        firePropertyChange("parameters",old,parameters);
    }

    public void setReflectionFile(File reflectionFile) {
        if(reflectionFile==null)
            throw new IllegalArgumentException();
        File old = this.reflectionFile;
        this.reflectionFile = reflectionFile;
        firePropertyChange("reflectionFile",old,reflectionFile);
    }

    public void setReflectionSource(ReflectionSource reflectionSource) {
        if(reflectionSource==null)
            throw new IllegalArgumentException();
        ReflectionSource old = this.reflectionSource;
        this.reflectionSource = reflectionSource;
        firePropertyChange("reflectionSource",old,reflectionSource);
    }

    public void setRotDist(double rotDist) {
        double old = this.rotDist;
        this.rotDist = rotDist;
        // Primitive values are boxed for the event.
        firePropertyChange("rotDist",new Double(old),new Double(rotDist));
    }

    public void setSigma(double sigma) {
        double old = this.sigma;
        this.sigma = sigma;
        firePropertyChange("sigma",new Double(old),new Double(sigma));
    }

    public void setXDist(double xDist) {
        double old = this.xDist;
        this.xDist = xDist;
        // The name XDist matches what bean introspection derives from getXDist, because a name
        // beginning with two capitals is not decapitalized.
        firePropertyChange("XDist",new Double(old),new Double(xDist));
    }

    public void setYDist(double yDist) {
        double old = this.yDist;
        this.yDist = yDist;
        firePropertyChange("YDist",new Double(old),new Double(yDist));
    }

    public void setNumCycles(final int numCycles) {
        final int old = this.numCycles;
        this.numCycles = numCycles;
        firePropertyChange("numCycles",old,numCycles);
    }
    
    public void setRank(final boolean rank) {
        final boolean old = this.rank;
        this.rank = rank;
        firePropertyChange("rank",old,rank);
    }
}
