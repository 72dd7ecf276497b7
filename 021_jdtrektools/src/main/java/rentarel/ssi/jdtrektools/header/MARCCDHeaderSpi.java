/*
 * Reads a MAR CCD image header from an ImageInputStream and turns it into a DtHeader holding
 * detector, goniometer, source, crystal and rotation keys. supports peeks at the header type word
 * at byte 1024, accepts it in either byte order, and flips the stream's byte order when the word
 * arrives swapped. create then reads the first 4096 bytes into the public fields at fixed offsets,
 * decoding multi-byte values through the private helpers according to header_byte_order. The
 * fields are instance state, so the object keeps the values of the last header that create read.
 * Zero or negative pixel size, distance, beam centre, wavelength or rotation end are replaced by
 * defaults before the keys are written.
 */
package rentarel.ssi.jdtrektools.header;

import java.io.IOException;
import java.nio.ByteOrder;

import javax.imageio.stream.ImageInputStream;

import org.apache.log4j.Logger;

import rentarel.ssi.jdtrektools.DtFormatException;
import rentarel.ssi.jdtrektools.DtHeader;

/**
 * Mar CCD image header.
 */
public class MARCCDHeaderSpi implements DtHeaderSpi {
	/**
	 * Used for the warnings and debug traces that create emits when it meets suspect header
	 * values.
	 */
	private static final Logger	LOGGER = Logger.getLogger(MARCCDHeaderSpi.class);
	/* The header parts are kept as in the file; multi-byte fields are
	/* decoded according to header_byte_order. */

	public byte acTIFF[] = new byte[1024]; /* linkage to tiff image */

	/* Header information which establishes the origin of the image
	/* data and the version of the MAR data format being used. */
	public int header_type; /* Type of header */
	/**
	 * Raw bytes copied from offset 1028; they are stored undecoded, with no terminator handling.
	 */
	public byte header_name[] = new byte[16]; /* Text name of header */
	public int header_major_version; /* Header major version */
	public int header_minor_version; /* Header minor version */
	public int header_byte_order; /* Byte order of datapacked ints and floats */
	public int data_byte_order; /* Byte order of data pixels */
	public int header_size; /* Text+data_header size in bytes */
	public int frame_type; /* Type of this frame */
	public int magic_number;
	public int compression_type; /* Type of compression used */
	public int compression1; /* Compression parameter 1 */
	public int compression2; /* Compression parameter 2 */
	public int compression3; /* Compression parameter 3 */
	public int compression4; /* Compression parameter 4 */
	public int compression5; /* Compression parameter 5 */
	public int compression6; /* Compression parameter 6 */
	public int nheaders; /* Number of text+data_headers */
	public int nfast; /* Number of pixels in one line */
	public int nslow; /* Number of lines in image */
	public int depth; /* Number of bytes per pixel */
	public int record_length; /* Number of pixels between lines */
	public int signif_bits; /* True depth of data, in bits */
	public int data_type; /* (signed,unsigned,float...) */
	public int saturated_value; /* value marks data as saturated */
	public int sequence;
	public int nimages; /* total number of images in scan */
	public int origin; /* corner of origin */
	public int orientation; /* Direction of fast axis */
	public int view_direction; /* direction to view frame */
	public int overflow_location;
	public int over_8_bits;
	public int over_16_bits;
	public int multiplexed; /* multiplexed? */
	public int nfastimages; /* # of images in fast direction of input */
	public int nslowimages; /* # of images in slow direction of input */
	public int background_applied;
	public int bias_applied;
	public int flatfield_applied;
	public int distortion_applied;
	public int original_header_type;
	public int file_saved;
	public byte reserve1[] = new byte[80];

	/* This information refers to the status of the data themselves */
	public long total_counts;
	public long special_counts1;
	public long special_counts2;
	public int min; /* minimum pixel value */
	public int max; /* maximum pixel value */
	public int mean;
	public int rms;
	public int p10;
	public int p90;
	public int stats_uptodate;
	/**
	 * Sets the length of pixel_noise and the measured_* arrays. The hard-coded offsets and 36-byte
	 * copies in create assume nine four-byte entries, so changing this value breaks create's
	 * layout.
	 */
	static int MAXIMAGES = 9;
	public int[] pixel_noise = new int[MAXIMAGES];
	public byte[] reserve2 = new byte[40];
	public short[] percentile = new short[128];/*percentile[i] = pixel value at i/128 percentile*/
	
	/* Goniometer parameters */
	public int xtal_to_detector; /* mm * 10**3 */
	public int beam_x;
	public int beam_y;
	public int integration_time;
	public int exposure_time; /* total exposure time in milliseconds */
	public int readout_time;
	public int nreads; /* number of readouts to get this image */

	public int start_twotheta; /* all angles are degrees * 10**3 */
	public int start_omega;
	public int start_chi;
	public int start_kapp;
	public int start_phi;
	public int start_delta;
	public int start_gamma;
	public int start_xtal_to_detector; /* mm * 10**3 */
	public int end_twotheta;
	public int end_omega;
	public int end_chi;
	public int end_kappa;
	public int end_phi;
	public int end_delta;
	public int end_gamma;
	public int end_xtal_to_detector; /* mm * 10**3 */
	public int rotation_axis;
	public int rotation_range;
	
	public int detector_rotx;
	public int detector_roty;
	public int detector_rotz;
	public byte reserve3[] = new byte[16];
	public int detector_type;
	public int pixelsize_x; /* pixel size * 10**6 */
	public int pixelsize_y; /* pixel size * 10**6 */

	/* calibration and corrections information */
	public int mean_bias; /* an average detector offset */
	public int photons_per_100adu; /* detector sensitivity */
	public int[] measured_bias = new int[MAXIMAGES];
	public int[] measured_temperature = new int[MAXIMAGES];
	public int[] measured_pressure = new int[MAXIMAGES];

	/* Source */
	public int source_type;
	public int source_dx;
	public int source_dy;
	public int source_wavelength; /* Angstroms * 10**5 */
	public int source_power;
	public int source_voltage;
	public int source_current;
	public int source_bias;
	public int source_polarization_x;
	public int source_polarization_y;
	public byte reserve_source[] = new byte[16];

	/* X-ray optics */
	public int optics_type;
	public int optics_dx;
	public int optics_dy;
	public int optics_wavelength;
	public int optics_dispersion;
	public int optics_crossfire_x;
	public int optics_crossfire_y;
	public int optics_angle;
	public int optics_polarization_x;
	public int optics_polarization_y;
	public byte reserve_optics[] = new byte[16];

	public byte reserve5[] = new byte[16];	
	
	public byte[] filetitle = new byte[128];
	public byte[] filepath = new byte[128];
	public byte[] filename = new byte[64];
	public byte[] acquire_timestamp = new byte[32];
	public byte[] header_timestamp = new byte[32];
	public byte[] save_timestamp = new byte[32];
	public byte[] file_comments = new byte[512];

	public byte reserve6[] = new byte[96];
	
	public byte[] dataset_comments = new byte[512];
	public byte[] pad = new byte[512];
	
	/**
	 * Prefix for the per-detector keys, and also the value stored under DETECTOR_NAMES, so the two
	 * stay matched.
	 */
	static String sMARCCD="MARCCD_";

	/**
	 * Probes the int at byte 1024, where create reads header_type, without moving the stream. A
	 * probe that throws IOException answers false.
	 */
	public boolean supports(ImageInputStream stream) {
		int w;
		try{
			// mark and reset restore the stream position, so a later reader or create sees the
			// stream as it was.
			stream.mark();
			// Skips the 1024-byte TIFF linkage area that create copies into acTIFF.
			stream.skipBytes(512*2);
			w = stream.readInt();
			stream.reset();
		}
		catch(IOException e){
			return false;
		}
		// Example: a header type of 2 written in the opposite order to the stream reads as
		// 0x02000000. Flipping the order here persists on the stream, and create later passes it
		// to DtHeader as the pixel data order.
		if(w== 0x02000000){
			// the header type was read in the wrong byte order: flip the stream's byte ordering
			stream.setByteOrder(stream.getByteOrder().equals(ByteOrder.LITTLE_ENDIAN)
								?ByteOrder.BIG_ENDIAN:ByteOrder.LITTLE_ENDIAN);
		}
		// Only a type of 2, seen in either byte order, is accepted.
		return w == 0x02 || w == 0x02000000;
	}
	

	/**
	 * Returns null if reading fails, and throws DtFormatException if the image dimensions are out
	 * of range. Otherwise it returns a header whose values are derived from the freshly filled
	 * fields.
	 */
	public DtHeader create(ImageInputStream stream) throws DtFormatException {

		try {
			// Seeks to an absolute 0 because every offset below is counted from the start of the
			// file, whatever the stream's current position.
			stream.seek(0);
			byte [] bb= new byte[4096];
			// 4096 bytes covers every offset used here, since the last block, pad, spans 3584 to
			// 4096.
			stream.read(bb);
			System.arraycopy(bb, 0, acTIFF, 0, 1024);
			// The first four ints are decoded as little endian (1234) because the header's byte
			// order is not known until header_byte_order itself is read.
			header_type = ByteArrayToInt(bb,1024,1234);
			System.arraycopy(bb, 1028, header_name, 0, 16);
			header_major_version = ByteArrayToInt(bb,1044,1234);
			header_minor_version = ByteArrayToInt(bb,1048,1234);
			header_byte_order	 = ByteArrayToInt(bb,1052,1234);
			// the leading fields were read as little endian; swap them if the header says otherwise
			if(header_byte_order !=1234){
				// Example: 4321 (0x10E1) stored big endian reads as 0xE1100000 here, and nSwap
				// turns it back into 4321. The same swap repairs the three earlier fields.
				header_type = nSwap(header_type);
				header_major_version = nSwap(header_major_version);
				header_minor_version = nSwap(header_minor_version);
				header_byte_order = nSwap(header_byte_order);
			}
			// From here on, fields use the corrected order. A header_byte_order other than 1234 or
			// 4321 makes ByteArrayToInt return 0 for every one of them.
			data_byte_order = ByteArrayToInt(bb,1056,header_byte_order);
			header_size = ByteArrayToInt(bb,1060,header_byte_order);
			frame_type = ByteArrayToInt(bb,1064,header_byte_order);
			magic_number = ByteArrayToInt(bb,1068,header_byte_order);
			compression_type = ByteArrayToInt(bb,1072,header_byte_order);
			compression1 = ByteArrayToInt(bb,1076,header_byte_order);
			compression2 = ByteArrayToInt(bb,1080,header_byte_order);
			compression3 = ByteArrayToInt(bb,1084,header_byte_order);
			compression4 = ByteArrayToInt(bb,1088,header_byte_order);
			compression5 = ByteArrayToInt(bb,1092,header_byte_order);
			compression6 = ByteArrayToInt(bb,1096,header_byte_order);
			nheaders = ByteArrayToInt(bb,1100,header_byte_order);
			nfast = ByteArrayToInt(bb,1104,header_byte_order);
			nslow = ByteArrayToInt(bb,1108,header_byte_order);
			depth = ByteArrayToInt(bb,1112,header_byte_order);
			record_length = ByteArrayToInt(bb,1116,header_byte_order);
			signif_bits = ByteArrayToInt(bb,1120,header_byte_order);
  			data_type = ByteArrayToInt(bb,1124,header_byte_order);
			saturated_value = ByteArrayToInt(bb,1128,header_byte_order); 
			sequence = ByteArrayToInt(bb,1132,header_byte_order);	
			nimages = ByteArrayToInt(bb,1136,header_byte_order);
			origin = ByteArrayToInt(bb,1140,header_byte_order);	
			orientation = ByteArrayToInt(bb,1144,header_byte_order);
			view_direction = ByteArrayToInt(bb,1148,header_byte_order);
			overflow_location = ByteArrayToInt(bb,1152,header_byte_order);
			over_8_bits = ByteArrayToInt(bb,1156,header_byte_order);
			over_16_bits = ByteArrayToInt(bb,1160,header_byte_order);
			multiplexed = ByteArrayToInt(bb,1164,header_byte_order);
			nfastimages = ByteArrayToInt(bb,1168,header_byte_order);
			nslowimages = ByteArrayToInt(bb,1172,header_byte_order);
			background_applied = ByteArrayToInt(bb,1176,header_byte_order);
			bias_applied = ByteArrayToInt(bb,1180,header_byte_order);
			flatfield_applied = ByteArrayToInt(bb,1184,header_byte_order);
			distortion_applied = ByteArrayToInt(bb,1188,header_byte_order);
			original_header_type = ByteArrayToInt(bb,1192,header_byte_order);
			file_saved = ByteArrayToInt(bb,1196,header_byte_order);
			System.arraycopy(bb,1200,reserve1,0,80);
			// Each long occupies 8 bytes, hence the steps 1280, 1288 and 1296.
			total_counts = ByteArrayToLong(bb,1280,header_byte_order);
			special_counts1 = ByteArrayToLong(bb,1288,header_byte_order);
			special_counts2 = ByteArrayToLong(bb,1296,header_byte_order);
			min = ByteArrayToInt(bb,1304,header_byte_order);
			max = ByteArrayToInt(bb,1308,header_byte_order);
			mean = ByteArrayToInt(bb,1312,header_byte_order);
			rms = ByteArrayToInt(bb,1316,header_byte_order);
			p10 = ByteArrayToInt(bb,1320,header_byte_order);
			p90 = ByteArrayToInt(bb,1324,header_byte_order);
			stats_uptodate = ByteArrayToInt(bb,1328,header_byte_order);
			// Nine ints fill 1332 to 1367, so reserve2 starts at 1368.
			for(int i=0;i<MAXIMAGES;i++)
				pixel_noise[i] = ByteArrayToInt(bb,1332+i*4,header_byte_order);
			System.arraycopy(bb,1368,reserve2,0,40);
			byte b1[] = new byte[256];
			System.arraycopy(bb,1408,b1,0,256);
			// The 256 bytes become 128 shorts. The result is null when the byte order is neither
			// 1234 nor 4321.
			percentile = ByteArrayToShortArray(b1,header_byte_order);
			xtal_to_detector = ByteArrayToInt(bb,1664,header_byte_order);
			beam_x = ByteArrayToInt(bb,1668,header_byte_order);
			beam_y = ByteArrayToInt(bb,1672,header_byte_order);
			integration_time = ByteArrayToInt(bb,1676,header_byte_order);
			exposure_time = ByteArrayToInt(bb,1680,header_byte_order);
			readout_time = ByteArrayToInt(bb,1684,header_byte_order);
			nreads = ByteArrayToInt(bb,1688,header_byte_order);
	/* goniometer settings - starts. */
			start_twotheta = ByteArrayToInt(bb,1692,header_byte_order);
			start_omega = ByteArrayToInt(bb,1696,header_byte_order);
			start_chi = ByteArrayToInt(bb,1700,header_byte_order);
			start_kapp = ByteArrayToInt(bb,1704,header_byte_order);
			start_phi = ByteArrayToInt(bb,1708,header_byte_order);
			start_delta = ByteArrayToInt(bb,1712,header_byte_order);
			start_gamma = ByteArrayToInt(bb,1716,header_byte_order);
			start_xtal_to_detector = ByteArrayToInt(bb,1720,header_byte_order);
	/* goniometer settings - ends. */
			end_twotheta = ByteArrayToInt(bb,1724,header_byte_order);
			end_omega = ByteArrayToInt(bb,1728,header_byte_order);
			end_chi = ByteArrayToInt(bb,1732,header_byte_order);
			end_kappa = ByteArrayToInt(bb,1736,header_byte_order);
			end_phi = ByteArrayToInt(bb,1740,header_byte_order);
			end_delta = ByteArrayToInt(bb,1744,header_byte_order);
			end_gamma = ByteArrayToInt(bb,1748,header_byte_order);
			end_xtal_to_detector = ByteArrayToInt(bb,1752,header_byte_order);
			rotation_axis = ByteArrayToInt(bb,1756,header_byte_order);
			rotation_range = ByteArrayToInt(bb,1760,header_byte_order);
			detector_rotx = ByteArrayToInt(bb,1764,header_byte_order);
			detector_roty = ByteArrayToInt(bb,1768,header_byte_order);
			detector_rotz = ByteArrayToInt(bb,1772,header_byte_order);
			System.arraycopy(bb,1776,reserve3,0,16);
			detector_type = ByteArrayToInt(bb,1792,header_byte_order);
			pixelsize_x = ByteArrayToInt(bb,1796,header_byte_order);
			pixelsize_y = ByteArrayToInt(bb,1800,header_byte_order);
			mean_bias = ByteArrayToInt(bb,1804,header_byte_order);
			photons_per_100adu = ByteArrayToInt(bb,1808,header_byte_order);
			/* calibration and corrections information */
			byte b2[] = new byte[4*MAXIMAGES];
			// b2 is reused for three 36-byte blocks. ByteArrayToIntArray allocates a new array on
			// each call, so the three fields do not share storage.
			System.arraycopy(bb,1812,b2,0,36);
			measured_bias = ByteArrayToIntArray(b2,header_byte_order);
			System.arraycopy(bb,1848,b2,0,36);
			measured_temperature = ByteArrayToIntArray(b2,header_byte_order);
			System.arraycopy(bb,1884,b2,0,36);
			measured_pressure = ByteArrayToIntArray(b2,header_byte_order);
	    /* Source coordinates */
			source_type = ByteArrayToInt(bb,1920,header_byte_order);
			source_dx = ByteArrayToInt(bb,1924,header_byte_order);
			source_dy = ByteArrayToInt(bb,1928,header_byte_order);
			source_wavelength = ByteArrayToInt(bb,1932,header_byte_order);
			source_power = ByteArrayToInt(bb,1936,header_byte_order);
			source_voltage = ByteArrayToInt(bb,1940,header_byte_order);
			source_current = ByteArrayToInt(bb,1944,header_byte_order);
			source_bias = ByteArrayToInt(bb,1948,header_byte_order);
			source_polarization_x = ByteArrayToInt(bb,1952,header_byte_order);
			source_polarization_y = ByteArrayToInt(bb,1956,header_byte_order);
			System.arraycopy(bb,1960,reserve_source,0,16);
/* X-ray optics */
			optics_type = ByteArrayToInt(bb,1976,header_byte_order);
			optics_dx = ByteArrayToInt(bb,1980,header_byte_order);
			optics_dy = ByteArrayToInt(bb,1984,header_byte_order);
			optics_wavelength = ByteArrayToInt(bb,1988,header_byte_order);
			optics_dispersion = ByteArrayToInt(bb,1992,header_byte_order);
			optics_crossfire_x = ByteArrayToInt(bb,1996,header_byte_order);
			optics_crossfire_y = ByteArrayToInt(bb,2000,header_byte_order);
			optics_angle = ByteArrayToInt(bb,2004,header_byte_order);
			optics_polarization_x = ByteArrayToInt(bb,2008,header_byte_order);		
			optics_polarization_y = ByteArrayToInt(bb,2012,header_byte_order);
			System.arraycopy(bb,2016,reserve_optics,0,16);
			System.arraycopy(bb,2032,reserve5,0,16);
		// next comes file saving info.
			System.arraycopy(bb,2048,filetitle,0,128);
			System.arraycopy(bb,2176,filepath,0,128);
			System.arraycopy(bb,2304,filename,0,64);
			System.arraycopy(bb,2368,acquire_timestamp,0	,32);
			System.arraycopy(bb,2400,header_timestamp,0	,32);
			System.arraycopy(bb,2432,save_timestamp,0	,32);
			System.arraycopy(bb,2464,file_comments,0	,512);
			System.arraycopy(bb,2976,reserve6,0	,96);
			System.arraycopy(bb,3072,dataset_comments,0		,512);
			System.arraycopy(bb,3584,pad,0		,512);
	
		} catch(IOException ioe){
			// An IOException is reported on stderr and ends with a null result rather than an
			// exception.
			ioe.printStackTrace();
			return null;
		}
			
		// Scratch arrays: f is reused for every float group below, and each key gets a copy sized
		// to its own count, except ROTATION, which receives f itself.
		int[] i = new int[10];
		float[] f =new float[10];
		i[0] = this.nfast; 
		i[1] = this.nslow;
		// Rejects images whose nfast or nslow lies outside 1 to 10000, which also catches garbage
		// read from a non-MAR file.
		if(!(1<= i[0] && 10000 >=i[0] && 1<= i[1] && 10000 >=i[1]))
			throw new DtFormatException("Not a MAR CCD image");
		// Uses the stream's byte order, which supports may have flipped, not data_byte_order from
		// the header.
		DtHeader h = new DtHeader(2, i[0],i[1], "mad",stream.getByteOrder(),"unsigned short int");
		h.put("DTDISPLAY_ORIENTATION", "-X+Y");
		h.putInt("DETECTOR_NUMBER",1);
		h.put("DETECTOR_NAMES",sMARCCD);
		int [] ii = new int[2];		System.arraycopy(i, 0, ii, 0, 2);
		h.putIntArray(sMARCCD+"DETECTOR_DIMENSIONS", ii);
		// images may be saved without a pixel size (0); use the default for 3072 pixel detectors
		if(0>= this.pixelsize_x && this.nfast==3072) {
			// Only the x size is logged, although the y default below is applied under the same
			// nfast test.
			LOGGER.warn("pixel size is: "+this.pixelsize_x);
			this.pixelsize_x=73242;}
		if(0>= this.pixelsize_y && this.nfast==3072) {
			// The y default also depends on nfast, not nslow.
			this.pixelsize_y=73242;}
		// Example: 3072 pixels times 73242 times 0.000001 gives about 225.0 for the detector size
		// along x.
		f[0] = ((float)i[0])*(float)this.pixelsize_x* (float)0.000001;
		f[1] = ((float)i[1])*(float)this.pixelsize_y* (float)0.000001;
		float [] ff = new float[2];		System.arraycopy(f, 0, ff, 0, 2);
		h.putFloatArray(sMARCCD+"DETECTOR_SIZE",ff);
		h.put(sMARCCD+"DETECTOR_DESCRIPTION","MARCCD conversion");
		h.put(sMARCCD+"DETECTOR_VECTORS","1 0 0 0 1 0");
		h.putInt(sMARCCD+"GONIO_NUM_VALUES",6);
		h.put(sMARCCD+"GONIO_UNITS", "deg deg deg mm mm mm");
		h.put(sMARCCD+"GONIO_NAMES", "RotZ RotX/Swing RotY TransX TransY TransZ/Dist");
		h.put(sMARCCD+"GONIO_VECTORS", "0 0 1 -1 0 0 0 1 0 1 0 0 0 1 0 0 0 -1");
		// Angles are stored as degrees times 1000, so a start_twotheta of 20000 becomes 20.0.
		f[0]=0; f[1]=this.start_twotheta*(float) 0.001; f[2] = 0; f[3] = 0; f[4] = 0;
		f[5] = this.xtal_to_detector*(float)0.001;
		// Distance fallback: xtal_to_detector, then start_xtal_to_detector, then 100.0. For
		// example, 150000 yields 150.0.
		if(0.0>=f[5]){f[5]=this.start_xtal_to_detector*(float)0.001;
						if(0.0>=f[5]) f[5] = (float) 100.0;}
		float [] fff = new float[6];		System.arraycopy(f, 0, fff, 0, 6);
		h.putFloatArray(sMARCCD+"GONIO_VALUES",fff);
		h.put(sMARCCD+"NONUNF_TYPE","Simple_mask");
		h.put(sMARCCD+"NONUNF_INFO","$(FirstScanImage)");
		h.put(sMARCCD+"SPATIAL_DISTORTION_TYPE","Simple_spatial");
		// Dividing by 0.001 multiplies by 1000. A zero or negative result falls back to the image
		// centre, for example 1536.0 for nfast 3072.
		f[0] = (float)this.beam_x/(float)0.001;
		if(0.0>=f[0])f[0]=(float)0.5*(float)this.nfast;
		f[1] = (float)this.beam_y/(float)0.001;
		if(0.0>=f[1])f[1] = (float)0.5*(float)this.nslow;
		f[2] = this.pixelsize_x*(float)0.000001;
		f[3] = this.pixelsize_y*(float)0.000001;
		// Values at least twice the image size are scaled by 0.000001. For example, beam_x 1536000
		// gives about 1.536e9 here, which is then rescaled to about 1536.0. A small default such
		// as 1536.0 is left as it is.
		if(this.nfast*2 <= (int)f[0])f[0]=f[0]*(float)0.000001;
		if(this.nslow*2 <= (int)f[1])f[1]=f[1]*(float)0.000001;
		float [] ffff = new float[4];		System.arraycopy(f, 0, ffff, 0, 4);
		h.putFloatArray(sMARCCD+"SPATIAL_DISTORTION_INFO", ffff);
		h.put(sMARCCD+"SPATIAL_DISTORTION_VECTORS", "1 0 0 -1");
		h.putInt("SATURATED_VALUE", this.saturated_value);
		// Wavelength is stored as Angstroms times 10^5, so 100000 becomes 1.0. Zero or negative
		// values become 1.
		f[0] = (float) 1; f[1]= this.source_wavelength * (float)0.00001;
		if(0.0 >= f[1])f[1]=1;
		System.arraycopy(f, 0, ff, 0, 2);
		h.putFloatArray("SOURCE_WAVELENGTH",ff);
		h.put("SOURCE_POLARZ", "0.99 0 1 0");
		h.put("SOURCE_SPECTRAL_DISPERSION", "0.0002 0.0002");
		h.put("SOURCE_CROSSFIRE", "0.0002 0.0002 0.0 0.0");
		h.put("SOURCE_SIZE", "0.0 0.0 0.0 0.0");
		h.put("SOURCE_VECTORS", "0 0 1 0 1 0 1 0 0");
		h.put("SOURCE_VALUES", "0 0");
		h.putInt("CRYSTAL_GONIO_NUM_VALUES",3);
		h.put("CRYSTAL_GONIO_NAMES", "Omega Chi Phi");
		h.put("CRYSTAL_GONIO_UNITS", "deg deg deg");
		h.put("CRYSTAL_GONIO_VECTORS", "1 0 0 0 0 1 1 0 0");
		// With rotation_axis 4, omega and chi are reported and the third value is 0. Otherwise
		// omega is reported as 0, with chi and phi from the header.
		if(4==this.rotation_axis) 
				{f[0] = this.start_omega*(float)0.001;
				f[1] = this.start_chi*(float)0.001;
				f[2] = (float) 0.0;}
		else {f[0] = (float) 0.0;
				f[1] = this.start_chi*(float)0.001;
				f[2] = this.start_phi*(float)0.001;}
		float [] fffff = new float[3];		System.arraycopy(f, 0, fffff, 0, 3);
		h.putFloatArray("CRYSTAL_GONIO_VALUES", fffff);
		h.put("CRYSTAL_GONIO_DESCRIPTION", "Single w/2-arc goniometer head");
		String axis0;
		// rotation_axis 4 selects phi as the scan axis. Any other value selects omega, with a
		// warning unless it is 1.
		if(4==this.rotation_axis) {
			f[0] = this.start_phi*(float)0.001;
			f[1] = this.end_phi*(float)0.001;
			// A zero end angle is replaced by start plus rotation_range. For example, start_phi
			// 10000 with range 1000 gives 10.0 to 11.0.
			if(0==this.end_phi) f[1] = (this.start_phi+this.rotation_range)*(float)0.001;
			axis0="Phi";
		}
		else {
			if(1!= this.rotation_axis) LOGGER.warn("rotation axis neither phi nor omega.");
			f[0] = (float) this.start_omega*(float)0.001;
			f[1] = (float) this.end_omega*(float)0.001;
			if(0==this.end_omega) f[1] = (this.start_omega+this.rotation_range)*(float)0.001;
			axis0="Omega";
		}
		// Equal start and end produce a zero-width rotation. The raw angles are logged to help
		// trace which header values caused it.
		if(f[0]==f[1]) {
			LOGGER.warn("rotation start == rotation end.");
			LOGGER.debug("MARhead: start_phi, end_phi, start_delta, end_delta: "+
					(float)this.start_phi*0.001+", "+(float)this.end_phi*0.001+", "+
					(float)this.start_delta*0.001+", "+(float)this.end_delta*0.001+", ");
			LOGGER.debug("MARhead: start_omega, end_omega, start_chi, end_chi: "+
					(float)this.start_omega*0.001+", "+(float)this.end_omega*0.001+", "+
					(float)this.start_chi*0.001+", "+(float)this.end_chi*0.001+", ");
			LOGGER.debug("MARhead: rotation_axis, rotation_range: "+
					this.rotation_axis+", "+
					this.rotation_range);
		}
		// Width is end minus start, so 10.0 to 11.0 gives 1.0.
		f[2] = f[1] - f[0];
		// An exposure_time of 30000 gives 30.0.
		f[3] = (float) this.exposure_time*(float)0.001; /*second instead of ms*/
		f[4] = (float) 1.0; f[5] = (float) 0.0; f[6] = (float) 0.0;
		f[7] = (float) 0.0; f[8] = (float) 0.0; f[9] = (float) 0.0;
		// Both keys receive the same ten-value array: start, end, width, exposure, then 1.0
		// followed by five zeros.
		h.putFloatArray("ROTATION",f);	h.putFloatArray("SCAN_ROTATION",f);
		h.put("ROTATION_AXIS_NAME", axis0); h.put("SCAN_ROTATION_AXIS_NAME", axis0);
		// The rotation vector is the x unit vector; only the first three entries of f are copied
		// into f3.
		f[0]=(float) 1;		f[1] = (float) 0;	f[2] = (float) 0;
		float [] f3 = new float[3];System.arraycopy(f, 0, f3, 0, 3);
		h.putFloatArray(		"ROTATION_VECTOR",f3)		;h.putFloatArray(		"SCAN_ROTATION_VECTOR",f3);
		return h;
	}
	
	/**
	 * Reverses the four bytes of an int. For example, 0x02000000 becomes 0x00000002, and applying
	 * it twice returns the input.
	 */
	static int nSwap(int in){
		byte[] b = new byte[4];
		b[0] = (byte) ((in&0xff000000)>>24);
		b[1] = (byte) ((in&0x00ff0000)>>16);
		b[2] = (byte) ((in&0x0000ff00)>>8);
		b[3] = (byte) (in&0x000000ff);
		return (b[0]&0xff)+((b[1]&0xff)<<8)+((b[2]&0xff)<<16)+((b[3]&0xff)<<24);
	}
	/**
	 * Pairs bytes into shorts, low byte first for 1234 and high byte first for 4321. An odd
	 * trailing byte is ignored.
	 */
	private short[] ByteArrayToShortArray(byte[] b, int byteOrder){
		short [] s = new short[b.length/2];
		if(byteOrder==1234){
			for(int i=0; i<s.length;i++){
				s[i] = (short) ((b[i*2]&0xff)+((b[i*2+1]&0xff)<<8));
			}
			return s;
		}
		if(byteOrder==4321){
			for(int i=0; i<s.length;i++){
				s[i] = (short) (((b[i*2]&0xff)<<8)+(b[i*2+1]&0xff));
			}
			return s;
		}
		return null;
	}
	/**
	 * Groups bytes four at a time, least significant first for 1234 and most significant first for
	 * 4321. Any other order returns null.
	 */
	private int[] ByteArrayToIntArray(byte[] b, int byteOrder){
		int [] l = new int[b.length/4];
		if(byteOrder==1234){
			for(int i=0; i<l.length;i++){
				l[i] = ((b[i*4+3]&0xff)<<24)+((b[i*4+2]&0xff)<<16)+((b[i*4+1]&0xff)<<8)+(b[i*4]&0xff);
			}
			return l;
		}
		if(byteOrder==4321){
			for(int i=0; i<l.length;i++){
				l[i] = ((b[i*4]&0xff)<<24)+((b[i*4+1]&0xff)<<16)+((b[i*4+2]&0xff)<<8)+(b[i*4+3]&0xff);
			}
			return l;
		}
		return null;
	}

	/**
	 * For a negative byte, (b & 0x7f) + 128 equals its unsigned value; for example, 0xE1 (-31)
	 * gives 97 + 128 = 225. This keeps sign extension out of the sum. Any order other than 1234 or
	 * 4321 leaves the result 0.
	 */
	private int ByteArrayToInt(byte[] b,int offset, int byteOrder){
	 	int l = 0;
		if(byteOrder==1234)
	 	l = l + ((0>b[offset+3]?(b[offset+3]&0x007f)+128:b[offset+3])<<24) 
	 		+ ((0>b[offset+2]?(b[offset+2]&0x007f)+128:b[offset+2])<<16)
	 		+ ((0>b[offset+1]?(b[offset+1]&0x007f)+128:b[offset+1])<<8)
	 		+(0>b[offset]?(b[offset]&0x007f)+128:b[offset]) ; 
		if(byteOrder==4321) 
		 	l =  ((0>b[offset]?(b[offset]&0x007f)+128:b[offset])<<24) 
	 		+ ((0>b[offset+1]?(b[offset+1]&0x007f)+128:b[offset+1])<<16)
	 		+ ((0>b[offset+2]?(b[offset+2]&0x007f)+128:b[offset+2])<<8)
	 		+(0>b[offset+3]?(b[offset+3]&0x007f)+128:b[offset+3]) ;
	 	return l;
	}
	/**
	 * Combines two ints into one long. The low half is masked to 32 unsigned bits so its sign
	 * cannot spill into the high half. In little-endian order the high half is the second int, at
	 * offset + 4.
	 */
	private long ByteArrayToLong(byte[] b,int offset, int byteOrder){
	 	long l = 0;
	 	if(byteOrder==1234)
	 	l = l + (((long)ByteArrayToInt(b, offset+4,byteOrder))<<32)
	 		+ (ByteArrayToInt(b, offset,byteOrder) & 0xffffffffL);
	 	if(byteOrder==4321)
	 	l = l + (((long)ByteArrayToInt(b, offset,byteOrder))<<32)
	 		+ (ByteArrayToInt(b, offset+4,byteOrder) & 0xffffffffL);
	 	return l;
	}

}
