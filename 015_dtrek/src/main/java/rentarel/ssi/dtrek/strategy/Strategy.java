/*
 * Configures and runs the dtmultistrategy program as a d*TREK step, keeping its options as bound
 * properties that fire change events. getRunScript turns the options into the command line; run
 * updates header scans when a scan factory exists, lets the base step run the program, then
 * writeOutputFile reads dtmultistrategy.head, applies the stored scan template and writes the
 * schedule as XML. The template schedule is stored and restored as XML through
 * get/setTemplateScheduleXml, both of which need the scan factory that getScanFactory builds once
 * from goniometers.configuration or from one-axis fallbacks.
 */
package rentarel.ssi.dtrek.strategy;

import java.beans.ExceptionListener;
import java.beans.XMLDecoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedList;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

import rentarel.ssi.core.Main;
import rentarel.ssi.core.util.Units;
import rentarel.ssi.corex.instr.Axis;
import rentarel.ssi.corex.instr.GonioConfig;
import rentarel.ssi.corex.singlextal.DefaultScanFactory;
import rentarel.ssi.corex.singlextal.DefaultScanXmlCodec;
import rentarel.ssi.corex.singlextal.Scan;
import rentarel.ssi.corex.singlextal.ScanFactory;
import rentarel.ssi.corex.singlextal.ScanTemplate;
import rentarel.ssi.corex.singlextal.ScanXmlCodec;
import rentarel.ssi.corex.singlextal.Schedule;
import rentarel.ssi.dtrek.DtrekStep;
import rentarel.ssi.jdtrektools.DtHeader;
import rentarel.ssi.jdtrektools.ScanCodec;
import rentarel.ssi.singlextal.StepUtilities;
import rentarel.ssi.singlextal.sample.ProcessingDirectory;

public final class Strategy extends DtrekStep
{
    private static final Logger LOGGER = Logger.getLogger(Strategy.class);

    /**
     * Values for distanceType: AUTO adds the automatic-distance options to the command, EXPLICIT a
     * fixed distance, INHERIT neither.
     */
    public static final int AUTO = 0;
    public static final int EXPLICIT = 1;
    public static final int INHERIT = 2;

	public static final double VERY_FAST = 0.3;
	public static final double FAST = 0.6;
	public static final double ACCURATE = 1;
	
	
    /**
     * One-axis fallback configurations, so a scan factory exists when no goniometer file can be
     * read.
     */
    private static final GonioConfig DEFAULT_CRYS_GONIO=
        new GonioConfig("Default crystal goniometer",
            new Axis[] {
                new Axis("Phi", Axis.ROT, Units.DEGREES),
            });
    
    private static final GonioConfig DEFAULT_DET_GONIO=
        new GonioConfig("Default detector goniometer",
            new Axis[] {
                new Axis("Distance", Axis.TRANS, Units.MM),
            });
    
    /**
     * Defaults go straight into the command line; for example rotMin 0 and rotMax 360 become the
     * arguments -rot 0.0 360.0, since String.valueOf prints doubles with a decimal point.
     */
    private double minCompleteness = 99;
    private boolean useMinRedundancy = false;
    private double minRedundancy = 0;
    private double scaleFactor = 0.3;
    private double rotMin = 0;
    private double rotMax = 360;
    private boolean usePreviousReflectionFile = false;
    /**
     * Relative names: previousReflectionFile is passed to the command as given, while outputFile
     * is resolved against the sample directory in writeOutputFile.
     */
    private File previousReflectionFile = new File("dtfind.ref");
    private File outputFile = new File("dtstrategy.sch");
    /**
     * The INHERIT default adds no distance option, so unless changed the command carries neither
     * -autodist nor -distance.
     */
    private int distanceType = INHERIT;
    private int minSeparation = 10;
    private boolean useDistLimits = false;
    private double distLimitMin = 0;
    private double distLimitMax = 0;
    private double explicitDist = 100;
    
    /**
     * Only the first scan's template is used, set on every scan written by writeOutputFile; an
     * empty template schedule leaves the scans as read.
     */
    private Schedule templateSchedule = new Schedule();

    private ScanFactory scanFactory = null;
    /**
     * Set before the configuration file is read, so later calls return the stored factory and
     * never retry the file.
     */
    private boolean scanFactoryInitialized = false;

    public Strategy()
    {
        super("Strategy");
    }

    protected File getDefaultHeader()
    {
    	return new File("dtrefine.head");
    }

    /**
     * Order matters: header scans are updated before the base step runs, and the output is written
     * only after it returns, because writeOutputFile reads dtmultistrategy.head from the
     * processing directory.
     */
    public void run()
    {
        if ( getScanFactory() != null ) {
            updateHeaderScans();
        }
        
        super.run();
        writeOutputFile();
    }

    public void updateHeaderScans() {}
    
    public void writeOutputFile()
    {
        // The input header is always dtmultistrategy.head in the processing directory's absolute
        // path, independent of getHeader.
        ProcessingDirectory processingDirectory = getProcessingDirectory();
        File mainHeadFile = new File(
            processingDirectory.getAbsoluteDirectory(),
            "dtmultistrategy.head");

        File outputFile = this.outputFile;
        // Relative output names resolve against the sample directory, so the default
        // dtstrategy.sch is written there, not in the processing directory.
        if(!outputFile.isAbsolute()) {
        	outputFile = new File(
        		processingDirectory.getSampleDirectory(),
        		outputFile.toString());
        }

        try {
            //Get the Schedule from the main head file
            DtHeader headerFile = DtHeader.readHeader(mainHeadFile);
            Schedule schedule = ScanCodec.createSchedule(headerFile);
            
            // If there's a template, apply it to each scan in the schedule
            if(templateSchedule.size() > 0) {
                // The first template scan's template is set on every scan of the schedule read
                // from the header.
                ScanTemplate scanTemplate = templateSchedule.get(0).getTemplate();
                for(int ii = 0; ii < schedule.size(); ii++) {
                    schedule.get(ii).setTemplate(scanTemplate);
                }
            }

            //Write the schedule contents to the output file
            if(schedule.size() <= 0) {
            	// Thrown into the catch below, which fails the step.
            	throw new IllegalStateException(
					"There were no valid scans in the output header file");
			}
            
            // The first scan's goniometer configurations build the factory that encodes the whole
            // schedule.
            Scan scan = schedule.get(0);
            GonioConfig crysConfig = scan.getCrysGonio().getGonioConfig();
            GonioConfig detConfig = scan.getDetGonio().getGonioConfig();

            ScanXmlCodec codec = new DefaultScanXmlCodec(
                    new DefaultScanFactory(crysConfig, detConfig));
            codec.toXml(schedule, outputFile);
        } catch(Exception exception) {
            // Any failure in reading, converting or writing is logged and rethrown as a
            // RuntimeException that keeps the original message and cause.
            LOGGER.error("Unable to write strategy result", exception);
            throw new RuntimeException("Unable to write strategy result: " + exception.getMessage(), exception);
        }
    }

    /**
     * Returns the custom command when one is set, otherwise builds the dtmultistrategy command.
     * With defaults it starts dtmultistrategy, the header, -rot 0.0 360.0, -cmin 99.0, -scale 0.3;
     * each optional group is appended only when its switch is on, in the order below.
     */
    public String getRunScript()
    {
        if( isCustom() )
            return getCustomCommand();

        // Raw list holding strings and, for -prev, the File itself; StepUtilities.createScript
        // turns the elements into the script.
        LinkedList cmd = new LinkedList();
        cmd.add("dtmultistrategy");
        cmd.add(getHeader());
        cmd.add("-rot");
        cmd.add(String.valueOf(getRotMin()));
        cmd.add(String.valueOf(getRotMax()));
        cmd.add("-cmin");
        cmd.add(String.valueOf(getMinCompleteness()));
        cmd.add("-scale");
        cmd.add(String.valueOf(getScaleFactor()));

        if( getUseMinRedundancy() ) {
            cmd.add("-rmin");
            cmd.add(String.valueOf(getMinRedundancy()));
        }

        if( getUsePreviousReflectionFile() ) {
            cmd.add("-prev");
            cmd.add(getPreviousReflectionFile());
        }
        // addResln appends its options at this point, after -prev and before the distance options.
        addResln(cmd);

        if( getDistanceType() == AUTO ) {
            cmd.add("-autodist");
            cmd.add(String.valueOf(getMinSeparation()));

            // Distance limits are used only in AUTO mode; in EXPLICIT mode they are ignored.
            if( getUseDistLimits() ) {
                cmd.add("-distlimits");
                cmd.add(String.valueOf(getDistLimitMin()));
                cmd.add(String.valueOf(getDistLimitMax()));
            }
        }
        else if( getDistanceType() == EXPLICIT ) {
            cmd.add("-distance");
            cmd.add(String.valueOf(getExplicitDist()));
        }

        return StepUtilities.createScript(cmd);
    }

    /**
     * Reads the crystal configuration then the detector configuration, in that order, from
     * goniometers.configuration in the directory named by the config.dir system property.
     */
    public ScanFactory getScanFactory()
    {
        if (scanFactoryInitialized)
        {
            return scanFactory;
        }
        scanFactoryInitialized = true;
        // The configuration file is read only while scanFactory is null; a missing file leaves the
        // fallback configurations and is logged at debug level.
        if (scanFactory == null) {
            try {
            	File configFile = new File(
                    System.getProperty("config.dir"),
                    "goniometers.configuration");
                // The decoder gets this step as owner and the application class loader for
                // resolving classes; decoding errors reported through the listener are only
                // logged.
                XMLDecoder decoder =
                    new XMLDecoder(
                        new FileInputStream(configFile), this, new ExceptionListener()
                        {
                            public void exceptionThrown( Exception e )
                            {
                                LOGGER.warn("Unable to decode goniometers.configuration", e);
                            }
                        }, Main.getClassLoader());
                try {
                    // Fewer than two objects, or objects of another type, raise a runtime
                    // exception, which the RuntimeException handler below turns into the one-axis
                    // fallback.
                    GonioConfig cgc = (GonioConfig) decoder.readObject();
                    GonioConfig dgc = (GonioConfig) decoder.readObject();

                    scanFactory = new DefaultScanFactory(cgc, dgc);
                } finally {
                    // Closed in finally so the stream is released even when decoding fails.
                    decoder.close();
                }
            }
            catch (FileNotFoundException e) {
            	LOGGER.debug("Could not read goniometers.configuration", e);
            	scanFactory = new DefaultScanFactory(DEFAULT_CRYS_GONIO, DEFAULT_DET_GONIO);
            }
            catch (RuntimeException e) {
            	LOGGER.warn("Could not read goniometers.configuration", e);
            	scanFactory = new DefaultScanFactory(DEFAULT_CRYS_GONIO, DEFAULT_DET_GONIO);
            }
        }
        return scanFactory;
    }

    public double getMinCompleteness()
    {
        return minCompleteness;
    }

    public double getMinRedundancy()
    {
        return minRedundancy;
    }

    public File getPreviousReflectionFile()
    {
        return previousReflectionFile;
    }

    public double getScaleFactor()
    {
        return scaleFactor;
    }

    public double getRotMin()
    {
        return rotMin;
    }

    public double getRotMax()
    {
        return rotMax;
    }

    public boolean getUseMinRedundancy() {
        return useMinRedundancy;
    }

    public boolean getUsePreviousReflectionFile()
    {
        return usePreviousReflectionFile;
    }

    public File getOutputFile()
    {
        return outputFile;
    }

    Schedule getTemplateSchedule()
    {
        return templateSchedule;
    }

    /**
     * Encodes templateSchedule with the scan factory into a byte buffer and returns its contents
     * in the platform charset; with no factory nothing is encoded, and an IOException is logged
     * instead of thrown.
     */
    public String getTemplateScheduleXml() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            ScanFactory factory = getScanFactory();
            if ( factory != null ) {
                new DefaultScanXmlCodec(factory).toXml(templateSchedule, stream);
            }
        }
        catch (IOException e) {
            Logger.getLogger(getClass()).warn("Unable to serialize schedule", e);
        }
        return stream.toString();
    }
    
    public int getDistanceType()
    {
        return distanceType;
    }

    public double getDistLimitMax()
    {
        return distLimitMax;
    }

    public double getDistLimitMin()
    {
        return distLimitMin;
    }

    public double getExplicitDist()
    {
        return explicitDist;
    }

    public int getMinSeparation() {
        return minSeparation;
    }

    public boolean getUseDistLimits() {
        return useDistLimits;
    }

    /**
     * Each setter stores the new value before firing the change with old and new values, so
     * listeners read the updated field; doubles are boxed for the event.
     */
    public void setMinCompleteness( double newMinCompleteness )
    {
        double oldMinCompleteness = minCompleteness;
        minCompleteness = newMinCompleteness;

        firePropertyChange(
            "minCompleteness",
            new Double(oldMinCompleteness),
            new Double(newMinCompleteness));
    }

    public void setMinRedundancy( double newMinRedundancy )
    {
        double oldMinRedundancy = minRedundancy;
        minRedundancy = newMinRedundancy;

        firePropertyChange(
            "minRedundancy",
            new Double(oldMinRedundancy),
            new Double(newMinRedundancy));
    }

    public void setPreviousReflectionFile( File newPreviousReflectionFile )
    {
        File oldPreviousReflectionFile = previousReflectionFile;
        previousReflectionFile = newPreviousReflectionFile;

        firePropertyChange(
            "previousReflectionFile",
            oldPreviousReflectionFile,
            newPreviousReflectionFile);
    }

    public void setScaleFactor( double newScaleFactor )
    {
        double oldScaleFactor = scaleFactor;
        scaleFactor = newScaleFactor;

        firePropertyChange(
            "scaleFactor",
            new Double(oldScaleFactor),
            new Double(newScaleFactor));
    }

    public void setRotMin( double newRotMin )
    {
        double oldRotMin = rotMin;
        rotMin = newRotMin;

        firePropertyChange(
            "rotMin",
            new Double(oldRotMin),
            new Double(newRotMin));
    }

    public void setRotMax( double newRotMax )
    {
        double oldRotMax = rotMax;
        rotMax = newRotMax;

        firePropertyChange(
            "rotMax",
            new Double(oldRotMax),
            new Double(newRotMax));
    }

    public void setUseMinRedundancy( boolean newUseMinRedundancy )
    {
        boolean oldUseMinRedundancy = useMinRedundancy;
        useMinRedundancy = newUseMinRedundancy;

        firePropertyChange(
            "useMinRedundancy",
            oldUseMinRedundancy,
            newUseMinRedundancy);
    }

    public void setUsePreviousReflectionFile(
        boolean newUsePreviousReflectionFile )
    {
        boolean oldUsePreviousReflectionFile = usePreviousReflectionFile;
        usePreviousReflectionFile = newUsePreviousReflectionFile;

        firePropertyChange(
            "usePreviousReflectionFile",
            oldUsePreviousReflectionFile,
            newUsePreviousReflectionFile);
    }

    public void setOutputFile( File newOutputFile )
    {
        File oldOutputFile = outputFile;
        outputFile = newOutputFile;

        firePropertyChange("outputFile", oldOutputFile, newOutputFile);
    }

    /**
     * Decodes with the platform charset, matching getTemplateScheduleXml; on a parse or IO
     * failure, or with no factory, the previous template schedule is kept, and a null argument
     * throws NullPointerException from getBytes.
     */
    public void setTemplateScheduleXml(String scheduleXml) {
        ByteArrayInputStream stream =
            new ByteArrayInputStream(scheduleXml.getBytes());
        try {
            ScanFactory factory = getScanFactory();
            if ( factory != null ) {
                templateSchedule = 
                    new DefaultScanXmlCodec(factory).createScheduleFromXML(stream);
            }
        }
        catch (SAXException e) {
            Logger.getLogger(getClass()).warn("Unable to de-serialize schedule XML", e);
        }
        catch (IOException e) {
            Logger.getLogger(getClass()).warn("Unable to de-serialize schedule XML", e);
        }
    }
    
    /**
     * Expects AUTO, EXPLICIT or INHERIT; any other value makes getRunScript add no distance
     * option.
     */
    public void setDistanceType(int distanceType)
    {
        int oldDistanceType = this.distanceType;
        this.distanceType = distanceType;

        firePropertyChange("distanceType", oldDistanceType, distanceType);
    }

    public void setDistLimitMax(double distLimitMax)
    {
        double oldDistLimitMax = this.distLimitMax;
        this.distLimitMax = distLimitMax;

        firePropertyChange(
            "distLimitMax",
            new Double(oldDistLimitMax),
            new Double(distLimitMax));
    }

    public void setDistLimitMin(double distLimitMin)
    {
        double oldDistLimitMin = this.distLimitMin;
        this.distLimitMin = distLimitMin;

        firePropertyChange(
            "distLimitMin",
            new Double(oldDistLimitMin),
            new Double(distLimitMin));
    }

    public void setExplicitDist(double explicitDist)
    {
        double oldExplicitDist = this.explicitDist;
        this.explicitDist = explicitDist;

        firePropertyChange(
            "explicitDist",
            new Double(oldExplicitDist),
            new Double(explicitDist));
    }
    
    public void setMinSeparation(int minSeparation) {
        int oldMinSeparation = this.minSeparation;
        this.minSeparation = minSeparation;

        firePropertyChange(
            "minSeparation",
            oldMinSeparation,
            minSeparation);
    }

    public void setUseDistLimits(boolean useDistLimits) {
        boolean oldUseDistLimits = this.useDistLimits;
        this.useDistLimits = useDistLimits;

        firePropertyChange(
            "useDistLimits",
            oldUseDistLimits,
            useDistLimits);
    }
}
