package rentarel.ssi.jdtrektools.header;

import java.io.IOException;

import javax.imageio.stream.ImageInputStream;

import rentarel.ssi.jdtrektools.DtFormatException;
import rentarel.ssi.jdtrektools.DtHeader;
import rentarel.ssi.jdtrektools.header.mar.MarHeader;

/**
 * This class is used to read DtHeader information from a MAR image header.
 */
public class MarHeaderSpi implements DtHeaderSpi {

    /**
     * This method is used to indicate whether or not this given type of header is supported
     * by this class.  Namely this method simply checks for the presence of "mar" in the
     * correct location.
     * 
     * @param stream - the stream to be read
     * @return true if this type of header is supported
     */
    public boolean supports(ImageInputStream stream) {
        byte[] fmt;
        
        fmt = new byte[3];
        // Mark and reset return the stream to its starting position, so create() reads from the
        // same place.
        stream.mark();
        try {
            // Three offsets from the mark are probed: 124, then 124+3+1 = 128, then 128+3+76 =
            // 207.
            stream.skipBytes(124);
            // A short read leaves zero bytes in fmt, so the comparison fails for that offset.
            stream.read(fmt, 0, 3);
            // The match ignores case, so "MAR" also counts.
            if (new String(fmt).toLowerCase().equals("mar")) {
                stream.reset();
                return true;
            }
            fmt = new byte[3];
            stream.skipBytes(1);
            stream.read(fmt, 0, 3);
            if (new String(fmt).toLowerCase().equals("mar")) {
                stream.reset();
                return true;
            }
            fmt = new byte[3];
            stream.skipBytes(76);
            stream.read(fmt, 0, 3);
            if (new String(fmt).toLowerCase().equals("mar")) {
                stream.reset();
                return true;
            }
            stream.reset();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

	/**
	 * This method is used to create a new DtHeader from the MarHeaderData.
	 * 
	 * @param stream --&gt; the stream that is to be used to create
	 *                     the MarHeaderData record
	 * @return the header
	 * @throws DtFormatException if the number of bytes available in the stream
	 *         does not match the expected number of bytes or some other error
	 *         occurs with this stream.
	 */
	public DtHeader create(ImageInputStream stream) throws DtFormatException {
	    MarHeader mh = new MarHeader();
	    try {
            mh.read(stream);
            return create(mh);
        } catch (Exception e) {
            // Any exception, including runtime ones, is reported as a DtFormatException.
            throw new DtFormatException("Unable to read d*TREK header",e);
        }
	}
	
	public static DtHeader create(MarHeader record)
	throws DtFormatException {
		return new DtHeader(record.getMap());
	}

    public static void main(String[] args) {
    }
	
}
