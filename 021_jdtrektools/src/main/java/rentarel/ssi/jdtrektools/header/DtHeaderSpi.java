package rentarel.ssi.jdtrektools.header;

import javax.imageio.stream.ImageInputStream;

import rentarel.ssi.jdtrektools.DtFormatException;
import rentarel.ssi.jdtrektools.DtHeader;

/**
 * This interface is used to read header information.
 */
public interface DtHeaderSpi {
    /**
     * This method is used to indicate whether or not a particular header
     * type is supported.
     * @param stream - the stream containing the header information to be read
     * @return true if this header supports this type of information
     */
    public boolean supports(ImageInputStream stream);
	/**
	 * This method is used to create a new DtHeader from the corresponding stream.
	 * @param stream - the stream containing the header information to be used.
	 * @return the header.
	 * @throws DtFormatException if there is a problem creating the header
	 */
	public DtHeader create(ImageInputStream stream) throws DtFormatException;
}
