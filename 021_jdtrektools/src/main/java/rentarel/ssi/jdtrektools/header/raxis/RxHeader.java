package rentarel.ssi.jdtrektools.header.raxis;

import java.io.EOFException;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.IIOException;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/** Holds the image header for a RAXIS image. The header attributes are listed
 * by name.
 */
public class RxHeader
{

	// names of attributes in the header
	public static final String
		DEVICE = "name",
		VERSION = "vers",
		CRYSTAL_NAME = "crnm",
		CRYSTAL_SYSTEM = "crsy",
		CELL = "cell",
		A = "alng",
		B = "blng",
		C = "clng",
		ALPHA = "alfa",
		BETA = "beta",
		GAMMA = "gamm",
		SPACE_GROUP_SYMBOL = "spgr",
		MOSAIC = "mosc",
		MEMO = "memo",
		RES1 = "res1",
		DATE = "date",
		USERNAME = "opnm",
		TARGET = "trgt",
		WAVELENGTH = "wlng",
		MONOCHROMATOR = "mcro",
		MONOCHROMATOR_2THETA = "m2ta",
		COLLIMATOR = "colm",
		FILTER = "filt",
		XTOD = "camr",
		VOLTAGE = "vltg",
		CURRENT = "crnt",
		FOCUS = "focs",
		XRAY_MEMO = "optc",
		CYLD = "cyld",
		WEIS = "weis",
		RES2 = "res2",
		MNAX = "mnax",
		BMAX = "bmax",
		PHI_DATUM = "phi0",
		PHI_START = "phis",
		PHI_END = "phie",
		NUMBER = "oscn",
		EXPOSURE_TIME = "fext",
		DBX = "drtx",
		DBZ = "drtz",
		OMEGA = "omga",
		CHI = "fkai",
		TWO_THETA = "thta",
		MU = "mu",
		SCAN = "scan",
		XPIXELS = "xpxl",
		ZPIXELS = "zpxl",
		XSIZE = "xsiz",
		ZSIZE = "zsiz",
		RECORD_LENGTH = "rlng",
		RECORD_COUNT = "rnum",
		READ_START = "ipst",
		IP_NUMBER = "ipnm",
		RATIO = "rato",
		FT_1 = "ft_1",
		FT_2 = "ft_2",
		HOST = "host",
		IP = "ip",
		DR_X = "dr_x",
		DR_Z = "dr_z",
		DRXZ = "drxz",
		PIX_SHIFT_ODD = "psol",
		INT_RATIO_ODD = "irol",
		MAGIC_NUMBER = "mn",
		NUM_GON_AXES = "ngax",
		GON_AXIS_VECTORS = "gave",
		GON_START_ANGLES = "gsan",
		GON_END_ANGLES = "gean",
		GON_OFFSETS = "goff",
		SCAN_AXIS_NUMBER = "sanm",
		GON_AXIS_NAMES = "ganm",
		RES4 = "res4",
		FILE = "file",
		CMNT = "cmnt",
		SMPL = "smpl",
		IEXT = "iext",
		RESO = "reso",
		SAVE = "save",
		DINT = "dint",
		BYTE = "byte",
		INIT = "init",
		IPUS = "ipus",
		DEXP = "dexp",
		EXPN = "expn",
		POSX = "posx",
		POSY = "posy",
		XRAY = "xray",
		RES5 = "res5";
	
	
	// order of bytes in image (big endian or little endian)
	private ByteOrder
		byteOrder;
	
	// image header attributes listed in a single array. Used to
	// read-write the header because the RAXIS header is just
	// one contiguous block of bytes in the order of the fields
	// in the header
	private final Field[]
		fields = createHeaderFields();
	
	// the header fields are stored in the fieldsByName object, keyed by
	// the name
	private final Map
		fieldsByName = new HashMap();
	

	/**
	 * Every name in createHeaderFields is distinct, so each name maps to exactly one field.
	 */
	public RxHeader()
	{
		// create the hash map to access header fields by name
		for (int i = 0; i < fields.length; i++)
		{
			fieldsByName.put(fields[i].name(), fields[i]);
		}
	}

	
	/**
	 * Gets the descriptive name of the header attribute.
	 * @param name the name of the header attribute, such as "name"
	 * @return the description of the header field
	 */
	public String getDescription(String name)
	{
		// An unknown name throws IllegalArgumentException here and in every getter below.
		Field field = getField(name);
		if (field == null)
		{
			throw new IllegalArgumentException(name + " doesn't exist in the R-AXIS header");
		}
		else
		{
			return field.desc();
		}
	}
	
	/**
	 * Gets a string representation of the header field.
	 * @param name the header field "name"
	 * @return the field value
	 */
	public String getString(String name)
	{
		Field field = getField(name);
		if (field == null)
		{
			throw new IllegalArgumentException(name + " doesn't exist in the R-AXIS header");
		}
		else
		{
			return field.stringValue();
		}
	}

	/**
	 * Gets an int representation of the header field.
	 * @param name the header field "name"
	 * @return the field value
	 */
	public int getInt(String name)
	{
		Field field = getField(name);
		if (field == null)
		{
			throw new IllegalArgumentException(name + " doesn't exist in the R-AXIS header");
		}
		else
		{
			// A field whose type has no int form throws UnsupportedOperationException.
			return field.intValue();
		}
	}

	/**
	 * Gets a float representation of the header field.
	 * @param name the header field "name"
	 * @return the field value
	 */
	public BigDecimal getFloat(String name)
	{
		Field field = getField(name);
		if (field == null)
		{
			throw new IllegalArgumentException(name + " doesn't exist in the R-AXIS header");
		}
		else
		{
			return field.floatValue();
		}
	}
	
	/**
	 * Gets a float array representation of the header field.
	 * @param name the header field "name"
	 * @return the field value as a BigDecimal array
	 */
	public BigDecimal[] getFloatArray(String name)
	{
		Field field = getField(name);
		if (field == null)
		{
			throw new IllegalArgumentException(name + " doesn't exist in the R-AXIS header");
		}
		else
		{
			return field.floatArrayValue();
		}
	}

	/**
	 * Gets one value in a float array in the header field.
	 * @param name the header field "name"
	 * @param i the row index of the value to get
	 * @return the field value as a BigDecimal array
	 */
	public BigDecimal[] getFloatArray(String name, int i)
	{
		Field field = getField(name);
		if (field == null)
		{
			throw new IllegalArgumentException(name + " doesn't exist in the R-AXIS header");
		}
		else
		{
			// Works only for a field type that overrides the indexed floatArrayValue.
			return field.floatArrayValue(i);
		}
	}

	
	/**
	 * Reads the RAXIS image header. This method will determine the type of
	 * endian byte ordering used to store data in the image, and then read
	 * the header fields using that byte ordering scheme.
	 * @param iis the ImageInputStream to read 
	 */
	public void read(ImageInputStream iis) throws IIOException
	{
		// Checked before anything else, so a null stream fails without changing byteOrder.
		if (iis == null) throw new IllegalStateException("No input stream");
		
		int total = 0;
		try
		{
			// read to see if it's big-endian or little-endian by reading the
			// field with number of pixels in X direction - xpxl
			iis.mark();
			// xpxl begins at byte 768, the total size of the fields before it. The first 256 bytes
			// end with res1, and scan's 204 bytes end at 768.
			iis.seek(768);
			// Set explicitly because the order the stream had before this call is not known.
			iis.setByteOrder(ByteOrder.nativeOrder());
			int xpxl = iis.readInt();
			// Returns to the marked position so the field loop starts at the beginning of the
			// header.
			iis.reset();
			// A pixel count read in the wrong order falls outside this range. For example, 3000
			// (0x00000BB8) swapped reads as 0xB80B0000, which is negative.
			if (xpxl >= 1 && xpxl <= 10000)
			{
				byteOrder = ByteOrder.nativeOrder();
			}
			else
			{
				// Takes the opposite order without a second check.
				byteOrder = ByteOrder.nativeOrder().equals(ByteOrder.BIG_ENDIAN) ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
				iis.setByteOrder(byteOrder);
			}
	
			// read the header fields
			for (int i = 0; i < fields.length; i++)
			{
				// total counts the bytes the fields account for. This count decides how much of
				// the record is skipped.
				total += fields[i].read(iis);
			}
			
			// check to be sure this is an R-AXIS file by looking at the "device" field
			String type = getField(DEVICE).stringValue();
			// Case-insensitive substring test on the device field. It runs only after every field
			// has been read.
			if (type.toLowerCase().indexOf("axis") == -1)
			{
				throw new IIOException("Bad file signature!");
			}
	
			// throw away rest of the header - total will be the total number of
			// bytes read so far
			int size = getField(RECORD_LENGTH).intValue();
			if (total < size)
			{
				// The buffer is capped at 8192 bytes however large rlng is. For example, a
				// 10000-byte gap is read as 8192 bytes, then 1808.
				byte[] skip = new byte[Math.min(size - total, 8192)];
				while (total < size)
				{
					// A read may return fewer bytes than asked for, so the loop continues until
					// total reaches size. A negative count means end of stream.
					int n = iis.read(skip, 0, Math.min(skip.length, size - total));
					if (n < 0)
					{
						throw new EOFException("Unexpected end of image header");
					}
					total += n;
				}
			}
		}
		catch (IOException exc)
		{
			// All I/O failures, including the EOFException above, are wrapped as IIOException.
			throw new IIOException("Error reading image header", exc);
		}
	}


	/**
	 * Writes the RAXIS image header to an image output stream
	 * @param iis the ImageOutputStream to write to
	 * @throws IIOException thrown if an error occurs
	 */
	public void write(ImageOutputStream iis) throws IIOException
	{
		if (iis == null) throw new IllegalStateException("No output stream");
		int total = 0;
		try
		{
			// Reuses the order found by read, so a header is written back in the order it was
			// read.
			iis.setByteOrder(byteOrder);
			for (int i = 0; i < fields.length; i++)
			{
				total += fields[i].write(iis);
			}

			// pad out what is left of the header
			int size = getField(RECORD_LENGTH).intValue();
			if (total < size)
			{
				// Zero-filled padding in chunks of at most 8192 bytes. For example, a 10000-byte
				// gap is written as 8192, then 1808.
				byte[] header = new byte[Math.min(size - total, 8192)];
				while (total < size)
				{
					int n = Math.min(header.length, size - total);
					iis.write(header, 0, n);
					total += n;
				}
			}

		}
		catch (IOException exc)
		{
			throw new IIOException("Error reading image header", exc);
		}
	}


	/**
	 * Null until read has been called.
	 */
	public ByteOrder getByteOrder()
	{
		return byteOrder;
	}


	/**
	 * Gets a JTable-friendly table model for the header attributes
	 * @return the table model
	 */
	public TableModel createTableModel()
	{
		// The model shares the fields array, so it always shows the current field values.
		return new RaxisHeaderTableModel(fields);
	}


	/**
	 * Returns the header field for the attribute name
	 * @param name the header field name, such as "name"
	 * @return the associated Field object
	 */
	private Field getField(String name)
	{
		// Returns null for an unknown name. The public getters turn that into
		// IllegalArgumentException.
		return (Field) fieldsByName.get(name);
	}


	/**
	 * Returns an iterator of the header field names
	 * @return the iterator of names
	 */
	public Iterator fieldNameIterator()
	{
		// Names come out in header order, which the HashMap's iteration order would not give.
		String[] names = new String[fields.length];
		for (int i = 0; i < names.length; i++)
		{
			names[i] = fields[i].name();
		}
		return Arrays.asList(names).iterator();
	}


	/**
	 * Creates the complete RAXIS image header attributes.
	 * @return an array of the header fields.
	 */
	private static Field[] createHeaderFields()
	{
		// The order and widths here are the header's byte layout. Reordering a field or changing a
		// size shifts every field after it.
		Field[] fields = {
			new FieldString(DEVICE,          "type of instrument", 10),
			new FieldString(VERSION,         "version", 10),
			new FieldString(CRYSTAL_NAME,    "crystal name", 20),
			new FieldString(CRYSTAL_SYSTEM,  "crystal system", 12),
			new FieldFloatArray(CELL,            "cell", 6),
			new FieldString(SPACE_GROUP_SYMBOL,
		                                     "space group symbol", 12),
			new FieldFloat(MOSAIC,           "mosaic spread"),
			new FieldString(MEMO,            "memo, comments", 80),
			new FieldString(RES1,            "reserved space for future use", 84),
			new FieldString(DATE,            "date of measurement", 12),
			new FieldString(USERNAME,        "username of account collecting image", 20),
			new FieldString(TARGET,          "type of X-ray target (Cu, Mo, etc.)", 4),
			new FieldFloat(WAVELENGTH,       "X-ray wavelength"),
			new FieldString(MONOCHROMATOR,   "type of monochromator", 20),
			new FieldFloat(MONOCHROMATOR_2THETA,
		                                     "monochromator 2theta (deg)"),
			new FieldString(COLLIMATOR,      "collimator size and type", 20),
			new FieldString(FILTER,          "filter type (Ni, etc.)", 4),
			new FieldFloat(XTOD,             "crystal-to-detector distance"),
			new FieldFloat(VOLTAGE,          "generator voltage (kV)"),
			new FieldFloat(CURRENT,          "generator current (mA)"),
			new FieldString(FOCUS,           "focus info", 12),
			new FieldString(XRAY_MEMO,       "xray memo", 80),
			new FieldInt(CYLD,               "something for image from Weissenberg"),
			new FieldFloat(WEIS,             "something for image from Weissenberg"),
			new FieldString(RES2,            "reserved space for future use", 56),
			new FieldString(MNAX,            "crystal mount axis closest to spindle axis", 4),
			new FieldString(BMAX,            "crystal mount axis closest to beam axis", 4),
			new FieldFloat(PHI_DATUM,        "datum phi angle (deg)"),
			new FieldFloat(PHI_START,        "phi oscillation start angle (deg)"),
			new FieldFloat(PHI_END,          "phi oscillation end angle (deg)"),
			new FieldInt(NUMBER,             "frame number"),
			new FieldFloat(EXPOSURE_TIME,    "exposure time (min)"),
			new FieldFloat(DBX,              "direct beam X position"),
			new FieldFloat(DBZ,              "direct beam Z position"),
			new FieldFloat(OMEGA,            "goniostat angle omega"),
			new FieldFloat(CHI,              "goniostat angle chi"),
			new FieldFloat(TWO_THETA,        "goniostat angle 2theta"),
			new FieldFloat(MU,               "spindle inclination angle"),
			new FieldString(SCAN,            "scan template information in CrystalClear", 204),
			new FieldInt(XPIXELS,            "number of pixels in X direction"),
			new FieldInt(ZPIXELS,            "number of pixels in Z direction"),
			new FieldFloat(XSIZE,            "size of pixel in X direction (mm)"),
			new FieldFloat(ZSIZE,            "size of pixel in Z direction (mm)"),
			new FieldInt(RECORD_LENGTH,      "record length (bytes)"),
			new FieldInt(RECORD_COUNT,       "number of records (lines) in image"),
			new FieldInt(READ_START,         "starting line number"),
			new FieldInt(IP_NUMBER,          "IP number"),
			new FieldFloat(RATIO,            "photomultiplier output hi/lo ratio"),
			new FieldFloat(FT_1,             "fading time to start of read"),
			new FieldFloat(FT_2,             "fading time to end of read"),
			new FieldString(HOST,            "type of computer (IRIS, VAX) => big-endian/little-endian", 10),
			new FieldString(IP,              "type of IP", 10),
			new FieldInt(DR_X,               "IP scanning codes:"),
			new FieldInt(DR_Z,               "IP scanning code = dr_x*4+dr_z*2+drxz"),
			new FieldInt(DRXZ,               "IP scanning code"),
			new FieldInt(PIX_SHIFT_ODD,      "Pixel shift to odd lines"),
			new FieldInt(INT_RATIO_ODD,      "Intensity ratio to odd lines"),
			new FieldInt(MAGIC_NUMBER,       "Magic number to indicate which of next values are legit"),
			new FieldInt(NUM_GON_AXES,       "Number of goniometer axes"),
			new FieldFloat2dArray(GON_AXIS_VECTORS,
		                                     "Vectors for goniometer axes", 5, 3),
			new FieldFloatArray(GON_START_ANGLES,"Goniometer axis start angles", 5),
			new FieldFloatArray(GON_END_ANGLES,  "Goniometer axis end angles", 5),
			new FieldFloatArray(GON_OFFSETS,     "Goniometer axis offset values", 5),
			new FieldInt(SCAN_AXIS_NUMBER,   "Number of the scan axis"),
			new FieldString(GON_AXIS_NAMES,  "Goniometer axis names", 40),
			new FieldString(RES4,            "reserved space for future use", 8),
			new FieldString(FILE,            "", 16),
			new FieldString(CMNT,            "", 20),
			new FieldString(SMPL,            "", 20),
			new FieldInt(IEXT,               ""),
			new FieldInt(RESO,               "" ),
			new FieldInt(SAVE,               ""),
			new FieldInt(DINT,               ""),
			new FieldInt(BYTE,               ""),
			new FieldInt(INIT,               ""),
			new FieldInt(IPUS,               ""),
			new FieldInt(DEXP,               ""),
			new FieldInt(EXPN,               ""),
			new FieldIntArray(POSX,          "", 20),
			new FieldIntArray(POSY,          "", 20),
			new FieldInt(XRAY,               ""),
			new FieldString(RES5,            "reserved space for future use", 120)
		};
		return fields;
	}
	
	
	/**  Implementation of a table model for the RAXIS header attributes. */
	private static class RaxisHeaderTableModel extends AbstractTableModel
	{

		private final Field[]
			fields;
		
		public RaxisHeaderTableModel(Field[] fields)
		{
			this.fields = fields;
		}

		
		public int getRowCount()
		{
			return fields.length;
		}

		public int getColumnCount()
		{
			// The columns are name, description and value.
			return 3;
		}

		public Object getValueAt(int row, int column)
		{
			// Any column index other than 0 or 1 returns the value.
			if (column == 0)
			{
				return fields[row].name();
			}
			else if (column == 1)
			{
				return fields[row].desc();
			}
			else
			{
				// Can be null for a string field that has not been read.
				return fields[row].stringValue();
			}
		}
		
		
		public String getColumnName(int column)
		{
			return column == 0 ? "Name" : column == 1 ? "Description" : "Value";
		}
		
	}

}
