/*
 * Reads a MAR image-plate header from an ImageInputStream into a Hashtable of keyword values and
 * offers typed lookups on it. read() first peeks at the stream with mark/reset, so the peeks do
 * not move it. From those peeks it chooses the text-block length and the byte order, then fills
 * fixed detector, source and goniometer defaults. It reads the text block and finds each value by
 * a keyword plus a fixed character offset. It then derives rotation and goniometer arrays from the
 * stored strings, and reads the overflow records that follow the text block. The getters return
 * parsed values only once read() has filled the map.
 */
package rentarel.ssi.jdtrektools.header.mar;

import java.io.IOException;
import java.nio.ByteOrder;
import java.util.Hashtable;
import java.util.regex.Pattern;

import javax.imageio.IIOException;
import javax.imageio.stream.ImageInputStream;

import org.apache.log4j.Logger;

import rentarel.ssi.jdtrektools.DtFormatException;

/**
 * Class to hold MAR header data, and provide access to MAR header information
 */
public class MarHeader {

	private static final Logger LOGGER = Logger.getLogger(MarHeader.class);

	/**
	 * Set by read() when the three bytes at offset 124 from the starting position spell "MAR"; it
	 * shortens the text block to 4000 bytes and selects the alternate display orientation and
	 * spatial distortion vectors.
	 */
	public boolean UGAformat = false;

	/** Flag to determine whether or not to swap bytes */
	public boolean swapByteOrder;

	/** The native byte order */
	private static ByteOrder nativeByteOrder = ByteOrder.nativeOrder();
	/**
	 * Opposite of the platform order, used when the first header int fails the range check in
	 * native order; getByteOrder maps the stored lowercase name back to one of these two orders.
	 */
	private static ByteOrder nonNativeByteOrder = nativeByteOrder
			.equals(ByteOrder.BIG_ENDIAN) ? ByteOrder.LITTLE_ENDIAN
			: ByteOrder.BIG_ENDIAN;

	/** String holding raw text header data */
	private String HeaderData;

	/** Map to hold MarHeader data keys and values */
	private Hashtable TheData = new Hashtable(32);

	/** Detector length and height read from the header */
	private int height;
	/**
	 * length and the height above come from the LENGTH and HEIGHT keywords; they stay 0 when those
	 * are absent or unparseable, and getSize1/getSize2 return them rather than the FORMAT size.
	 */
	private int length;

	/** Reference to instance of ImageInputStream to read data */
	private ImageInputStream IIStream;
	
	/** Number of Overflows */
	private int NumOverflows;
		
    /**
     * Number of text-header bytes read after the binary peeks: 4096 by default, 4000 for the UGA
     * layout.
     */
    private int nLen;

	/** Constructor */
	public MarHeader() {

		// These defaults exist before read(); read() later replaces SATURATED_VALUE with the
		// String "65535", which getInt still accepts.
		TheData.put("DIM", new Integer(2));
		TheData.put("Data_type", "unsigned short int");

		// Some assumptions that will hold true for most MarHeader.
		TheData.put("SATURATED_VALUE", new Integer(65535));
	}

	/**
	 * Method to return Map containing MAR header data and associated keys
	 * 
	 * @return Map containing MAR Header data
	 */

	public Hashtable getMap() {
		// Returns the live table itself, so changes made by callers affect later getInt/getFloat
		// results; its values mix Integer, Float, String, int[] and float[].
		return this.TheData;
	}

	/**
	 * To read a MAR Header.
	 * 
	 * @param WorkStream
	 *            Instance of ImageInputStream to pass to header
	 * @throws javax.imageio.IIOException
	 *             error reading header data
	 * @throws java.io.IOException
	 *             general input/output exception; file, stream, etc.
	 * @throws rentarel.ssi.jdtrektools.DtFormatException
	 *             error converting header values
	 */

	public void read(ImageInputStream WorkStream) throws IIOException,
			IOException, DtFormatException {

		// Start in native order so the peeks below read the first int as the platform would; the
		// order is switched only after that int has been checked.
		WorkStream.setByteOrder(nativeByteOrder);
		IIStream = WorkStream;
		int[] iRead = new int[32];

        int nPos;
        int s1;
        int s2;
        String[] sData;

		// Every peek in read() is bracketed by mark/reset, so the stream is back at its starting
		// position when the text block is read.
		WorkStream.mark();
		
		this.nLen = 4096;

		byte[] info = new byte[3];
		WorkStream.skipBytes(124);
		// The three bytes at offset 124 from the start are compared as text below.
		WorkStream.read(info, 0, 3);
		String buf2 = new String(info);
		WorkStream.reset();		
		if (buf2.equals("MAR")){
			this.UGAformat = true;
			this.nLen = 4000;
		}

		// Every detector-specific key carries this prefix, including the dimensions, size and
		// gonio values set later.
		String DetPrefix = new String("MARIP_");
		if (this.UGAformat)
			TheData.put("DTDISPLAY_ORIENTATION", "-Y-X");
		else
			TheData.put("DTDISPLAY_ORIENTATION", "-X+Y");

		TheData.put("DETECTOR_NUMBER", "1");
		TheData.put("DETECTOR_NAMES", DetPrefix);
		TheData.put(DetPrefix + "DETECTOR_DESCRIPTION", "MARIP conversion");
		TheData.put(DetPrefix + "DETECTOR_VECTORS", "1 0 0 0 1 0");

		TheData.put(DetPrefix + "GONIO_NUM_VALUES", "6");
		TheData.put(DetPrefix + "GONIO_UNITS", "deg deg deg mm mm mm");
		TheData.put(DetPrefix + "GONIO_NAMES",
				"RotZ RotX/Swing RotY TransX TransY TransZ/Dist");
		TheData.put(DetPrefix + "GONIO_VECTORS",
				"0 0 1 -1 0 0 0 1 0 1 0 0 0 1 0 0 0 -1");

		TheData.put(DetPrefix + "NONUNF_TYPE", "Simple_mask");
		TheData.put(DetPrefix + "NONUNF_INFO", "$(FirstScanImage)");

		TheData.put(DetPrefix + "SPATIAL_DISTORTION_TYPE", "Simple_spatial");
		if (this.UGAformat)
			TheData.put(DetPrefix + "SPATIAL_DISTORTION_VECTORS", "0 1 1 0");
		else
			TheData.put(DetPrefix + "SPATIAL_DISTORTION_VECTORS", "1 0 0 -1");
		TheData.put("SATURATED_VALUE","65535");


		TheData
				.put("SOURCE_SPECTRAL_DISPERSION", "0.0002 0.0002");
		TheData.put("SOURCE_CROSSFIRE", "0.0002 0.0002 0.0 0.0");
		TheData.put("SOURCE_SIZE", "0.0 0.0 0.0 0.0");
		TheData.put("SOURCE_VECTORS", "0 0 1 0 1 0 1 0 0");
		TheData.put("SOURCE_VALUES", "0 0");
		TheData.put("SOURCE_GONIO_NUM_VALUES", new Integer(3));
		TheData.put("SOURCE_GONIO_NAMES", "Omega LgArc SmArc");
		TheData.put("SOURCE_GONIO_UNITS", "deg deg deg");
		TheData.put("SOURCE_GONIO_VECTORS", "1 0 0 0 0 1 0 1 0");
		TheData.put("SOURCE_GONIO_DESCRIPTION",
				"Single w/2-arc goniometer head");

		WorkStream.mark();
		// Peek at the first int without consuming it.
		int DataFrom = WorkStream.readInt();
		WorkStream.reset();

		// A plausible first value in native order decides the byte order
		if (DataFrom < 1200 || DataFrom > 3450)
			this.swapByteOrder = true;

		// Stored as the lowercase enum name, for example "little_endian"; getByteOrder relies on
		// exactly this form.
		TheData.put("BYTE_ORDER", this.swapByteOrder ? nonNativeByteOrder
				.toString().toLowerCase() : nativeByteOrder.toString()
				.toLowerCase());
		if (this.swapByteOrder)
			WorkStream.setByteOrder(nonNativeByteOrder);

		// Fills iRead with the first 32 ints from absolute offset 0 in the chosen byte order;
		// iRead[2] later becomes the overflow count.
		anRead(WorkStream, iRead, 0);

		byte[] buf = new byte[this.nLen];

		// Only an immediate end of stream is rejected; a shorter read leaves the rest of buf as
		// zero bytes, which become NUL characters in HeaderData.
		int count = WorkStream.read(buf);
        if (count == -1) {
            throw new IOException("Invalid Header Size");
        }

		HeaderData = new String(buf);

		// compile().pattern() just returns the source text, so l and d are the regex strings
		// handed to split: l splits on whitespace, d on any non-digit.
		String l = Pattern.compile("\\s").pattern();
		String d = Pattern.compile("\\D").pattern();

		// A header without the FORMAT keyword is rejected before any keyword is parsed.
		if (HeaderData.indexOf("FORMAT") == -1)
			throw new IOException("MAR300 is not yet supported");

		else {
			// Each value sits at a fixed character offset past its keyword (15 here); the first
			// three whitespace-separated tokens are joined back together with single spaces.
			if ((nPos = HeaderData.indexOf("PROGRAM")) != -1) {
				sData = HeaderData.substring(nPos + 15).split(l, 4);
				TheData.put("PROGRAM", new String(sData[0] + " " + sData[1]
						+ " " + sData[2]));
			}

			if ((nPos = HeaderData.indexOf("DATE")) != -1) {

				// Five tokens are kept, and the last one loses its final character.
				sData = HeaderData.substring(nPos+15).split(l,6);
				TheData.put("Date", new String(sData[0] + " " + sData[1] + " "
						+ sData[2] + " " + sData[3]	+ " " + sData[4].substring(0,sData[4].length()-1) ));
			}

			if ((nPos = HeaderData.indexOf("SCANNER")) != -1) {

				sData = HeaderData.substring(nPos+15).split(l,2);
				try {
					TheData.put("SCANNER", Integer.valueOf(sData[0]));
				} catch (NumberFormatException e) {
					LOGGER.warn("Error parsing header, type SCANNER");
				}
			}

			if ((nPos = HeaderData.indexOf("WAVELENGTH")) != -1) {

				// Splitting on non-digits turns a decimal such as 1.5418 into "1" and "5418",
				// which are rejoined with a dot; every decimal field below is read the same way.
				sData = HeaderData.substring(nPos+15).split(d,3);
				TheData.put("WAVELENGTH", new String(sData[0] + "." + sData[1]));
				float[] fWave = { 1,
						Float.parseFloat(sData[0] + "." + sData[1]) };
				// SOURCE_WAVELENGTH is a two-element array whose first entry is fixed at 1.
				TheData.put("SOURCE_WAVELENGTH", fWave);
			}

			if ((nPos = HeaderData.indexOf("RESOLUTION")) != -1) {
				sData = HeaderData.substring(nPos+15).split(d,3);
				TheData.put("RESOLUTION", new String(sData[0] + "." + sData[1]));
			}

			float[] fCentre = new float[4];

			if ((nPos = HeaderData.indexOf("CENTER")) != -1) {
				
				// The parsed X is also kept in fCentre[0] for the spatial distortion info that is
				// stored after HEIGHT.
				sData = HeaderData.substring(nPos+17).split(d,3);

				try {
					TheData.put("CENTER_X", new Float(
							fCentre[0] = Float
							.valueOf(
									sData[0] + "."
											+ sData[1])
											.floatValue()));
				} catch (NumberFormatException e) {
					LOGGER.warn("Error parsing header, type CENTER_X");
				}
			}

			// CENTER_Y is taken from the first " Y " anywhere in the header, not from a position
			// relative to CENTER.
			if ((nPos = HeaderData.indexOf(" Y ")) != -1) {
				
				sData = HeaderData.substring(nPos+3).split(d,3);

				try {
					TheData.put("CENTER_Y", new Float(
							fCentre[1] = Float
							.valueOf(
									sData[0] + "."
											+ sData[1])
											.floatValue()));
				} catch (NumberFormatException e) {
					LOGGER.warn("Error parsing header, type CENTER_Y");
				}
			}

			if ((nPos = HeaderData.indexOf("MODE")) != -1) {
				
				sData = HeaderData.substring(nPos+15).split(l,2);

				TheData.put("MODE", sData[0]);
			}

			// nPos still holds the MODE position, or -1. TIME is searched from 20 characters past
			// it, and indexOf gives -1 when absent, which makes s1 equal nPos+19; so this
			// inequality means "found". For example, MODE at 500 and TIME 30 characters into the
			// tail give s1 = 550.
			if (nPos + 19 != (s1 = HeaderData.substring(nPos + 20).indexOf("TIME")
					+ nPos + 20)) {

				sData = HeaderData.substring(s1+15).split(d,3);
				TheData.put("DATA_COLLECTION_TIME", new String(sData[0] + "."
						+ sData[1]));
			}
			// The COUNTS block is read in sequence: END is searched from COUNTS, NMEAS from END,
			// and each later COUNTS line from where the previous search stopped. Repeated labels
			// such as MIN or END therefore resolve to the occurrence after the current anchor.
			if ((nPos = HeaderData.indexOf("COUNTS")) != -1) {

				sData = HeaderData.substring(nPos+21).split(d,3);
				try {
					TheData.put("COUNTS_START", Float.valueOf(sData[0] + "."
							+ sData[1]));
				} catch (NumberFormatException e) {
					LOGGER.warn("Error parsing header, type COUNTS_START");
				}

				// Same absence test as above: an indexOf of -1 would make s2 equal nPos - 1.
				if (nPos - 1 != (s2 = HeaderData.substring(nPos).indexOf("END")
						+ nPos)) {
					sData = HeaderData.substring(s2+4).split(d,3);

					try {
						TheData.put("COUNTS_END", Float.valueOf(sData[0] + "."
								+ sData[1]));
					} catch (NumberFormatException e) {
						LOGGER.warn("Error parsing header, type COUNTS_END");
					}
				}

				if (s2 - 1 != (nPos = HeaderData.substring(s2).indexOf("NMEAS")
						+ s2)) {
					sData = HeaderData.substring(nPos+6).split(l,2);
					try {
						TheData.put("COUNTS_NMEAS", Integer.valueOf(sData[0]));
					} catch (NumberFormatException e) {
						LOGGER.warn("Error parsing header, type COUNTS_NMEAS");
					}
				}
			}

			// Skipped when the first COUNTS was not found; otherwise the next COUNTS after the
			// last match anchors the MIN and MAX searches.
			if (nPos != -1 && nPos - 1 != (nPos = HeaderData.substring(nPos).indexOf("COUNTS")
					+ nPos)) {
				if (nPos - 1 != (nPos = HeaderData.substring(nPos).indexOf("MIN")
						+ nPos)) {
					sData = HeaderData.substring(nPos+4).split(d,3);
					try {
						TheData.put("COUNTS_MIN", Float.valueOf(sData[0] + "."
								+ sData[1]));
					} catch (NumberFormatException e) {
						LOGGER.warn("Error parsing header, type COUNTS_MIN");
					}
				}

				if (nPos - 1 != (nPos = HeaderData.substring(nPos).indexOf("MAX")
						+ nPos)) {
					
					sData = HeaderData.substring(nPos+4).split(d,3);
					try {
						TheData.put("COUNTS_MAX", Float.valueOf(sData[0] + "."
								+ sData[1]));
					} catch (NumberFormatException e) {
						LOGGER.warn("Error parsing header, type COUNTS_MAX");
					}
				}
			}

			// Moves on to the following COUNTS line, searched from the MAX position, for AVE and
			// SIG.
			if (nPos != -1 && nPos - 1 != (nPos = HeaderData.substring(nPos).indexOf("COUNTS")
					+ nPos)) {
				if (nPos - 1 != (nPos = HeaderData.substring(nPos).indexOf("AVE")
						+ nPos)) {
					sData = HeaderData.substring(nPos+4).split(d,3);
					try {
						TheData.put("COUNTS_AVG", Float.valueOf(sData[0] + "."
								+ sData[1]));
					} catch (NumberFormatException e) {
						LOGGER.warn("Error parsing header, type COUNTS_AVG");
					}
				}

				if (nPos - 1 != (nPos = HeaderData.substring(nPos).indexOf("SIG")
						+ nPos)) {
					sData = HeaderData.substring(nPos+4).split(d,3);
					try {
						TheData.put("COUNTS_SIG", Float.valueOf(sData[0] + "."
								+ sData[1]));
					} catch (NumberFormatException e) {
						LOGGER.warn("Error parsing header, type COUNTS_SIG");
					}
				}
			}

			// INTENSITY values chain the same way: MAX after MIN, AVE after MAX, SIG after AVE.
			// MIN and MAX are whole numbers, while AVE and SIG are decimals.
			if ((nPos = HeaderData.indexOf("INTENSITY")) != -1) {
				if (nPos - 1 != (nPos = HeaderData.substring(nPos).indexOf("MIN")
						+ nPos)) {
					sData = HeaderData.substring(nPos+4).split(l,2);
					try {
						TheData.put("INTENSITY_MIN", Integer.valueOf(sData[0]));
					} catch (NumberFormatException e) {
						LOGGER.warn("Error parsing header, type INTENSITY_MIN");
					}
				}

				if (nPos - 1 != (s1 = HeaderData.substring(nPos).indexOf("MAX")
						+ nPos)) {
					sData = HeaderData.substring(s1+4).split(l,2);
					try {
						TheData.put("INTENSITY_MAX", Integer.valueOf(sData[0]));
					} catch (NumberFormatException e) {
						LOGGER.warn("Error parsing header, type INTENSITY_MAX");
					}
				}

				if (s1 - 1 != (s2 = HeaderData.substring(s1).indexOf("AVE") + s1)) {
					sData = HeaderData.substring(s2+4).split(d,3);
					try {
						TheData.put("INTENSITY_AVG", Float.valueOf(sData[0]
								+ "." + sData[1]));
					} catch (NumberFormatException e) {
						LOGGER.warn("Error parsing header, type INTENSITY_AVG");
					}
				}

				if (s2 - 1 != (nPos = HeaderData.substring(s2).indexOf("SIG")
						+ s2)) {
					sData = HeaderData.substring(nPos+4).split(d,3);
					try {
						TheData.put("INTENSITY_SIG", Float.valueOf(sData[0]
								+ "." + sData[1]));
					} catch (NumberFormatException e) {
						LOGGER.warn("Error parsing header, type INTENSITY_SIG");
					}
				}
			}

			if ((nPos = HeaderData.indexOf("POLAR")) != -1) {
				sData = HeaderData.substring(nPos+6).split(l,2);
				float tfPolar = 0;
				try {
					tfPolar = Float.parseFloat(sData[0]);
				} catch (NumberFormatException e) {
					LOGGER.warn("Error parsing header, type POLAR");
				}
				// An absent, unparseable or non-positive value falls back to 0.5.
				if (tfPolar <= 0) {
					tfPolar = (float) .5;
				}
				// Stored as a four-element array with the factor first and fixed 0, 1, 0 after it.
				float[] fPolar = { tfPolar, 0, 1, 0 };
				TheData.put("SOURCE_POLARZ", fPolar);
			}

			// HISTOGRAM values are kept as raw strings, with END searched after START and MAX
			// after END.
			if ((nPos = HeaderData.indexOf("HISTOGRAM")) != -1) {

				if (nPos - 1 != (s1 = HeaderData.substring(nPos).indexOf("START")
						+ nPos)) {
					sData = HeaderData.substring(s1+6).split(l,2);
					TheData.put("HISTOGRAM_START", new String(sData[0]));
				}

				if (s1 - 1 != (s2 = HeaderData.substring(s1).indexOf("END") + s1)) {
					sData = HeaderData.substring(s2+4).split(l,2);
					TheData.put("HISTOGRAM_END", new String(sData[0]));
				}

				if (s2 - 1 != (nPos = HeaderData.substring(s2).indexOf("MAX")
						+ s2)) {
					sData = HeaderData.substring(nPos+4).split(l,2);
					TheData.put("HISTOGRAM_MAX", new String(sData[0]));
				}

			}

			// FORMAT is known to exist from the earlier check. The number 15 characters after it
			// is taken as both sides of a square detector and stored as an Integer, an int[] and
			// two Strings.
			if ((nPos = HeaderData.indexOf("FORMAT")) != 1) {
				sData = HeaderData.substring(nPos+15).split(l,2);
				try {
					TheData.put("FORMAT", Integer.valueOf(sData[0]));
					// for now just assume square
					TheData.put(DetPrefix + "DETECTOR_DIMENSIONS", new int[] {Integer.parseInt(sData[0]),
							Integer.parseInt(sData[0]) });

					// Set file specific data in Map
					TheData.put("SIZE1", sData[0]);
					TheData.put("SIZE2", sData[0]);
					// COMPRESSION is recorded only when FORMAT parsed.
					if ((nPos = HeaderData.indexOf("PCK")) != -1) {
						sData = HeaderData.substring(nPos+4).split(l,2);
						TheData.put("COMPRESSION", sData[0]);
					}
				} catch (NumberFormatException e) {
					LOGGER.warn("Error parsing header, type FORMAT");
				}
			} else
				iRead[1] = 2000;

			// NUMOVERFLOWS is only stored in the map; the count used to read overflow records
			// comes from iRead[2].
			if ((nPos = HeaderData.indexOf("HIGH")) != -1) {
				sData = HeaderData.substring(nPos+15).split(l,2);
				try {
					TheData.put("NUMOVERFLOWS", Integer.valueOf(sData[0]));
				} catch (NumberFormatException e) {
					LOGGER.warn("Error parsing header, type NUMOVERFLOWS");
				}
			} else
				iRead[2] = 0;

			// fCentre[2] and fCentre[3] hold LENGTH and HEIGHT scaled by 0.001, so 1200 gives 1.2.
			if ((nPos = HeaderData.indexOf("LENGTH")) != -1) {
				sData = HeaderData.substring(nPos+7).split(l,2);
				try {
					length = Integer.valueOf(sData[0]).intValue();
					fCentre[2] = (float) (0.001 * length);
				} catch (NumberFormatException e) {
					LOGGER.warn("Error parsing header, type LENGTH");
				}
			}

			if ((nPos = HeaderData.indexOf("HEIGHT")) != -1) {
				sData = HeaderData.substring(nPos+7).split(l,2);
				try {
					height = Integer.valueOf(sData[0]).intValue();
					fCentre[3] = (float) (0.001 * height);
					// The four-element centre/size array is stored only when HEIGHT parses, with 0
					// in any entry an earlier step could not fill.
					TheData.put(DetPrefix+"SPATIAL_DISTORTION_INFO", fCentre);
				} catch (NumberFormatException e) {
					LOGGER.warn("Error parsing header, type HEIGHT");
				}
			}

			float[] fDistance = new float[6];
			if ((nPos = HeaderData.indexOf("TWOTHETA")) != -1) {
				sData = HeaderData.substring(nPos + 15).split(l,2);
				try {
					// The value is scaled by 1000 and truncated to an Integer, so 0.25 gives 250;
					// the float stays in fDistance[1] for GONIO_VALUES.
					fDistance[1] = Float.valueOf(sData[0]).floatValue() * 1000;
					TheData.put("TWOTHETA", new Integer((int) fDistance[1]));
				} catch (NumberFormatException e) {
					LOGGER.warn("Error parsing header, type TWOTHETA");
				}
			}

			if ((nPos = HeaderData.indexOf("DISTANCE")) != -1) {
				sData = HeaderData.substring(nPos + 15).split(l,2);
				try {
					fDistance[5] = Float.valueOf(sData[0]).floatValue() * 1000;
					TheData.put("DISTANCE", new Integer((int) fDistance[5]));
					// DISTANCE keeps the raw scaled value, while a negative distance becomes 100
					// in the gonio array only; GONIO_VALUES is stored only when DISTANCE parses.
					if (fDistance[5] < 0)
						fDistance[5] = 100;
					TheData.put(DetPrefix + "GONIO_VALUES", fDistance); 
				} catch (NumberFormatException e) {
					LOGGER.warn("Error parsing header, type DISTANCE");
				}
			}

			if ((nPos = HeaderData.indexOf("OMEGA")) != -1) {

				// START is 21 characters past OMEGA; END is searched from OMEGA and OSC from END.
				// All three are kept as strings and parsed later by getFloat.
				sData = HeaderData.substring(nPos + 21).split(l,2);
				try {
					TheData.put("OMEGA_START", sData[0]);
				} catch (NumberFormatException e) {
					LOGGER.warn("Error parsing header, type OMEGA_START");
				}

				s1 = HeaderData.substring(nPos).indexOf("END") + nPos;
				sData = HeaderData.substring(s1 + 4).split(l,2);
				try {
					TheData.put("OMEGA_END", sData[0]);
				} catch (NumberFormatException e) {
					LOGGER.warn("Error parsing header, type OMEGA_END");
				}

				nPos = HeaderData.substring(s1).indexOf("OSC") + s1;
				sData = HeaderData.substring(nPos + 4).split(l,2);
				try {
					TheData.put("OMEGA_OSC", sData[0]);
				} catch (NumberFormatException e) {
					LOGGER.warn("Error parsing header, type OMEGA_OSC");
				}
			}

			if ((nPos = HeaderData.indexOf("CHI")) != -1) {
				sData = HeaderData.substring(nPos + 15).split(l,2);
				try {
					TheData.put("CHI", sData[0]);
				} catch (NumberFormatException e) {
					LOGGER.warn("Error parsing header, type CHI");
				}
			}

			if ((nPos = HeaderData.indexOf("PHI")) != -1) {
				// PHI follows the same START, END, OSC layout as OMEGA.
				sData = HeaderData.substring(nPos + 21).split(l,2);
				try {
					TheData.put("PHI_START", sData[0]);
				} catch (NumberFormatException e) {
					LOGGER.warn("Error parsing header, type PHI_START");
				}

				s1 = HeaderData.substring(nPos).indexOf("END") + nPos;
				sData = HeaderData.substring(s1 + 4).split(l,2);
				try {
					TheData.put("PHI_END", sData[0]);
				} catch (NumberFormatException e) {
					LOGGER.warn("Error parsing header, type PHI_END");
				}

				nPos = HeaderData.substring(s1).indexOf("OSC") + s1;
				sData = HeaderData.substring(nPos + 4).split(l,2);
				try {
					TheData.put("PHI_OSC", sData[0]);
				} catch (NumberFormatException e) {
					LOGGER.warn("Error parsing header, type PHI_OSC");
				}
			}

			// These must run after all keywords are stored, because they read OMEGA, PHI, CHI and
			// DATA_COLLECTION_TIME back through getFloat; an absent or unparseable value ends
			// read() with DtFormatException.
			this.fillRotationValues();
			this.fillCrystalGonioValues();

			TheData.put(DetPrefix + "DETECTOR_SIZE", new int[]{length,height});			

			// Requires OMEGA_START, CHI and PHI_START; the fourth entry is fixed at 0.
			float[] fTemp = new float[]{this.getFloat("OMEGA_START"), this.getFloat("CHI"), this.getFloat("PHI_START"), 0};
			TheData.put("SOURCE_GONIO_VALUES", fTemp);
			
			// Must come last, because the overflow records are read from the position just after
			// the text block.
			this.processOverflows(iRead[2]);			
		}

	}

	/**
	 * OMEGA is preferred when both its START and END exist and END exceeds START; only otherwise
	 * is PHI tried. rot holds start, end, width modulo 360, exposure time and 1, and its other
	 * five entries stay 0; OMEGA 10 to 11 gives a width of 1. If neither range is positive, no
	 * rotation keys are written.
	 */
	private void fillRotationValues() throws DtFormatException{
		float[] rot = new float[10];

		
		if(TheData.containsKey("OMEGA_START") && TheData.containsKey("OMEGA_END")){
		if(((this.getFloat("OMEGA_END") - this.getFloat("OMEGA_START")) > 0)){
		rot[0] = this.getFloat("OMEGA_START");
		rot[1] = this.getFloat("OMEGA_END");
		rot[2] = (this.getFloat("OMEGA_END") - this.getFloat("OMEGA_START")) % 360;
		// Needs DATA_COLLECTION_TIME; without it getFloat throws and no rotation keys are written.
		rot[3] = this.getFloat("DATA_COLLECTION_TIME");
		rot[4] = 1;


			TheData.put("SCAN_ROTATION", rot);
			TheData.put("ROTATION", rot);
			//TODO: Check for alternate rotation axis?
			TheData.put("ROTATION_AXIS_NAME", "OMEGA");
			TheData.put("SCAN_ROTATION_AXIS_NAME", "OMEGA");
            
            /* set rotation vector */
            float[] rot_vector = {1.0f, 0.0f, 0.0f};
            // Both keys share this one array instance.
            TheData.put("ROTATION_VECTOR", rot_vector);
            TheData.put("SCAN_ROTATION_VECTOR", rot_vector);
            // Returning here keeps PHI from overwriting an OMEGA scan.
            return;
		}
		}
		if ((TheData.containsKey("PHI_START")) && (TheData.containsKey("PHI_END"))){
			if((this.getFloat("PHI_END") - this.getFloat("PHI_START")) > 0){
				rot[0] = this.getFloat("PHI_START");
				rot[1] = this.getFloat("PHI_END");
				rot[2] = (this.getFloat("PHI_END") - this.getFloat("PHI_START")) % 360;
				rot[3] = this.getFloat("DATA_COLLECTION_TIME");
				rot[4] = 1;	
			    TheData.put("ROTATION_AXIS_NAME", "PHI");
			    TheData.put("SCAN_ROTATION_AXIS_NAME", "PHI");
			    TheData.put("SCAN_ROTATION", rot);
				TheData.put("ROTATION", rot);
	            
	            /* set rotation vector */
	            float[] rot_vector = {1.0f, 0.0f, 0.0f};
	            TheData.put("ROTATION_VECTOR", rot_vector);
	            TheData.put("SCAN_ROTATION_VECTOR", rot_vector);
	            
			}
		
		}	

	}

	/**
	 * Writes fixed crystal goniometer names, units and vectors. The values take OMEGA_START and
	 * CHI, with the last fixed at 0, so both keys must parse.
	 */
	private void fillCrystalGonioValues() throws DtFormatException{
		
		TheData.put("CRYSTAL_GONIO_NUM_VALUES", new Integer(3));
        TheData.put("CRYSTAL_GONIO_NAMES", new String("Omega LgArc SmArc"));
        TheData.put("CRYSTAL_GONIO_UNITS", new String("deg deg deg"));
        TheData.put("CRYSTAL_GONIO_VECTORS", new String("1 0 0 0 0 1 0 1 0"));        
        float[] gonio_values = new float[3];        
        gonio_values[0] = this.getFloat("OMEGA_START");
        gonio_values[1] = this.getFloat("CHI");
        gonio_values[2] = 0;
        TheData.put("CRYSTAL_GONIO_VALUES", gonio_values);
        TheData.put("CRYSTAL_GONIO_DESCRIPTION",new String("Single w/2-arc goniometer head"));
        }

		
	/**
	 * Reads overflow records of two ints each (offset, value) from the current stream position in
	 * the chosen byte order.
	 */
	private void processOverflows(int overflows)
    	throws IOException{
    // Get overflows if need be
    int i;
    int nOverflow;
    
	if (overflows < 0)
		throw new IOException("Invalid overflow count");
	long streamLength = IIStream.length();
	// length() returns -1 for a stream of unknown length, and then only the negative test applies.
	// Otherwise each record needs 8 bytes: with 80 bytes left, 10 records fit, so a count of 11 is
	// rejected before any array is allocated.
	if (streamLength >= 0
			&& (streamLength - IIStream.getStreamPosition()) / 8 < overflows)
		throw new IOException("Invalid overflow count");

	this.NumOverflows = overflows;
	
	int[] offset = new int[this.NumOverflows];
	int[] values = new int[this.NumOverflows];
	
    for (i = 0; i < this.NumOverflows; i++)
       {  offset[i] = IIStream.readInt();
          nOverflow = IIStream.readInt();
          values[i] = nOverflow; 
       }    
    
    // Both arrays are stored even when the count is 0, so these keys exist whenever read() reaches
    // this point.
    TheData.put("OVERFLOW_OFFSET", offset);
    TheData.put("OVERFLOW_VALUES", values);

    return;
 }

	/**
	 * To determine if the byte order needs to be swapped.
	 * 
	 * @return <B>true</B> if the byte order is to be swapped.
	 */

	public boolean swapByteOrder() {
		return swapByteOrder;
	}

	/**
	 * Depends on BYTE_ORDER written by read(); any stored name other than the native one maps to
	 * the non-native order.
	 */
	public ByteOrder getByteOrder() {
		Object bo;
		bo = TheData.get("BYTE_ORDER");
		return ((bo.equals(nativeByteOrder.toString().toLowerCase())) ? nativeByteOrder
				: nonNativeByteOrder);

	}

	/**
	 * Determine if the specified key in the Map is present.
	 */

	public boolean containsKey(String k) {
		return TheData.containsKey(k);

	}

	/**
	 * MarHeader data is a mixed set of strings and numbers. This method avoids
	 * to cast the results to Integer all the time.
	 * 
	 * @return an int
	 */

	public int getInt(String key) throws DtFormatException {
		// An Integer is returned directly; any other object is cast to String and parsed. A
		// missing key, a non-numeric string or a non-String value such as an array each end in
		// DtFormatException.
		Object obj = TheData.get(key);
		if (obj instanceof java.lang.Integer) {
			return ((Integer) obj).intValue();
		} else {
			try {
				return Integer.parseInt((String) obj);
			} catch (Exception e) {
				throw new DtFormatException("Int casting not available");
			}
		}
	}

	/**
	 * MarHeader data is a mixed set of strings and floats. This method avoids
	 * to cast the results to Float all the time.
	 * 
	 * @return a float
	 */

	public float getFloat(String key) throws DtFormatException {
		// A stored Integer is not a Float, so getFloat("TWOTHETA") fails the String cast and
		// throws DtFormatException; a missing key fails the same way.
		Object obj = TheData.get(key);
		if (obj instanceof java.lang.Float) {
			return ((Float) obj).floatValue();
		} else {
			try {
				return Float.parseFloat((String) obj);
			} catch (Exception e) {
				throw new DtFormatException("Float casting not available");
			}
		}

	}

	/**
	 * Number of pixels in x-direction. Used to finitely size image in output
	 * stream.
	 * 
	 * @return pixelLength the number of pixels in the x-direction
	 */

	public int getSize1() {
		// Value parsed from LENGTH, 0 if it was absent.
		return this.length;
	}

	/**
	 * Number of pixels in y-direction. Used to finitely size image in output
	 * stream.
	 * 
	 * @return pixelLength the number of pixels in the y-direction
	 */

	public int getSize2() {
		return this.height;
	}

	/**
	 * Low-level read routines.
	 * 
	 * @param wis
	 *            Instance of ImageInputStream to pass to header
	 * @param an
	 *            Array to hold data read
	 * @param Offset
	 *            Offset where to begin reading
	 */

	private void anRead(ImageInputStream wis, int[] an, int Offset)
			throws IOException {

		// Marks the caller's position, seeks to the absolute offset and reads one int per array
		// slot in the stream's current byte order. It then resets, so the caller's position is
		// unchanged.
		wis.mark();
		wis.seek(Offset);

		if (wis == null) {
			return; /* return if no stream */
		}
		if (an.length <= 0) {
			return; /* return if nothing to read */
		}
		for (int i = 0; i < an.length; i++) {
			an[i] = wis.readInt(); /* read data items in the stream's byte order */
		}
		wis.reset();

	}

}
