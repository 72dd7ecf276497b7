/*
 * Shows the last integrated image, overlaid with the merged profile-fit reflections, after a
 * dtintegrate process exits successfully. processStarted records the last image number from the
 * process arguments, and processFinished builds that image's path from the SCAN_TEMPLATE in the
 * output header.
 */
package rentarel.ssi.dtrek.integrate;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.log4j.Logger;

import rentarel.ssi.core.util.Sequence;
import rentarel.ssi.corex.singlextal.ScanTemplate;
import rentarel.ssi.dtrek.DtProcess;
import rentarel.ssi.dtrek.DtrekEvent;
import rentarel.ssi.dtrek.DtrekListener;
import rentarel.ssi.dtrek.DtrekProxy;
import rentarel.ssi.dtrek.swing.JProcessedImages;
import rentarel.ssi.jdtrektools.DtFormatException;
import rentarel.ssi.jdtrektools.DtHeader;

public class IntegrateImageUpdate implements DtrekListener
{
    private static final Logger LOGGER = Logger.getLogger(IntegrateImageUpdate.class);
    /**
     * Shared by every instance and set only by init, so init must run before any process events
     * arrive.
     */
    private static JProcessedImages IMAGE_UPDATE;
    private int lastImageNum;

    public IntegrateImageUpdate()
    {
        lastImageNum = -1;
    }

    public static void init(DtrekProxy dtProxy, JProcessedImages processImages)
    {
        IMAGE_UPDATE = processImages;
        dtProxy.addDtrekListener(DtProcess.DTINTEGRATE, new IntegrateImageUpdate());
    }

    public void processStarted(DtrekEvent evt)
    {
        Integrate integrate = new Integrate(evt.getArgs());
        Sequence seqs[] = integrate.getImages().toArray();
        // The end of the final sequence is used; for sequences 1-4 and 6-20 that is image 20.
        Sequence lastSeq = seqs[seqs.length - 1];
        lastImageNum = lastSeq.end();
    }

    public synchronized void processFinished(DtrekEvent evt)
    {
        // A failed run displays nothing.
        if(evt.getExitValue() != 0)
            return;
        File toDisplay = null;
        File log = new File(evt.getWorkingDirectory(), evt.getExe().getOutputFilename());
        try
        {
            // The process output file is read as a d*TREK header so that its SCAN_TEMPLATE entry
            // can be taken.
            DtHeader header = DtHeader.readHeader(log);
            ScanTemplate template = ScanTemplate.createFromTemplate(header.get("SCAN_TEMPLATE"));
            toDisplay = template.buildFile(lastImageNum);
        }
        catch(FileNotFoundException e)
        {
            LOGGER.warn("Unable to display last image with dtprofit.ref", e);
        }
        catch(IOException e)
        {
            LOGGER.warn("Unable to display last image with dtprofit.ref", e);
        }
        catch(DtFormatException e)
        {
            LOGGER.warn("Unable to display last image with dtprofit.ref", e);
        }
        // toDisplay stays null after any read failure, so display is skipped.
        if(toDisplay != null)
        {
            File reflnFile = new File(evt.getWorkingDirectory(), "dtprofit.ref");
            IMAGE_UPDATE.displayLater(toDisplay, reflnFile);
        }
    }
}
