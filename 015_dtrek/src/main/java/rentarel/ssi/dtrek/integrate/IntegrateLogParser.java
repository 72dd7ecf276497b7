/*
 * Reads dtintegrate log output and notifies listeners of each image as it is reported. An image
 * header line is followed by a "Name:" line that holds the image path, and the resulting event is
 * fired on the Swing event thread.
 */
package rentarel.ssi.dtrek.integrate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.EventListener;
import java.util.StringTokenizer;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import rentarel.ssi.dtrek.LogParser;

public class IntegrateLogParser extends LogParser
{
    private static final Logger LOGGER = Logger.getLogger(IntegrateLogParser.class);

    public static void main(String[] args)
    {
        try
        {
            IntegrateLogParser parser = new IntegrateLogParser(new FileInputStream("C:/Data/sampleuser/demo2/sample6/processing/dtintegrate.log"));
            parser.addLogListener(new IntegrateLogListener(){
                public void imageIntegrated(IntegrateLogEvent e)
                {
                    LOGGER.info(e.getImage());
                }
            });
            parser.start();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    public IntegrateLogParser(InputStream src)
    {
        super(src);
    }

    protected void fireImageIntegrated(File image)
    {
        // All registered listeners are scanned, but only IntegrateLogListener instances are
        // called. Each one receives the same event object.
        EventListener[] listenerList = listeners.getListenerList();
        IntegrateLogEvent event = new IntegrateLogEvent(this, image);
        for(int i = 0; i < listenerList.length; i++)
            if(listenerList[i] instanceof IntegrateLogListener)
                 ((IntegrateLogListener)listenerList[i]).imageIntegrated(event);
    }

    protected void parse()
        throws IOException
    {
    }
    
    private void parse(String line) throws IOException
    {
        // indexOf returning 0 means the line starts with one of the two image markers; the marker
        // appearing later in a line does not count.
        if(line.indexOf("IMAGE #: ") == 0 
          || line.indexOf("PRE-REFINE IMAGE #: ") == 0)
        {
            // The image is captured in a final variable so that the Runnable can fire the event
            // later on the event thread.
            final File image = parseImage();
            if(image != null)
                SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            fireImageIntegrated(image);
                        }
                    });
        }
    }
    
    /**
     * Reads the line after the marker. Its first token must be "Name:" and its second token is the
     * image path; otherwise it logs a warning and returns null.
     */
    private File parseImage() throws IOException
    {
        String line = readLine();
        StringTokenizer imageName = new StringTokenizer(line);
        String label = imageName.nextToken();
        File result = null;
        if(label.equals("Name:"))
        {
            String image = imageName.nextToken();
            result = new File(image);
        }
        else
            LOGGER.warn("dtintegrate output is invalid at line " + getLineNumber());
        // The next line is consumed whether or not a name was found, so parsing stays aligned with
        // the two-line block.
        line = readLine(); // skip the following line
        return result;
    }
}
