package rentarel.ssi.jdtrektools.header;

import java.io.IOException;

import javax.imageio.stream.ImageInputStream;

import rentarel.ssi.jdtrektools.DtFormatException;
import rentarel.ssi.jdtrektools.DtHeader;

/**
 * This is not an operational image I/O plugin.
 */
public class SiemensHeaderSpi implements DtHeaderSpi {

    /**
     * This method is used to indicate that the siemens image plugin is supported.
     * @param stream - the stream to be read
     */
    public boolean supports(ImageInputStream stream) {
        byte[] buf = new byte[7];
        try {
            // Mark and reset are meant to leave the stream where it was for the next probe.
            stream.mark();
            stream.read(buf);
            stream.reset();
        } catch (IOException e) {
            // A read failure is printed, and the comparison then runs on whatever bytes are in the
            // buffer.
            e.printStackTrace();
        }
        return (new String(buf).startsWith("FORMAT"));
    }

    /**
     * This method is used to create a d*TREK style header from a Siemens style header.
     * @param stream - a stream with knowledge of the Siemens header
     * @return the new D*TREK style header
     * @throws DtFormatException if something can not be interpreted from the header
     */
    public DtHeader create(ImageInputStream stream) throws DtFormatException {
        // Always returns null; no header is ever built from a Siemens stream.
        return null;
    }

}
