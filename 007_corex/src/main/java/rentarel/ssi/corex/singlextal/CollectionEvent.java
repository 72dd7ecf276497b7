package rentarel.ssi.corex.singlextal;

import java.io.File;
import java.util.Date;
import java.util.EventObject;

/**
 * An event that describes changes in the state of a collection
 * (instrument).
 *
 * @see CollectionAdapter
 * @see CollectionListener
 * @see Instrument
 */
public class CollectionEvent extends EventObject
{
    /**
     * Which fields are set depends on the constructor. Unset ones stay null, -1 or false.
     */
    private final Scan scan;
    private final File file;
    private final Date imageFinish;
    private final Date scanFinish;
    private final int imageNumber;
    private final boolean complete;

    /**
     * No image number is known here, so getImageNumber returns -1 and isComplete returns false.
     */
    public CollectionEvent(Instrument source, Scan scan)
    {
        super(source);
        this.scan = scan;
        this.file = null;
        this.imageFinish = null;
        this.scanFinish = null;
        this.imageNumber = -1;  // unknown number
        this.complete = false;
    }

    public CollectionEvent(Instrument source, Scan scan, int imageNumber)
    {
        super(source);
        this.scan = scan;
        this.file = null;
        this.imageFinish = null;
        this.scanFinish = null;
        this.imageNumber = imageNumber;
        // Complete only for the last image of the scan. For example, start 1 with 90 images
        // completes at image 90.
        this.complete = imageNumber ==
                        scan.getStartImageNumber().intValue() + scan.getNumImages().intValue() - 1;
    }

    public CollectionEvent(Instrument source, Scan scan, File imageFile)
    {
        super(source);
        this.scan = scan;
        this.file = imageFile;
        this.imageFinish = null;    // no data
        this.scanFinish = null;    // no data

        // Deduce the image number from the image filename.
        this.imageNumber = scan.getTemplate().getSeqNum(file);
        this.complete = false;
    }

    /**
     * This form carries finish times, but isComplete is always false whatever the image number.
     */
    public CollectionEvent(Instrument source, Scan scan, Date imageDate, Date scanDate, File imageFile, int imageNumber)
    {
        super(source);
        this.scan = scan;
        this.file = imageFile;
        this.imageFinish = imageDate;
        this.scanFinish = scanDate;
        this.imageNumber = imageNumber;
        this.complete = false;
    }

    public Scan getScan()
    {
        return scan;
    }

    /**
     * @return the collected image file, or null if unknown.
     */
    public File getImageFile()
    {
        return file;
    }

    public Date getImageFinish()
    {
        return imageFinish;
    }

    /**
     * @return image number of image just collected, -1 if unknown.
     */
    public int getImageNumber()
    {
        return imageNumber;
    }

    public Date getScanFinish()
    {
        return scanFinish;
    }

    public boolean isComplete()
    {
        return complete;
    }

    /**
     * @return the instrument associated with this collection event.
     */
    public Instrument getInstrument()
    {
        // The cast holds because every constructor takes an Instrument as source.
        return (Instrument) getSource();
    }
}
