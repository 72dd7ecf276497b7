package rentarel.ssi.jdtrektools.header;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteOrder;

import javax.imageio.IIOException;
import javax.imageio.stream.ImageInputStream;

import org.apache.log4j.Logger;

import rentarel.ssi.corex.instr.Element;
import rentarel.ssi.corex.singlextal.ScanTemplate;
import rentarel.ssi.jdtrektools.DtFormatException;
import rentarel.ssi.jdtrektools.DtHeader;
import rentarel.ssi.jdtrektools.Goniometer;
import rentarel.ssi.jdtrektools.header.raxis.RxHeader;

/**
 * This class is used to read an RAXIS header and transform the header type information to a
 * format compatible with d*TREK.
 * 
 */
public class RaxisHeaderSpi implements DtHeaderSpi {
    private static final Logger LOGGER = Logger.getLogger(RaxisHeaderSpi.class);
    private static final int MAGIC_NUMBER = 1;
    private static final BigDecimal ZERO = new BigDecimal(0);
    
    /** This method is used to indicate whether or not this type of header is supported.
     * @param stream - the stream to be read
     * @return true if this header type is supported
     */
    public boolean supports(ImageInputStream stream) {
        // The header is accepted when "axis" appears anywhere in its first 10 bytes, ignoring
        // case.
        byte[] buf = new byte[10];
        try {
            String wrkBuf;
            stream.mark();
            // A stream shorter than 10 bytes throws EOFException here and is reported as
            // unsupported.
            stream.readFully(buf);
            stream.reset();
            wrkBuf = new String(buf).toLowerCase();
            return wrkBuf.indexOf("axis")!=-1;
        } catch (IOException e) {
            return false;
        }
    }

	/**
	 * This method is used to create a new d*Trek DtHeader from a R-AXIS RAXIS
	 * style header.
	 * <p>
	 * Routine takes the RAXIS style header information and re-writes it
	 * into an d*TREK header file.
	 * 
	 * @param stream - the image stream to read
	 * @return the header
	 * @throws DtFormatException if there is a problem creating the header
	 */
	public DtHeader create(ImageInputStream stream) throws DtFormatException {
		// read the raw R-AXIS header
	    RxHeader rxh = new RxHeader();
	    try {
            // Only IIOException is converted to DtFormatException here.
            rxh.read(stream);
        } catch (IIOException e) {
            throw new DtFormatException("Unable to read header", e);
        }
		return create(rxh);
	}
	
	/**
	 * Okay, so much of the information in the R-Axis headers does not correspond
	 * to that found in d*TREK but we can come close.
	 * 
	 * @param h - --&gt; an RAXIS header representation
	 * @return the DtHeader
	 */
	static public DtHeader create(RxHeader h) {
		DtHeader dth = new DtHeader(2,
				h.getInt("xpxl"),
				h.getInt("zpxl"),
				"mad",ByteOrder.nativeOrder(),
				"unsigned short int");
		// The same prefix is written as DETECTOR_NAMES, and every per-detector key below is named
		// with it.
		String	prefix; // used in nameing
		prefix = "RX_";
		/* We have a good file so now take all the useful information
		 * and transfer it into the d*TREK format.
		 */
		dth.put(prefix+"CREATE_DATE", h.getString("date").trim());
		final String detName = h.getString("name").trim();
        // This is a case-sensitive substring test. It zeroes the swing value, negates the crystal
        // goniometer vectors and swaps omega with phi.
        boolean isRaxisCS = detName.matches(".*R-AXIS-CS.*");
        dth.put("DETECTOR_TYPE", detName);
		dth.put("DTDISPLAY_ORIENTATION", "-X-Y");
		// compression parameters
		dth.put("COMPRESSION", "RAXIS"); 
		BigDecimal ratio = h.getFloat("rato"); // compression ratio
        dth.putBigDecimal("RAXIS_COMPRESSION_RATIO", ratio);
        // The default saturation goes with ratio 32, and ratio 8 gives 262136. Any other ratio is
        // warned about and keeps 1048512. The comparisons use float equality, so 8.0 must be
        // exact.
        int saturatedValue = 1048512;
        
        if (ratio.floatValue()==8) {
            saturatedValue = 262136;
        } else if (ratio.floatValue()!=32) {
            LOGGER.warn("WARNING: Assuming R-AXIS IV image "
                    + "(ratio = "+ratio+")");
        }
        
        dth.putInt("SATURATED_VALUE", saturatedValue);
		// R-AXIS read parameters
		dth.putInt("RAXIS_RECORD_SIZE", h.getInt("rlng"));
		dth.putInt("RAXIS_READ_START", h.getInt("ipst"));
		dth.putInt("RAXIS_READ_LINES", h.getInt("rnum"));
		dth.putInt("RAXIS_DETNUM", h.getInt("ipnm"));
        // now write the endian style
        if (h.getByteOrder() == ByteOrder.BIG_ENDIAN) {
            dth.put("BYTE_ORDER","big_endian");
        } else {
            dth.put("BYTE_ORDER","little_endian");
        }
		dth.putInt("DETECTOR_NUMBER",1);
		dth.put("DETECTOR_NAMES",prefix); 
		dth.putIntArray(prefix+"DETECTOR_DIMENSIONS",
					new int[] {h.getInt("xpxl"),h.getInt("zpxl")});
        BigDecimal pixelSizeX = h.getFloat("xsiz");
        BigDecimal pixelSizeZ = h.getFloat("zsiz");
        if ((pixelSizeX.compareTo(pixelSizeZ) == 0) && ((pixelSizeZ.floatValue()>=.104) && (pixelSizeZ.floatValue()<=.106))) {
            pixelSizeX = new BigDecimal("0.1017");
        }
		// Detector size is pixel size times pixel count; for example, 0.1 × 3000 gives 300.0.
		BigDecimal x =(pixelSizeX.multiply(h.getFloat("xpxl")));
		BigDecimal y =(pixelSizeZ.multiply(h.getFloat("zpxl")));
		dth.putBigDecimalArray(prefix+"DETECTOR_SIZE", new BigDecimal[] {x,y});
		dth.put(prefix+"DETECTOR_DESCRIPTION", "RAXIS conversion");
		dth.put(prefix+"DETECTOR_VECTORS",
						"1 0 0 0 1 0");
		dth.put(prefix+"DETECTOR_REFINE_FLAGS",
											"0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0");
		dth.putInt(prefix+"GONIO_NUM_VALUES",6);
		dth.put(prefix+"GONIO_UNITS", "deg deg deg mm mm mm");
		dth.put(prefix+"GONIO_NAMES", "RotZ RotX/Swing RotY TransX TransY TransZ/Dist");
		dth.put(prefix+"GONIO_VECTORS","0 0 1 -1 0 0 0 1 0 1 0 0 0 1 0 0 0 -1");

		String ot = h.getString("mcro").trim().toLowerCase();
		BigDecimal otd = h.getFloat("m2ta");
		// If the micro-optics type is "none" or its angle is zero, the "optc" string is used with
		// a zero angle.
		if ((ot.equals("none")) || (otd.floatValue() == 0D)) {
			ot = h.getString("optc").trim();
			otd = ZERO;
		}
		dth.put("OPTICS_TYPE", ot);
		dth.putBigDecimal("OPTICS_ANGLE", otd);
		dth.put("OPTICS_COLLIMATOR", h.getString("colm").trim());
		dth.put("OPTICS_FILTER", h.getString("filt").trim());
		BigDecimal[] vals = new BigDecimal[6];
		vals[0] = ZERO; // RotZ
        if (isRaxisCS) {
            vals[1] = ZERO; // RotX/Swing
        } else {
            vals[1] = h.getFloat("thta"); // RotX/Swing
        }
		vals[2] = ZERO; // RotY
		vals[3] = ZERO; // TransX
		vals[4] = ZERO; // TransY
		// Index 5 matches the TransZ/Dist entry in GONIO_NAMES.
		vals[5] = h.getFloat("camr"); // Distance
		dth.putBigDecimalArray(prefix+"GONIO_VALUES", vals);
		dth.put(prefix+"NONUNF_TYPE","None");
		dth.put(prefix+"SPATIAL_DISTORTION_TYPE","Simple_spatial");

		// fall back to the image centre when no direct beam position is given
	    BigDecimal distCenterX = h.getFloat("drtx");
	    // A zero or negative beam position falls back to the image centre; for example, 3000
	    // pixels gives 1500. Dividing by 2 always terminates, so the unscaled divide cannot throw.
	    if (distCenterX.floatValue()<=0) {
	        distCenterX = h.getFloat("xpxl").divide(new BigDecimal(2));
	    }
		BigDecimal distCenterY = h.getFloat("drtz");
        if (distCenterY.floatValue()<=0) {
            distCenterY = h.getFloat("zpxl").divide(new BigDecimal(2));
        }
        
		// This uses pixelSizeX, which may already have been replaced above, not the raw "xsiz" value.
		dth.putBigDecimalArray(prefix+"SPATIAL_DISTORTION_INFO",
				new BigDecimal [] { distCenterX, distCenterY, pixelSizeX, pixelSizeZ });
		dth.putBigDecimalArray(prefix+"SPATIAL_BEAM_POSITION",
				new BigDecimal[] { distCenterX,	distCenterY });
		dth.put(prefix+"SPATIAL_DISTORTION_VECTORS", "0 1 -1 0");
        // Wavelength from the header, falling back to copper if it is not set.
		BigDecimal vec[] = new BigDecimal[2]; // wavelength vector and main  wavelength
		vec[0] = new BigDecimal(1);
		vec[1] = h.getFloat("wlng");
		if (vec[1].floatValue() <= 0.0D) vec[1] = new BigDecimal(Element.COPPER.getWavelength());
		dth.putBigDecimalArray("SOURCE_WAVELENGTH", vec);
		BigDecimal[] devs = new BigDecimal[5];
		devs[0] = vec[0];
		devs[1] = vec[1];
		// new BigDecimal(float) keeps the float's exact binary value, so these differences carry
		// float rounding. Each is compared against 0.01 below.
		devs[2] = (devs[1].subtract(new BigDecimal(1.542F))).abs();
		devs[3] = (devs[1].subtract(new BigDecimal(0.717F))).abs();
		devs[4] = (devs[1].subtract(new BigDecimal(2.29F))).abs();
		dth.put("SOURCE_POLARZ", "0.5 1 0 0");
		// True only when the lower-cased optics type starts with "graphite mono".
		boolean graphiteMono = ot.toLowerCase().matches("graphite mono.*");
		// The checks run in order 0.717, 1.542, 2.29. A matching wavelength without graphite mono
		// optics keeps "0.5 1 0 0". Only a wavelength matching none of them gets 0.95, whatever
		// the optics.
		dth.put("SOURCE_POLARZ", "0.5 1 0 0");
		if (devs[3].floatValue() < .01F) {
			if (graphiteMono) dth.put("SOURCE_POLARZ", "0.4886 1 0 0");
		} else if (devs[2].floatValue() < .01D) {
			if (graphiteMono) dth.put("SOURCE_POLARZ", "0.4442 1 0 0");
		} else if (devs[4].floatValue() < .01D) {
			if (graphiteMono) dth.put("SOURCE_POLARZ", "0.3698 1 0 0");
		} else {
			dth.put("SOURCE_POLARZ", "0.95 1 0 0");
		}
		// I am making up best guesses for those settting not used by the RAXIS
		dth.put("SOURCE_SPECTRAL_DISPERSION", "0.0002 0.0002");
		dth.put("SOURCE_CROSSFIRE", "0.0002 0.0002 0.0 0.0");
		dth.put("SOURCE_SIZE", "0.0 0.0 0.0 0.0");
		dth.put("SOURCE_VECTORS", "0 0 1 0 1 0 1 0 0");
		dth.put("SOURCE_VALUES", "0 0");
		dth.put("SOURCE_REFINE_FLAGS",
				"0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0");
		// Now put down the settings for the instrument
		dth.putBigDecimal("SOURCE_VOLTAGE", h.getFloat("vltg"));
		dth.putBigDecimal("SOURCE_AMPERAGE", h.getFloat("crnt"));
		dth.put("SOURCE_FOCUS", h.getString("focs"));
        // Now we must do the goniometer stuff.  If the magic number is present
		// the crystal goniometer values are taken from the magic data.
		
		// default values - use 3-circle unless handed otherwise
		if (h.getInt("mn") == MAGIC_NUMBER) {
			try {
				readMagicData(h,dth);
			} catch (DtFormatException tdfe) {
				readGonioData(h,dth,isRaxisCS);
			}
		} else {
			readGonioData(h,dth,isRaxisCS);
		}

		String scan = h.getString("scan").trim();
		int i = 0;
		String msg = null;
		// SCAN_TEMPLATE is written only when the scan string contains '?'.
		if (scan.matches(".*\\?.*")) {
			i = 1;
			dth.put("SCAN_TEMPLATE", ScanTemplate.createFromTemplate(scan).toString());
		}
		return dth;
	}
    
    /**
     * Writes a fixed Omega/Chi/Phi 3-circle goniometer and the rotation range, using header
     * values.
     */
    private static void readGonioData(RxHeader h, DtHeader dth, boolean isRaxisCS) {
        dth.putInt("CRYSTAL_GONIO_NUM_VALUES",3);
        dth.put("CRYSTAL_GONIO_NAMES", "Omega Chi Phi");
        dth.put("CRYSTAL_GONIO_UNITS", "deg deg deg");
        if (isRaxisCS) {
            dth.put("CRYSTAL_GONIO_VECTORS", "-1 0 0 0 0 -1 -1 0 0");
        } else {
            dth.put("CRYSTAL_GONIO_VECTORS", "1 0 0 0 0 1 1 0 0");
        }
        BigDecimal omga = h.getFloat("omga");
        BigDecimal fkai = h.getFloat("fkai");
        BigDecimal phi0 = h.getFloat("phi0");
        int i;
        // For R-AXIS-CS, omega and phi trade places and the rotation axis becomes Omega. Otherwise
        // it is Phi.
        if (isRaxisCS) {
            BigDecimal temp = omga;
            omga = phi0;
            phi0 = temp;
            i=1;
        } else {
            i=3;
        }
        dth.putBigDecimalArray("CRYSTAL_GONIO_VALUES",
                new BigDecimal[] { omga, fkai, phi0 });
        dth.put("CRYSTAL_GONIO_DESCRIPTION", "Eulerian 3-circle");
        dth.putBigDecimalArray("CRYSTAL_UNIT_CELL", h.getFloatArray("cell"));
        // start angle; end angle; angle width; expt time; units/oscil
        BigDecimal phis = h.getFloat("phis");
        BigDecimal phie = h.getFloat("phie");
        // For example, phis 0 and phie 0.5 give a width of 0.5.
        BigDecimal scanWidth = phie.subtract(phis);
        // For example, 2.5 minutes becomes 150.
        BigDecimal exptTime = h.getFloat("fext").multiply(new BigDecimal(60)); // min - > sec
        BigDecimal oscn = h.getFloat("oscn");
        // The layout is start, end, width, time and "oscn", followed by five zeros. The same array
        // is stored under both rotation keys.
        BigDecimal[] rot = new BigDecimal[] { phis, phie, scanWidth, exptTime,
                oscn, ZERO, ZERO, ZERO, ZERO, ZERO };
        dth.putBigDecimalArray("ROTATION", rot);
        dth.putBigDecimalArray("SCAN_ROTATION", rot);
        if (i==3) {
            dth.put("ROTATION_AXIS_NAME", "Phi");
            dth.put("SCAN_ROTATION_AXIS_NAME", "Phi");
        } else if (i==2) {
            dth.put("ROTATION_AXIS_NAME", "Chi");
            dth.put("SCAN_ROTATION_AXIS_NAME", "Chi");
        } else if (i==1) {
            dth.put("ROTATION_AXIS_NAME", "Omega");
            dth.put("SCAN_ROTATION_AXIS_NAME", "Omega");
        }
    }
    
    /**
     * Builds the crystal goniometer from the magic fields. Here "sanm" indexes the scan axis
     * within the "gsan"/"gean" arrays.
     */
    private static void readMagicData(RxHeader h, DtHeader dth) throws DtFormatException {
        LOGGER.debug("Magic number found in R-AXIS binary header.");
        
        final int maxMagicAxes = 10;
        
        int ngax = h.getInt("ngax");
        // Up to 10 axes are allowed, and "sanm", being an index, must stay below 10.
        if (ngax > maxMagicAxes)  throw new DtFormatException("Too many "
                    + "goniometer axes in magic data: " + ngax);
        
        int sanm = h.getInt("sanm");
        if (sanm >= maxMagicAxes)  throw new DtFormatException("Too many "
                + "goniometer axes in magic data: " + ngax);
        
        dth.putInt("CRYSTAL_GONIO_NUM_VALUES", ngax);
        dth.put("CRYSTAL_GONIO_NAMES", h.getString("ganm").trim());
        StringBuffer stringbuffer = new StringBuffer();
        for (int i = 0 ; i < ngax ; i++)
            stringbuffer.append("deg ");
        // This drops the trailing space, so ngax 3 gives "deg deg deg". An ngax of 0 or less makes
        // setLength(-1) throw StringIndexOutOfBoundsException.
        stringbuffer.setLength(stringbuffer.length() - 1);
        dth.put("CRYSTAL_GONIO_UNITS", stringbuffer.toString());
        dth.put("CRYSTAL_GONIO_VECTORS", h.getString("gave").trim());

        BigDecimal[] startAngle = h.getFloatArray("gsan");
        BigDecimal[] endAngle = h.getFloatArray("gean");
        BigDecimal[] angleOffset = h.getFloatArray("goff");

        BigDecimal[] fullValues =
                new BigDecimal[startAngle.length];
        System.arraycopy(startAngle, 0, fullValues, 0, startAngle.length);
        // The scan axis is stored as 0 here, because its range goes into ROTATION. The array
        // length follows "gsan", not ngax.
        fullValues[sanm] = ZERO;
        dth.putBigDecimalArray("CRYSTAL_GONIO_VALUES", fullValues);
        for (int i = 0 ; i < ngax ; i++) {
            // Offsets are only warned about and never applied to any angle.
            if (angleOffset[i].floatValue() != 0.0F)
                LOGGER.warn("Unexpected non-zero offset!");
        }
        dth.put("CRYSTAL_GONIO_DESCRIPTION", "Crystal Goniometer");

        // start angle; end angle; angle width; expt time; units/oscil

        BigDecimal[] rotation = new BigDecimal[] {
                startAngle[sanm],
                endAngle[sanm],
                endAngle[sanm].subtract(startAngle[sanm]),
                h.getFloat("fext").multiply(new BigDecimal(60)), // min - > secs
                h.getFloat("oscn"),
                ZERO,
                ZERO,
                ZERO, 
                ZERO, 
                ZERO};
        dth.putBigDecimalArray("ROTATION", rotation); 

        dth.putBigDecimalArray("SCAN_ROTATION", rotation);
        
        // These defaults are kept if the Goniometer cannot be built.
        double[] rotVector = new double[] {1.0,0.0,0.0};
        String rotAxisName = "omega";
        try {
            // Goniometer reads the CRYSTAL_GONIO_* keys from dth, so it must come after they are
            // written above.
            Goniometer gonio = new Goniometer(dth,true);
            rotVector = gonio.getRotVector(sanm);
            rotAxisName = gonio.getName(sanm);
        } catch (DtFormatException gve) {
            LOGGER.warn("Crystal goniometer vector problem: " + gve.getMessage());
        }

        dth.put("ROTATION_AXIS_NAME",rotAxisName);
        dth.put("SCAN_ROTATION_AXIS_NAME",rotAxisName);
        
        dth.putDoubleArray("ROTATION_VECTOR",rotVector);
        dth.putDoubleArray("SCAN_ROTATION_VECTOR",rotVector);
    }
}
