package rentarel.ssi.jdtrektools.header;

import java.io.IOException;
import java.io.InputStream;

import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * Utility to report the number of bytes in an .img header.
 */
public class DtHeaderNumBytes {
	
	//---------------------------------------------------------------------------
	//number of bytes to initially read in order to read the header.
	private static final int INIT_READ_LEN = 32;
	
	//---------------------------------------------------------------------------
	/**
	 * Return the HEADER_BYTES tag value from the file input stream.
	 * 
	 * @param is  the .img file input stream
	 * 
	 * @return the HEADER_BYTES tag value from the file
	 * @throws IOException     if an I/O or other error occurs
	 */
	public static int getNumBytes(InputStream is) throws IOException {
		// The stream is cached in memory so that the seek to 0 and the later reset work on a
		// stream that cannot seek by itself.
		return getNumBytes(new MemoryCacheImageInputStream(is));
	}
	
	//---------------------------------------------------------------------------
	/**
	 * Return the HEADER_BYTES tag value from the file input stream.
	 * 
	 * @param iis  the .img file input stream
	 * 
	 * @return the HEADER_BYTES tag value from the file
	 * @throws IOException     if the header is malformed or an I/O error occurs
	 */
	public static int getNumBytes(ImageInputStream iis) throws IOException {
		if(iis == null)
			throw new IllegalArgumentException("Header input stream is null");
		
		//read the start of the .img file, restoring the stream position afterwards
		final byte[] b = new byte[INIT_READ_LEN];
		iis.mark();
		// The header is read from byte 0 whatever the current position. A stream shorter than 32
		// bytes makes readFully throw EOFException.
		iis.seek(0);
		iis.readFully(b);
		iis.reset();
		
		String header = new String(b);
		final int equalsPos = header.indexOf("=");
		if(equalsPos > 0) {
			if(! header.substring(0, equalsPos).equals("{\nHEADER_BYTES"))
				throw new IOException("Image header format is incorrect: must start with \"{\\nHEADER_BYTES\"");
			// The value and its closing ';' must fall within the first 32 bytes. For example,
			// "{\nHEADER_BYTES=  512;" yields "512" after trim, which parses to 512.
			final int semiPos = header.indexOf(";");
			if(semiPos < 0)
				throw new IOException("Image header format is incorrect: HEADER_BYTES value must end with ';' within the first 32 bytes");
			header = header.substring(header.indexOf("=") + 1, semiPos).trim();
			
			//convert to int
			int numBytes = 0;
			try {
				numBytes = Integer.parseInt(header);
				return numBytes;
			} catch(NumberFormatException ex) {
				throw new IOException("Image header format is incorrect: HEADER_BYTES value must be a number");
			}
		}
		
		else {
			throw new IOException("Image header format is incorrect: must start with \"{\\nHEADER_BYTES\"");
		}
	}
	
}
