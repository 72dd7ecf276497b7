package rentarel.ssi.jdtrektools;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

import org.apache.log4j.Logger;

import rentarel.ssi.corex.singlextal.ScanTemplate;
import rentarel.ssi.jdtrektools.header.AdscCcdHeaderSpi;
import rentarel.ssi.jdtrektools.header.BrandeisHeaderSpi;
import rentarel.ssi.jdtrektools.header.DtHeaderReader;
import rentarel.ssi.jdtrektools.header.DtHeaderSpi;
import rentarel.ssi.jdtrektools.header.MARCCDHeaderSpi;
import rentarel.ssi.jdtrektools.header.MarHeaderSpi;
import rentarel.ssi.jdtrektools.header.RaxisHeaderSpi;

/**
 * A keyword/value header kept in a sorted map, with DIM, SIZE1 and SIZE2 cached in fields.
 * toString() emits it as a brace-delimited block padded to a multiple of 512 bytes.
 */
public class DtHeader {
	private static final Logger LOGGER = Logger.getLogger(DtHeader.class);
	/**
	 * Order matters: readHeader() tries these in list order and stops at the first match.
	 */
	private static final List serviceProviders = new LinkedList();

	
	static {
		// Register service providers
		// DO NOT ADD NEW ENTRIES TO THIS LIST.  USE
		// DtHeader.registerServiceProvider INSTEAD.
		registerServiceProvider(new AdscCcdHeaderSpi());
		registerServiceProvider(new MARCCDHeaderSpi());
		registerServiceProvider(new MarHeaderSpi());
		registerServiceProvider(new RaxisHeaderSpi());
		registerServiceProvider(new BrandeisHeaderSpi());
	}

	// The DtHeader object backing map.
	private final Map map;
	
	// Image dimensions.  These are stored outside the backing map
	// because write(File) temporarily replaces SIZE1 and SIZE2 in the
	// map with 0s; these values are put back into the map afterwards.
	private int dim = 0;
	/**
	 * These fields are set only by the constructors. put("SIZE1", ...) changes the map but not
	 * getSize1() or getWidth().
	 */
	private int size1 = 0;
	private int size2 = 0;

	private String type = null;
	private String dataType = null;

	// Used for firing property change events to any listeners.
	private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

	/**
	 * Dumps a header file byte by byte to the log, showing space as "*", line feed as "^J" and
	 * form feed as "^L".
	 */
	public static void main(String[] args) {
		try {
			FileInputStream stream = new FileInputStream("C:/data/user/dtfind.head");
			try {
			int cnt = 0;
			while (stream.available() > 0) {
				cnt = stream.read();
				if (cnt == 32) {
					LOGGER.info("*");
				} else if (cnt == 0xA) {
					LOGGER.info("^J");
				} else if (cnt == 0xC) {
					LOGGER.info("^L");
				} else {
					LOGGER.info(String.valueOf((char)cnt));
				}
			}
			} finally {
				stream.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds a {@link DtHeaderSpi} to the list of known 
	 * <code>DtHeaderSpi</code> implementations.
	 * 
	 * @param spi  The DtHeaderSpi to register.
	 * 
	 * @return  The same <code>spi</code> that was passed in, so that
	 * this method can be used within static initializers.
	 */
	public static DtHeaderSpi registerServiceProvider(DtHeaderSpi spi) {
		serviceProviders.add(spi);
		return spi;
	}

	/**
	 * Creates a new <code>DtHeader</code> from <code>file</code>.
	 * 
	 * @param file  File to read header from.
	 * 
	 * @return  The new <code>DtHeader</code> read from <code>file</code>.
	 * 
	 * @throws FileNotFoundException  If <code>file</code> does not exit.
	 * @throws IOException  If there is an error reading <code>file</code>.
	 * @throws DtFormatException 
	 */
	public static DtHeader readHeader(File file)
	throws FileNotFoundException, 
			IOException,
			DtFormatException {
		FileInputStream in = new FileInputStream(file);
		try {
			return readHeader(in);
		} finally {
			in.close();
		}
	}
	
	/**
	 * Creates a new <code>DtHeader</code> from <code>in</code>.
	 * 
	 * @param in  InputStream to read the header from.  This method
	 * will not close <code>in</code> after reading from it. 
	 * 
	 * @return  The new <code>DtHeader</code> read from <code>in</code>.
	 * 
	 * @throws IOException  If there is an error reading <code>in</code>.
	 * @throws DtFormatException 
	 */
	public static DtHeader readHeader(InputStream in)
	throws IOException, DtFormatException {
		return readHeader(new MemoryCacheImageInputStream(in));
	}
	
	/**
	 * Creates a new <code>DtHeader</code> from <code>iis</code>.
	 * 
	 * @param iis  <code>ImageInputStream</code> to read the header from.
	 * This method will not close <code>iis</code> after reading from it. 
	 * 
	 * @return  The new <code>DtHeader</code> read from <code>iis</code>.
	 * 
	 * @throws IOException  If there is an error reading <code>iis</code>.
	 * @throws DtFormatException 
	 */
	public static DtHeader readHeader(ImageInputStream iis)
	throws IOException, DtFormatException {
		DtHeader header = null;
		
		// Providers are tried in registration order, and the first whose supports() is true builds
		// the header. Later registrations are only reached when every earlier one declines.
		for (Iterator spiIt = serviceProviders.iterator(); spiIt.hasNext();) {
			// Mark stream before giving it to service provider.  If it
			// works, we'll keep it, and if not, we need to reset to the
			// beginning of the stream before passing it to the next 
			// service provider.
			iis.mark();
			DtHeaderSpi spi = (DtHeaderSpi)spiIt.next();
			if (spi.supports(iis)) {
				header = spi.create(iis);
				break;
			} else {
				iis.reset();
			}
		}
		
		// Only reached when no provider accepted the stream, after the last reset() has rewound it
		// to the start.
		if (header == null) {
			// No service provider produced a header.  Use 
			// the default header reader.
			Map map = DtHeaderReader.readHeader(iis);
			header = new DtHeader(map);
		}
	
		return header;
	}
	
	/**
	 * Creates a new <code>DtHeader</code> from a <code>Map</code> of 
	 * header key/value pairs.
	 * <p>
	 * The header in the provided map must have the following keywords with
	 * valid values:
	 * <dl>
	 * 	<dt>DIM</dt><dd>Number of dimensions in the image.</dd>
	 * 	<dt>SIZE1</dt><dd>Image width</dd>
	 * 	<dt>SIZE2</dt><dd>Image height (required only if DIM is greater than 1)</dd>
	 * </dl>
	 * The header <i>can</i> have the following keywords with valid values:
	 * <dl>
	 * 	<dt>BYTE_ORDER</dt><dd>Either little_endian or big_endian</dd>
	 * 	<dt>Data_type</dt><dd>data type.</dd>
	 * </dl>
	 * If Data_type is missing, unsigned short int is assumed
	 *  
	 * @param map	<code>Map</code> to get header key/value pairs from.
	 * @throws DtFormatException	If the header is not formed as expected.
	 */
	public DtHeader(Map map) throws DtFormatException {
		// The header keeps its own sorted copy, so later changes to the caller's map are not seen.
		// Validation below reads the argument map.
		this.map = new TreeMap(map);
		try {
			String key = "DIM";
			if (!map.containsKey(key)) {
				throw new DtFormatException(
						"Required " + key + " keyword not present in image"
				);
			}
			dim = Integer.parseInt(map.get(key).toString());
			
			key = "SIZE1";
			if (!map.containsKey(key)) {
				throw new DtFormatException(
						"Required " + key + " keyword not present in image"
				);
			}
			size1 = Integer.parseInt(map.get(key).toString());

			key = "SIZE2";
			// DIM is parsed before this check, so SIZE2 is only required when DIM > 1. Otherwise
			// size2 stays 0 even if SIZE2 is present.
			if (this.dim > 1) {
				if (!map.containsKey(key)) {
					throw new DtFormatException(
							"Required " + key 
								+ " keyword not present in image"
					);
				}
				size2 = Integer.parseInt(map.get(key).toString());
			}
		} catch (NumberFormatException ex) {
			throw new DtFormatException(
					"DIM, SIZE1 or SIZE2 values are not numbers: "
							+ ex.getMessage(), 
					ex
			);
		}

		// NOTE:  TYPE is currently unused.
		String key = "TYPE";		
		if (map.get(key) != null) {
			this.type = map.get(key).toString();
		}

		key = "BYTE_ORDER";
		// BYTE_ORDER may be absent, but if present it must equal one of the two strings exactly.
		// Case differs or a non-String value is rejected.
		if (map.get(key) != null
		&& !map.get(key).equals("little_endian")
		&& !map.get(key).equals("big_endian")) {
			throw new DtFormatException(
					"Required " + key + " keyword contains an unrecognized value.  "
					+ "Recognized values are \"little_endian\" and "
					+ "\"big_endian\""
			);
		}

		key = "Data_type";
		if (map.get(key) != null) {
			this.dataType = map.get(key).toString();
		} else {
			LOGGER.info("data_type keyword not found in image.  Defaulting to unsigned short.");
			this.dataType = "unsigned short int";
		}
	}
	
	/**
	 * Creates a new <code>DtHeader</code>.
	 * 
	 * @param dim	Number of dimensions.
	 * @param size1	Image width.
	 * @param size2	Image height.
	 * @param type  Value of the TYPE keyword.
	 * @param byteOrder  Byte order of the image data.
	 * @param dataType	Image data type.
	 */
	public DtHeader(int dim, int size1, int size2, String type,
			ByteOrder byteOrder, String dataType) {
		this.dim = dim;
		this.size1 = size1;
		this.size2 = size2;
		this.type = type;
		this.dataType = dataType;
		map = new TreeMap();
		putInt("DIM", dim);
		putInt("SIZE1", size1);
		putInt("SIZE2", size2);
		put("TYPE", type);
		// Any order other than BIG_ENDIAN, including null, is recorded as little_endian.
		if (byteOrder == ByteOrder.BIG_ENDIAN) {
			put("BYTE_ORDER", "big_endian");
		} else {
			put("BYTE_ORDER", "little_endian");
		}
		put("Data_type", dataType);
	}

	/**
	 * Writes <code>this</code> to the provided <code>File</code>.
	 * 
	 * @param file  The <code>File</code> to write to.
	 * 
	 * @throws IOException  If there is a problem while writing the
	 * file.
	 */
	public void write(File file) throws IOException {
		// Write the DtHeader with SIZE1 and SIZE2 set to 0.
		putInt("SIZE1", 0);
		putInt("SIZE2", 0);
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(this.toString().getBytes());
			} finally {
				out.close();
			}
		} finally {
			// Put image dimensions back into the header.
			putInt("SIZE1", size1);
			putInt("SIZE2", size2);
		}
	}

	/**
	 * Unlike write(File), this writes the current SIZE1 and SIZE2 unchanged. Both use the platform
	 * default charset via getBytes().
	 */
	public void write(ImageOutputStream out) throws IOException {
		out.write(this.toString().getBytes());
	}

	/**
	 * Gets the number of dimensions in the image.
	 * @return int
	 */
	public int getDim() {
		return dim;
	}
	
	/**
	 * Gets the width of the image.
	 * @return  The width of the image.
	 */
	public int getSize1() {
		return size1;
	}
	
	/**
	 * Gets the height of the image.
	 * @return  The height of the image.
	 */
	public int getSize2() {
		return size2;
	}
	
	public int getWidth() {
		return size1;
	}
	
	public int getHeight() {
		return size2;
	}

	/**
	 * Returns the byte order of this header.
	 * 
	 * @return  the byte order of this header, as specified by the
	 * <code>BYTE_ORDER</code> keyword.  If the <code>BYTE_ORDER</code> 
	 * keyword is &quot;big_endian&quot;, this returns 
	 * <code>ByteOrder.BIG_ENDIAN</code>.  Otherwise this returns
	 * <code>ByteOrder.LITTLE_ENDIAN</code>.  If the keyword is missing,
	 * the native byte order is returned (when assertions are disabled).
	 */
	public ByteOrder getByteOrder() {
		// A missing BYTE_ORDER trips the assertion when assertions are enabled. Otherwise the
		// native order is returned. Any value other than "big_endian" means little-endian.
		try {
			if (get("BYTE_ORDER").equals("big_endian")) {
				return ByteOrder.BIG_ENDIAN;
			} else {
				return ByteOrder.LITTLE_ENDIAN;
			}
		} catch (DtFormatException e) {
			// BYTE_ORDER is missing from the header.
			assert false: e.toString();
			return ByteOrder.nativeOrder();
		} 
	}
	
	/**
	 * Gets the image data type.
	 * @return the image data type
	 */
	public String getDataType() {
		return dataType;
	}
	
	/**
	 * Gets the value corresponding to the specified keyword.
	 * 
	 * @param keyword  The keyword. 
	 * 
	 * @return  The value of the keyword.
	 * @throws DtFormatException 
	 */
	public String get(String keyword) throws DtFormatException {
		if (!containsKey(keyword)) 
		{
			throw new DtFormatException("There is no " + keyword + " keyword in the header");
		}

		return ObjectToString(map.get(keyword));
	}

	/**
	 * Converts an Object to a String.  Ensures that the getXXXArray() methods
	 * return all of the elements in an array, instead of just the first one.
	 */
	private String ObjectToString(Object object) {
		
		if (object instanceof byte[]) {
			byte[] byteData = (byte[]) object;
			StringBuffer stringBuf = new StringBuffer();

			for(int i = 0; i < byteData.length; i ++) {
				stringBuf.append(byteData[i]).append(" ");
			}
			return stringBuf.toString().trim();
		}
		else if (object instanceof short[]) {
			short[] shortData = (short[]) object;
			StringBuffer stringBuf = new StringBuffer();

			for(int i = 0; i < shortData.length; i ++) {
				stringBuf.append(shortData[i]).append(" ");
			}
			return stringBuf.toString().trim();
		}
		else if (object instanceof char[]) {
			char[] charData = (char[]) object;
			StringBuffer stringBuf = new StringBuffer();

			for(int i = 0; i < charData.length; i ++) {
				stringBuf.append(charData[i]).append(" ");
			}
			return stringBuf.toString().trim();
		}
		else if (object instanceof int[]) {
			int[] intData = (int[]) object;
			StringBuffer stringBuf = new StringBuffer();

			for(int i = 0; i < intData.length; i ++) {
				stringBuf.append(intData[i]).append(" ");
			}
			return stringBuf.toString().trim();
		}
		else if (object instanceof long[]) {
			long[] longData = (long[]) object;
			StringBuffer stringBuf = new StringBuffer();

			for(int i = 0; i < longData.length; i ++) {
				stringBuf.append(longData[i]).append(" ");
			}
			return stringBuf.toString().trim();
		}
		else if (object instanceof float[]) {
			float[] floatData = (float[]) object;
			StringBuffer stringBuf = new StringBuffer();

			for(int i = 0; i < floatData.length; i ++) {
				stringBuf.append(floatData[i]).append(" ");
			}
			return stringBuf.toString().trim();
		}
		else if (object instanceof double[]) {
			double[] doubleData = (double[]) object;
			StringBuffer stringBuf = new StringBuffer();

			for(int i = 0; i < doubleData.length; i ++) {
				stringBuf.append(doubleData[i]).append(" ");
			}
			return stringBuf.toString().trim();
		} else {
			return object.toString();
		}
	}
	/**
	 * Gets the object corresponding to a specified keyword.
	 * 
	 * @param keyword  The keyword
	 * 
	 * @return  An Object representing the keyword.
	 * @throws DtFormatException 
	 */
	public Object getObject(String keyword) throws DtFormatException {
		if (!containsKey(keyword)) 
		{
			throw new DtFormatException("There is no " + keyword + " keyword in the header");
		}
		return map.get(keyword);
	}

	/**
	 * Gets the integer value corresponding to the specified keyword.
	 * 
	 * @param keyword  The keyword. 
	 * 
	 * @return  The integer value of the keyword.
	 * @throws DtFormatException Value cannot be parsed as an integer 
	 */
	public int getInt(String keyword) throws DtFormatException {
		// A stored Integer is returned as is. Any other value is parsed from its string form, so
		// "12" works but "12.0" fails.
		if ( getObject(keyword) instanceof Integer) {
			return ((Integer)getObject(keyword)).intValue();
		} else {
			try {
				return Integer.parseInt(get(keyword).toString());
			} catch (NumberFormatException ex) {
				throw new DtFormatException("Unable to parse value \""
						+ get(keyword) + "\" for keyword " + keyword 
						+ " as an integer", ex); 
			}
		}
	}
	
	/**
	 * Gets the float value corresponding to the specified keyword.
	 * 
	 * @param keyword  The keyword. 
	 * 
	 * @return  The float value of the keyword.
	 * @throws DtFormatException Value cannot be parsed as an float 
	 */
	public float getFloat(String keyword) throws DtFormatException {
		if ( getObject(keyword) instanceof Float) {
			return ((Float)getObject(keyword)).floatValue();
		} else {
			try {
				return Float.parseFloat(get(keyword).toString());
			} catch (NumberFormatException ex) {
				throw new DtFormatException("Unable to parse value \""
						+ get(keyword) + "\" for keyword " + keyword 
						+ " as a float", ex); 
			}
		}
	}
	
	/**
	 * Gets the double value corresponding to the specified keyword.
	 * 
	 * @param keyword  The keyword. 
	 * 
	 * @return  The double value of the keyword.
	 * @throws DtFormatException Value cannot be parsed as an double 
	 */
	public double getDouble(String keyword) throws DtFormatException {
		if ( getObject(keyword) instanceof Double) {
			return ((Double)getObject(keyword)).doubleValue();
		} else {
			try {
				return Double.parseDouble(get(keyword).toString());
			} catch (NumberFormatException ex) {
				throw new DtFormatException("Unable to parse value \""
						+ get(keyword) + "\" for keyword " + keyword 
						+ " as a double", ex); 
			}
		}
	}
	
	/**
	 * Gets the value text corresponding to the keyword specified by
	 * <code>keyword</code> as an array of String.  The value text
	 * is tokenized by the default delimeter (space).
	 * 
	 * @param keyword  The keyword. 
	 * @return String[]
	 * @throws DtFormatException 
	 */
	public String[] getStringArray(String keyword) throws DtFormatException {
		// Uses StringTokenizer's default delimiters (space, tab, newline, carriage return, form
		// feed). The numeric array getters split on spaces only.
		StringTokenizer strTok = new StringTokenizer(get(keyword));
		
		String[] strArr = new String[strTok.countTokens()]; 

		int index = 0; 
		while(strTok.hasMoreTokens()) {
			strArr[index] = strTok.nextToken();
			index++;
		}
		
		return strArr;
	}

	/**
	 * Gets the value text corresponding to the keyword specified by
	 * <code>keyword</code> as an array of int.  The value text
	 * must be a space-delimited string of floating-point numbers,
	 * which are rounded to the nearest integer.
	 * 
	 * @param keyword  The keyword. 
	 * @return int[]
	 * @throws DtFormatException  If any of the values contained in
	 * the keyword value are not numbers.
	 */
	public int[] getIntArray(String keyword) throws DtFormatException {
		// A stored int[] is returned by reference, so changes made by the caller change the
		// header. Text values are parsed as floats and rounded, e.g. "1.5 2.4 -0.5" gives {2, 2,
		// 0}.
		if ( getObject(keyword) instanceof int[]) {
			return (int[])getObject(keyword);
		} else {
			StringTokenizer strTok = new StringTokenizer(get(keyword), " ");

			int[] intArr = new int[strTok.countTokens()]; 

			int index = 0; 
			try {
				while(strTok.hasMoreTokens()) {
					intArr[index] = Math.round(Float.parseFloat(strTok.nextToken()));
					index++;
				}
			} catch (NumberFormatException ex) {
				throw new DtFormatException("Unable to parse value \""
						+ get(keyword) + "\" for keyword " + keyword 
						+ " as an integer array", ex); 
			}

			return intArr;
		}
	}

	public float[] getFloatArray(String keyword) throws DtFormatException {
		if ( getObject(keyword) instanceof float[]) {
			return (float[])getObject(keyword);
		} else {
			StringTokenizer strTok = new StringTokenizer(get(keyword), " ");

			float[] fltArr = new float[strTok.countTokens()]; 

			int index = 0; 
			try {
				while(strTok.hasMoreTokens()) {
					fltArr[index] = Float.parseFloat(strTok.nextToken());
					index++;
				}
			} catch (NumberFormatException ex) {
				throw new DtFormatException("Unable to parse value \""
						+ get(keyword) + "\" for keyword " + keyword 
						+ " as a float array", ex); 
			}

			return fltArr;
		}
	}

	/**
	 * Gets the value text corresponding to the keyword specified by
	 * <code>keyword</code> as an array of BigDecimals.  The value text
	 * is tokenized by the default delimeter (space).
	 * 
	 * @param keyword  The keyword. 
	 * @return BigDecimal[]
	 * @throws DtFormatException 
	 */
	public BigDecimal[] getBigDecimalArray(String keyword) throws DtFormatException {
		if ( getObject(keyword) instanceof BigDecimal[]) {
			return (BigDecimal[])getObject(keyword);
		} else {
			StringTokenizer strTok = new StringTokenizer(get(keyword), " ");

			BigDecimal[] bigArr = new BigDecimal[strTok.countTokens()]; 

			int index = 0; 
			try {
				while(strTok.hasMoreTokens()) {
					bigArr[index] = new BigDecimal(strTok.nextToken());
					index++;
				}
			} catch (NumberFormatException ex) {
				throw new DtFormatException("Unable to parse value \""
						+ get(keyword) + "\" for keyword " + keyword 
						+ " as a BigDecimal array", ex); 
			}

			return bigArr;
		}
	}

	/**
	 * Gets the value text corresponding to the keyword specified by
	 * <code>keyword</code> as an array of doubles.  The value text
	 * is tokenized by the default delimeter (space).
	 * 
	 * @param keyword  The keyword. 
	 * @return double[]
	 * @throws DtFormatException 
	 */
	public double[] getDoubleArray(String keyword) throws DtFormatException {
		// Unlike the other array getters, a stored double[] is not returned directly. It is turned
		// to text and parsed back.
		StringTokenizer strTok = new StringTokenizer(get(keyword), " ");

		double[] dblArr = new double[strTok.countTokens()]; 

		int index = 0; 
		try {
			while(strTok.hasMoreTokens()) {
				dblArr[index] = Double.parseDouble(strTok.nextToken());
				index++;
			}
		} catch (NumberFormatException ex) {
			throw new DtFormatException("Unable to parse value \""
					+ get(keyword) + "\" for keyword " + keyword 
					+ " as a double array", ex); 
		}

		return dblArr;
	}

	/**
	 * Associates <code>value</code> with the specified keyword.  If
	 * the keyword is already in the map, this call changes the value
	 * associated with <code>keyword</code> to <code>value</code>.
	 * 
	 * @param keyword  Name of the field to put <code>value</code> into.
	 *  
	 * @param value  Value of the new header field.
	 * 
	 * @return  The previous value stored in the specified field, or null.
	 */
	public String put(String keyword, String value) {
		// The old value is read first so the event carries it. PropertyChangeSupport sends no
		// event when old and new are equal and non-null.
		Object oldValue = map.get(keyword);
		Object result = map.put(keyword, value);
		if (result != null) {
			result = result.toString();
		}
		firePropertyChange(keyword, oldValue, value);
		return (String)result;
	}
	
	/**
	 * Associates the string representation of <code>value</code>
	 * with the specified keyword.
	 * 
	 * @param keyword  Name of the field to put <code>value</code> into.
	 * @param value  Value of the new header field (an <code>int</code>.
	 * 
	 * @return  The previous value stored in the specified field, or null.
	 */
	public String putInt(String keyword, int value) {
		return put(keyword, String.valueOf(value));
	}
	
	public String putFloat(String keyword, float value) {
		return put(keyword, String.valueOf(value));
	}

	public String putBigDecimal(String keyword, BigDecimal value) {
		return put(keyword, value.toString());
	}

	/**
	 * value must have at least one element. With an empty array, deleteCharAt(-1) throws
	 * StringIndexOutOfBoundsException.
	 */
	public String putStringArray(String keyword, String value[]) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < value.length; ++i) {
			buffer.append(value[i]);
			buffer.append(' ');
		}
		buffer.deleteCharAt(buffer.length()-1);
		return put(keyword, buffer.toString());
	}

	/**
	 * Same rule as putStringArray: an empty array throws when the trailing space is removed.
	 */
	public String putIntArray(String keyword, int value[]) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < value.length; ++i) {
			buffer.append(value[i]);
			buffer.append(' ');
		}
		buffer.deleteCharAt(buffer.length()-1);
		return put(keyword, buffer.toString());
	}

	public String putFloatArray(String keyword, float value[]) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < value.length; ++i) {
			buffer.append(value[i]);
			buffer.append(' ');
		}
		buffer.deleteCharAt(buffer.length()-1);
		return put(keyword, buffer.toString());
	}

	public String putDoubleArray(String keyword, double value[]) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < value.length; ++i) {
			buffer.append(value[i]);
			buffer.append(' ');
		}
		buffer.deleteCharAt(buffer.length()-1);
		return put(keyword, buffer.toString());
	}

	public String putBigDecimalArray(String keyword, BigDecimal value[]) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < value.length; ++i) {
			buffer.append(value[i]);
			buffer.append(' ');
		}
		buffer.deleteCharAt(buffer.length()-1);
		return put(keyword, buffer.toString());
	}

	/**
	 * Updates the FILENAME, SCAN_TEMPLATE and SCAN_SEQ_INFO header fields
	 * in the header with the provided File.  SCAN_TEMPLATE is generated
	 * from the name of <code>file</code> and put into the header.
	 * SCAN_SEQ_INFO is only set if it is not already in the header.
	 * 
	 * @param file  File to update the header with.
	 */
	public void updateFilenameInfo(File file) {
		updateFilenameInfo( file.getAbsolutePath());
	}

	/**
	 * SCAN_TEMPLATE is always replaced from the filename. SCAN_SEQ_INFO is written as {seqNum, 1,
	 * 1} only when the key is absent, so an existing value is kept.
	 */
	public void updateFilenameInfo(String filename) {
		// Put the filename in the header.
		put("FILENAME", filename);

		ScanTemplate template = null;
		int seqNum = -1;
		if (template == null) {
			template = ScanTemplate.createFromFilename(filename);
			put("SCAN_TEMPLATE", template.toString());
			seqNum = template.getSeqNum(filename);
		}
		if (template != null && !containsKey("SCAN_SEQ_INFO")) {
			putIntArray("SCAN_SEQ_INFO", new int[] {seqNum, 1, 1});
		}
	}

	public boolean containsKey(String keyword) {
		return map.containsKey(keyword);
	}

	
	public String remove(String keyword) {
		// Values stored through put() are Strings. The cast only holds for maps whose values were
		// all Strings.
		return (String)map.remove(keyword);
	}
	
	/**
	 * This is a live, sorted view of the backing map. Removing through it skips property change
	 * events.
	 */
	public Set keySet() {
		return map.keySet();
	}

	/**
	 * Gets the string representation of the DtHeader in the JFRead/NPLoad
	 * format.
	 */
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
				
		// The backing map is a TreeMap, so entries come out sorted by key, not in insertion or
		// file order.
		for (String key : (Set<String>)map.keySet()) {
			// Don't write HEADER_BYTES, it is written immediately after
			// the initial open brace below.
			if (!key.equals("HEADER_BYTES")) {
				try {
					String value = this.get(key);
					buffer.append(key + '=' + value + ";\n");
				} catch (DtFormatException ex) {
					ex.printStackTrace();
				}
			}
		}

		// End the header with a close brace and a form feed.
		buffer.append("}\n\f\n");

		// Open curly brace, "HEADER_BYTES=nnnnn;\n", now account for block size
		int headerSize = buffer.length() + (new String("{\nHEADER_BYTES=")).length() + 5+2;
		if ((headerSize % 512) > 0) {
			headerSize = ((headerSize / 512)+1)*512;
		}
		String headerSizeStr = String.valueOf(headerSize);

		// Left-pads the size to five characters, e.g. 512 becomes "  512", so the prefix is as
		// long as the 5 + 2 counted above.
		for(;headerSizeStr.length() < 5;) {
			headerSizeStr = ' ' + headerSizeStr;
		}

		buffer.insert(0, "{\nHEADER_BYTES=" + headerSizeStr + ";\n");

		// The rounded size is never below the assembled length, so pad is zero or positive. Spaces
		// after the form feed fill the header out to exactly HEADER_BYTES.
		int pad = headerSize - buffer.length();

		char[] blank = new char[pad];
		
		Arrays.fill(blank, ' ');
		
		buffer.append(blank);

		LOGGER.debug("Header length: " + buffer.length());
		return buffer.toString();
	}

	public void addPropertyChangeListener(PropertyChangeListener l) {
		pcs.addPropertyChangeListener(l);
	}
	
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener l) {
		pcs.addPropertyChangeListener(propertyName, l);
	}
	
	public void removePropertyChangeListener(PropertyChangeListener l) {
		pcs.removePropertyChangeListener(l);
	}
	
	public void removePropertyChangeListener(String propertyName, PropertyChangeListener l) {
		pcs.removePropertyChangeListener(propertyName, l);
	}
	
	protected void firePropertyChange(PropertyChangeEvent evt) {
		pcs.firePropertyChange(evt);
	}
	
	protected void firePropertyChange(String propertyName, 
			Object oldValue, Object newValue) {
		pcs.firePropertyChange(propertyName, oldValue, newValue);
	}
	
	protected void firePropertyChange(String propertyName, int oldValue, 
			int newValue) {
		pcs.firePropertyChange(propertyName, oldValue, newValue);
	}

	protected void firePropertyChange(String propertyName, boolean oldValue, 
			boolean newValue) {
		pcs.firePropertyChange(propertyName, oldValue, newValue);
	}

}
