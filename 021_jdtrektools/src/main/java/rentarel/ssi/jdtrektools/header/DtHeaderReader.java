package rentarel.ssi.jdtrektools.header;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

import rentarel.ssi.jdtrektools.DtFormatException;

/**
 * Provides access to the routines needed to read a DtHeader from a stream.  A
 * header in general, does not know how to read and parse itself but tends to
 * assume that that is done via some shell class.  Hence, it is this shell class
 * that is needed here.
 * <p>
 * The format of the header data stored in the file is documented in detail
 * within the documentation for the DtHeaderWriter.
 */
public class DtHeaderReader {
	/**
	 * Used for reading header information from a stream.  This routine assumes
	 * that the stream is positioned at the front of the file.  The stream is
	 * not closed before the finish of the method.  The stream is wrapped in a
	 * MemoryCacheImageInputStream for reading.
	 * <p>
	 * This method does not return a DtHeader object because it can be used to
	 * access header information from other types of header.
	 * 
	 * @param inputStream the stream containing the header information
	 * @return a map of all the values read from the header
	 * @throws IOException if an error occurs while accessing the stream
	 * @throws DtFormatException if the header could not be properly parsed
	 */
	public static Map readHeader(InputStream inputStream) throws IOException, DtFormatException {
	    // The memory cache lets a plain InputStream support the seek(0) and getStreamPosition()
	    // calls made below. Closing the returned stream is left to the caller.
	    ImageInputStream imageStream = new MemoryCacheImageInputStream(inputStream);
        return readHeader(imageStream);
	}

	/**
	 * Used for reading header information from a stream.  The stream is
	 * repositioned to its start before reading.  The stream is not closed
	 * before the finish of the method.
	 * <p>
	 * This method does not return a DtHeader object because it can be used to
	 * access header information from other types of header.
	 * 
	 * @param inputStream the stream containing the header information
	 * @return a map of all the values read from the header
	 * @throws IOException if an error occurs while accessing the stream
	 * @throws DtFormatException if the header could not be properly parsed
	 */
	public static Map readHeader(ImageInputStream inputStream) throws IOException, DtFormatException {
		if (inputStream == null) throw new IllegalArgumentException("No input stream");
		StringTokenizer st;
		String buffer;
		byte[]			headerBytes;
		int 			numBytes;
        Map map = new LinkedHashMap();
        // Rewinding first means a supports() probe or an earlier read cannot shift where the
        // header length is taken from.
        inputStream.seek(0);
		numBytes = DtHeaderNumBytes.getNumBytes(inputStream);
		headerBytes = readHeaderBytes(inputStream, numBytes);
		// Decoded with the platform default charset.
		buffer = new String(headerBytes);
		/*
		 * The header needs to be of the following format.
		 * 
		 * {
		 * DETECTOR_TYPE=ImageStar;
		 * DETECTOR_NUMBER=1;
		 * IMAGE_X_PIXELS_IN_DETECTOR=2048;
		 * IMAGE_Y_PIXELS_IN_DETECTOR=2048;
		 * IMAGE_X_PIXEL_SIZE=0.05718632;
		 * IMAGE_Y_PIXEL_SIZE=0.05717755;
		 * ...
		 * 
		 * but the length is variable.  We will assume that eact parameter is on
		 * a newline and that the parameter name is separated from the value by a
		 * = sign and that the lines are terminated by a ; character.
		 */
		st = new StringTokenizer(buffer, "\n");
		// The first line is assumed to be the opening brace and is discarded unchecked. Because
		// StringTokenizer never returns empty tokens, blank lines are skipped and charAt(0) below
		// always has a character.
		st.nextToken(); // advance past the initial {
		while (st.hasMoreElements()) {
			String nextPair = st.nextToken();
			// Any line starting with '}' ends parsing, and text after it is ignored.
			if (nextPair.charAt(0)=='}') break; // we found the end of the header so return the map
			// Both '=' and ';' act as delimiters, so "IMAGE_X_PIXELS_IN_DETECTOR=2048;" gives two
			// tokens. "KEY=;" gives only the key, and a value containing '=' or ';' gives a third
			// token.
			StringTokenizer keyValueST = new StringTokenizer(nextPair, "=;");
			String key;
			if (keyValueST.hasMoreElements()) {
				// The key is kept untrimmed, while the value below is trimmed.
				key = keyValueST.nextToken(); 
			} else {
				// Reached only when a line consists entirely of '=' and ';' characters.
				throw new DtFormatException("Empty line encountered in header: " + buffer);
			}
			String value = "";
			if (keyValueST.hasMoreElements()) value = keyValueST.nextToken().trim();
			if (keyValueST.hasMoreElements()) {
				throw new DtFormatException("Illegal line in header: " + buffer);
			} else {
				// LinkedHashMap keeps file order. A repeated key replaces the earlier value but
				// keeps its first position.
				map.put(key,value);
			}
		}
		return map;
	}

	/**
	 * Reads the given number of header bytes from the current position of the
	 * stream, growing the buffer only as data actually arrives.
	 */
	private static byte[] readHeaderBytes(ImageInputStream in, int numBytes) throws IOException, DtFormatException {
		if (numBytes < 0) throw new DtFormatException("Invalid header length: " + numBytes);
		long length = in.length();
		// Checked only when the stream reports a length; -1 means unknown. For example, numBytes
		// 4096 with 1000 bytes left gives EOFException before anything is read.
		if (length >= 0 && numBytes > length - in.getStreamPosition()) throw new EOFException();
		byte[] chunk = new byte[8192];
		// Initial capacity is capped at 8192, so a large declared length does not allocate the
		// whole buffer up front.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(numBytes, chunk.length));
		int remaining = numBytes;
		while (remaining > 0) {
			int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
			// A stream that ends early gives EOFException rather than a short header.
			if (n < 0) throw new EOFException();
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
}
