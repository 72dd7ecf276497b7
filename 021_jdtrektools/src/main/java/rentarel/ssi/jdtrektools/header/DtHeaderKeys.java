/*
 * Holds, as string constants, the key names that label entries in an image header, together with
 * the fixed value strings some of those keys take and a few hyphen-led option tokens. Nothing is
 * computed or stored at run time, so callers use these names for comparing or building keys
 * instead of repeating literals. DtHeaderNumBytes reads the first 32 bytes of an .img stream and
 * requires them to begin with "{\nHEADER_BYTES". That is the same text as HeaderBytes, written
 * there as a literal, and it then parses the integer that sits between the first '=' and the first
 * ';'.
 */
package rentarel.ssi.jdtrektools.header;

/**
 * Every member is a public static final String initialised from a literal, so each is a
 * compile-time constant. Its value is copied into any class that refers to it. If a value here is
 * changed, the classes that use it must be rebuilt too, or they keep the old text. The class has
 * no constructor of its own, so Java supplies a public no-argument one, even though an instance
 * holds no state.
 */
public class DtHeaderKeys {
	//basic header keys
	public static final String Comment                 = "COMMENT";
	public static final String Comment2                = "COMMENT2";
	public static final String DtdisplayOrientation    = "DTDISPLAY_ORIENTATION";
	public static final String DtdisplayTile           = "DTDISPLAY_TILE";
	/**
	 * DtHeaderNumBytes does not read this constant. It checks the literal "{\nHEADER_BYTES" before
	 * the first '='. The opening brace, the newline and this key must also be followed by the
	 * numeric value and a ';', all within the first 32 bytes, or that class throws an IOException.
	 */
	public static final String HeaderBytes             = "HEADER_BYTES";
	public static final String ByteOrder               = "BYTE_ORDER";
	public static final String ByteOrderOriginal       = "BYTE_ORDER_ORIGINAL";
	public static final String Compression             = "COMPRESSION";
	public static final String Dim                     = "DIM";
	/**
	 * This value is written in mixed case ("Data_type"), unlike the all-uppercase keys around it.
	 * Any exact string comparison against header text has to use it exactly as spelled here.
	 */
	public static final String DataType                = "Data_type";
	public static final String Filename                = "FILENAME";
	public static final String NumReflns               = "NUM_REFLNS";
	public static final String Raxis                   = "RAXIS";
	/**
	 * This is a prefix ending in an underscore, not a complete key. It is meant to be joined to a
	 * suffix, in the same way as the other *Prefix constants below.
	 */
	public static final String RxPrefix                = "RX_";
	public static final String RaxisCompressionRatio   = "RAXIS_COMPRESSION_RATIO";
	public static final String RaxisReadLines          = "RAXIS_READ_LINES";
	public static final String RaxisReadStart          = "RAXIS_READ_START";
	public static final String RaxisRecordSize         = "RAXIS_RECORD_SIZE";
	public static final String SaturatedValue          = "SATURATED_VALUE";
	public static final String Size1                   = "SIZE1";
	public static final String Size2                   = "SIZE2";
	public static final String Type                    = "TYPE";
	//byte order types
	public static final String LittleEndian            = "little_endian";
	public static final String BigEndian               = "big_endian";
	public static final String OtherEndian             = "Other_endian";
	//data types
	public static final String SignedChar              = "signed char";
	public static final String UnsignedChar            = "unsigned char";
	public static final String ShortInt                = "short int";
	public static final String LongInt                 = "long int";
	/**
	 * These three constants, and UnsignedShortIntMarty below, use underscores where the values
	 * above use spaces, or a single lowercase word. They are separate strings, so a value written
	 * in one form never equals a value written in the other.
	 */
	public static final String LongIntMarty            = "long_integer";
	public static final String SignedLongMarty         = "signed_long";
	public static final String MadMarty                = "mad";
	public static final String UnsignedShortInt        = "unsigned short int";
	public static final String UnsignedShortIntMarty   = "unsigned_short";
	public static final String UnsignedLongInt         = "unsigned long int";
	public static final String FloatIEEE               = "float IEEE";
	public static final String Compressed              = "Compressed";
	public static final String OtherType               = "Other_type";
	/**
	 * The Bitmap* and WinBMP values are in CamelCase with no underscores, which sets them apart
	 * from the uppercase header keys.
	 */
	public static final String WinBMP                  = "WinBMP";
	public static final String BitmapSize              = "BitmapSize";
	public static final String BitmapType              = "BitmapType";
	public static final String BitmapRLE               = "BitmapRLE";
	
	/**
	 * These six keys have no group prefix. COG_1 and COG_2 differ only in their final digit, and
	 * the three SHOEBOX_* keys share the "SHOEBOX_" start.
	 */
	public static final String Cog1      = "COG_1";
	public static final String Cog2      = "COG_2";
	public static final String Fint      = "FINT";
	public static final String ShoeboxSize = "SHOEBOX_SIZE";
	public static final String ShoeboxOrig = "SHOEBOX_ORIG";
	public static final String ShoeboxDir  = "SHOEBOX_DIR";
	
	// crystal keys
	public static final String CrystalDescription        = "CRYSTAL_DESCRIPTION";
	public static final String CrystalKey                = "CRYSTAL_KEY";
	/**
	 * Every CRYSTAL_* key in this group begins with this prefix. The CrystalX* constants below
	 * leave it out and hold only suffixes.
	 */
	public static final String CrystalPrefix             = "CRYSTAL_";
	public static final String CrystalMolecularFormula   = "CRYSTAL_MOLECULAR_FORMULA";
	public static final String CrystalMorphologyColor    = "CRYSTAL_MORPHOLOGY_COLOR";
	public static final String CrystalMorphologyMount    = "CRYSTAL_MORPHOLOGY_MOUNT";
	public static final String CrystalMorphologyShape    = "CRYSTAL_MORPHOLOGY_SHAPE";
	public static final String CrystalMorphologySize     = "CRYSTAL_MORPHOLOGY_SIZE";
	public static final String CrystalOtherInfo          = "CRYSTAL_OTHER_INFO";
	/**
	 * This is one string, not a list. It is made of six ';'-separated patterns, each containing
	 * '*' (for example "CRYSTAL*UNIT_CELL"), and one pattern ("CRYSTAL*ORIENT*") holds two '*'
	 * characters. Any code that uses it has to split on ';' itself.
	 */
	public static final String CrystalMask               = "CRYSTAL*MOSAICITY;CRYSTAL*ORIENT*;CRYSTAL*SPACEGROUP;CRYSTAL*UNIT_CELL;CRYSTAL*NAME;CRYSTAL*SIGMA";
	/**
	 * These hold only the key suffixes, without any "CRYSTAL" part. Each of them matches the tail
	 * of a pattern in CrystalMask: both ORIENT_ANGLES and ORIENT_VECTORS fit "CRYSTAL*ORIENT*",
	 * and MOSAICITY, SPACEGROUP, UNIT_CELL and NAME match their patterns directly.
	 */
	public static final String CrystalXMosaicity         = "MOSAICITY";
	public static final String CrystalXOrientAngles      = "ORIENT_ANGLES";
	public static final String CrystalXOrientVectors     = "ORIENT_VECTORS";
	public static final String CrystalXSpacegroup        = "SPACEGROUP";
	public static final String CrystalXUnitCell          = "UNIT_CELL";
	public static final String CrystalXName              = "NAME";
	
	// detector keys
	public static final String DetectorPrefix           = "DETECTOR_";
	public static final String DetectorADCOffset        = "DETECTOR_ADC_OFFSET";
	public static final String DetectorDescription      = "DETECTOR_DESCRIPTION";
	public static final String DetectorDimensions       = "DETECTOR_DIMENSIONS";
	public static final String DetectorKey              = "DETECTOR_KEY";
	public static final String DetectorIdentification   = "DETECTOR_IDENTIFICATION";
	public static final String DetectorNames            = "DETECTOR_NAMES";
	public static final String DetectorNumber           = "DETECTOR_NUMBER";
	public static final String DetectorRefineFlags      = "DETECTOR_REFINE_FLAGS";
	public static final String DetectorOptions          = "DETECTOR_OPTIONS";
	public static final String DetectorSize             = "DETECTOR_SIZE";
	public static final String DetectorTemperature      = "DETECTOR_TEMPERATURE";
	public static final String DetectorTranslation      = "DETECTOR_TRANSLATION";
	public static final String DetectorType             = "DETECTOR_TYPE";
	public static final String DetectorVectors          = "DETECTOR_VECTORS";
	/**
	 * These keys do not start with "DETECTOR_", so a test on DetectorPrefix alone will not pick
	 * them up.
	 */
	public static final String UnbinnedDimensions       = "UNBINNED_DIMENSIONS";
	public static final String UnbinnedBeamPosition     = "UNBINNED_BEAM_POSITION";
	/**
	 * ROTATION is also the first part of the three ROTATION_* keys that follow. A check on the
	 * start of a string for "ROTATION" therefore matches all four.
	 */
	public static final String Rotation                 = "ROTATION";
	public static final String RotAxisName              = "ROTATION_AXIS_NAME";
	public static final String RotVector                = "ROTATION_VECTOR";
	public static final String RotLimits                = "ROTATION_LIMITS";
	
	// goniometer keys
	public static final String GonioDescription      = "GONIO_DESCRIPTION";
	public static final String GonioKey              = "GONIO_KEY";
	public static final String GonioNames            = "GONIO_NAMES";
	public static final String GonioNumValues        = "GONIO_NUM_VALUES";
	public static final String GonioUnits            = "GONIO_UNITS";
	public static final String GonioValues           = "GONIO_VALUES";
	public static final String GonioValuesSigma      = "GONIO_VALUES_SIGMA";
	public static final String GonioVectors          = "GONIO_VECTORS";
	/**
	 * The four GONIO_OFFSET_TABLE_* keys share one long stem and differ only in their last word.
	 */
	public static final String GonioOffsetTableGonio = "GONIO_OFFSET_TABLE_GONIO";
	public static final String GonioOffsetTableOffset = "GONIO_OFFSET_TABLE_OFFSET";
	public static final String GonioOffsetTableEntries = "GONIO_OFFSET_TABLE_ENTRIES";
	public static final String GonioOffsetTableRotAxis = "GONIO_OFFSET_TABLE_ROT_AXIS";
	
	// image corrections keys
	public static final String NonunfDenominator         = "NONUNF_DENOMINATOR";
	public static final String NonunfOffset              = "NONUNF_OFFSET";
	public static final String NonunfFlag1               = "NONUNF_FLAG1";
	public static final String NonunfFlag2               = "NONUNF_FLAG2";
	public static final String NonunfFlag3               = "NONUNF_FLAG3";
	public static final String NonunfFlag4               = "NONUNF_FLAG4";
	public static final String NonunfInfo                = "NONUNF_INFO";
	public static final String NonunfKey                 = "NONUNF_KEY";
	public static final String NonunfNumerator           = "NONUNF_NUMERATOR";
	public static final String NonunfType                = "NONUNF_TYPE";
	public static final String NonunfStateDarkDCoffsetNonunf  = "Dark_dcoffset_nonunf";
	public static final String NonunfStateDarkNonunf          = "Dark_nonunf";
	/**
	 * This "None" is the same string as SpatialTypeNone. Likewise NonunfStateUnknown equals
	 * SpatialTypeUnknown ("Unknown"). A bare value alone cannot tell which group it came from.
	 */
	public static final String NonunfStateNone                = "None";
	public static final String NonunfStateSimpleScale         = "Simple_scale";
	public static final String NonunfStateSimpleMask          = "Simple_mask";
	public static final String NonunfStateUnknown             = "Unknown";
	
	// spatial keys
	public static final String SpatialBeamPosn           = "SPATIAL_BEAM_POSITION";
	public static final String SpatialBeamPosition       = "SPATIAL_BEAM_POSITION";
	public static final String SpatialDistortionInfo     = "SPATIAL_DISTORTION_INFO";
	public static final String SpatialDistortionType     = "SPATIAL_DISTORTION_TYPE";
	public static final String SpatialDistortionVectors  = "SPATIAL_DISTORTION_VECTORS";
	/**
	 * This value is "SPATIAL_DISTORTION_KEY", which is longer than the field name suggests. When
	 * matching header text, go by the value.
	 */
	public static final String SpatialKey                = "SPATIAL_DISTORTION_KEY";
	public static final String SpatialXYSigma            = "SPATIAL_XY_SIGMA";
	/**
	 * These are type values, not keys. Three of them end in "_spatial", while "None" and "Unknown"
	 * are shared word for word with the NonunfState* values.
	 */
	public static final String SpatialTypeComplex        = "Complex_spatial";
	public static final String SpatialTypeInterp         = "Interp_spatial";
	public static final String SpatialTypeNone           = "None";
	public static final String SpatialTypeSimple         = "Simple_spatial";
	public static final String SpatialTypeUnknown        = "Unknown";
	
	// calib_* keys
	public static final String CalibPixelSize      = "PIXEL_SIZE";
	public static final String CalibPscale         = "PSCALE";
	public static final String CalibXintStart      = "XINT_START";
	public static final String CalibYintStart      = "YINT_START";
	public static final String CalibXinvStart      = "XINV_START";
	public static final String CalibYinvStart      = "YINV_START";
	public static final String CalibXintStep      = "XINT_STEP";
	public static final String CalibYintStep      = "YINT_STEP";
	public static final String CalibXinvStep      = "XINV_STEP";
	public static final String CalibYinvStep      = "YINV_STEP";
	public static final String CalibXSize          = "X_SIZE";
	public static final String CalibYSize          = "Y_SIZE";
	public static final String CalibXBeam          = "X_BEAM";
	public static final String CalibYBeam          = "Y_BEAM";
	public static final String CalibBadFlag        = "BAD_FLAG";
	public static final String CalibXCenter        = "X_CENTER";
	public static final String CalibYCenter        = "Y_CENTER";
	public static final String CalibXPtCenter        = "X_PT_CENTER";
	public static final String CalibYPtCenter        = "Y_PT_CENTER";
	public static final String CalibXScale         = "X_SCALE";
	public static final String CalibYScale         = "Y_SCALE";
	public static final String CalibRatio          = "RATIO";
	public static final String CalibVertSlope      = "VER_SLOPE";
	public static final String CalibHorzSlope      = "HORZ_SLOPE";
	public static final String CalibRadialA1       = "RADIAL_A1";
	public static final String CalibRadialA        = "RADIAL_A";
	public static final String CalibRadialB        = "RADIAL_B";
	public static final String CalibRadialC        = "RADIAL_C";
	public static final String CalibSpacing        = "SPACING";
	public static final String CalibXMaskPoints    = "X_MASK_POINTS";
	public static final String CalibYMaskPoints    = "Y_MASK_POINTS";
	/**
	 * All five mask-point keys are exactly 17 characters long. Underscores pad the shorter words:
	 * "TOP" is followed by four underscores, "LEFT" by three, "RIGHT" by two, and "CENTER" and
	 * "BOTTOM" by one. Dropping or adding an underscore changes the key.
	 */
	public static final String CalibLeftMaskPoint  = "LEFT___MASK_POINT";
	public static final String CalibCenterMaskPoint= "CENTER_MASK_POINT";
	public static final String CalibRightMaskPoint = "RIGHT__MASK_POINT";
	public static final String CalibBottomMaskPoint= "BOTTOM_MASK_POINT";
	public static final String CalibTopMaskPoint   = "TOP____MASK_POINT";
	
	/**
	 * These eight short uppercase tokens carry no prefix or separator. They are distinct from the
	 * NONUNF_* keys above, even though CalibNonunfFile is the same text as the start of those
	 * keys.
	 */
	public static final String CalibNonunfFile     = "NONUNF";
	public static final String CalibDistorBasename = "DISTOR";
	public static final String CalibDarkFile       = "DARK";
	public static final String CalibMaskFile       = "MASK";
	public static final String CalibFloodFile      = "FLOOD";
	public static final String CalibReferenceFile  = "REFER";
	public static final String CalibBadpixelFile   = "BADPIX";
	public static final String CalibDumpFile       = "DUMP";
	
	/**
	 * Every Calib_* constant below is this prefix followed by a lowercase name with underscores. A
	 * check on the start of a string for "CALIB_" therefore covers all of them, and it does not
	 * match the unprefixed calib keys above.
	 */
	public static final String CalibPrefix                   = "CALIB_";
	public static final String Calib_number_modules        = "CALIB_number_modules";
	public static final String Calib_flood_radial          = "CALIB_flood_radial";
	public static final String Calib_flood_interpolate     = "CALIB_flood_interpolate";
	public static final String Calib_flood_geometry        = "CALIB_flood_geometry";
	public static final String Calib_flood_film            = "CALIB_flood_film";
	public static final String Calib_darksub_const         = "CALIB_darksub_const";
	public static final String Calib_darksub_scale         = "CALIB_darksub_scale";
	public static final String Calib_pixel_sd              = "CALIB_pixel_sd";
	public static final String Calib_max_pixel             = "CALIB_max_pixel";
	public static final String Calib_min_pixel             = "CALIB_min_pixel";
	public static final String Calib_radial_distortion     = "CALIB_radial_distortion";
	public static final String Calib_bad_peaks             = "CALIB_bad_peaks";
	public static final String Calib_mask_angle            = "CALIB_mask_angle";
	public static final String Calib_min_peak              = "CALIB_min_peak";
	public static final String Calib_cent_to_maxval        = "CALIB_cent_to_maxval";
	public static final String Calib_cent_to_pred          = "CALIB_cent_to_pred";
	public static final String Calib_background_pixels     = "CALIB_background_pixels";
	public static final String Calib_peak_size             = "CALIB_peak_size";
	public static final String Calib_peak_distance         = "CALIB_peak_distance";
	public static final String Calib_center_peak           = "CALIB_center_peak";
	public static final String Calib_search_radius         = "CALIB_search_radius";
	public static final String Calib_search_center         = "CALIB_search_center";
	public static final String Calib_vertical_limits       = "CALIB_vertical_limits";
	public static final String Calib_horizontal_limits     = "CALIB_horizontal_limits";
	public static final String Calib_xtod_distance         = "CALIB_xtod_distance";
	public static final String Calib_masktod_distance      = "CALIB_masktod_distance";
	public static final String Calib_beam_position         = "CALIB_beam_position";
	public static final String Calib_mask_spacing          = "CALIB_mask_spacing";
	public static final String Calib_pixel_size            = "CALIB_pixel_size";
	public static final String Calib_edges                 = "CALIB_edges";
	public static final String Calib_dump_mode             = "CALIB_dump_mode";
	
	/**
	 * The DTCALIB_, DTREFINE_, DTFIND_, DTINDEX_ and DTSTRATEGY_ groups each share an uppercase
	 * stem that ends in an underscore. None of them has its own *Prefix constant here.
	 */
	public static final String DtcalibFiles                  = "DTCALIB_FILES";
	public static final String DtcalibOptions                = "DTCALIB_OPTIONS";
	/**
	 * Both this value and the next end in "_RELZERO", so the wording of the field names does not
	 * match their values. Match on the value text.
	 */
	public static final String ScanCrysDatum                 = "SCAN_CRYS_RELZERO";
	public static final String ScanDetDatum                 = "SCAN_DET_RELZERO";
	public static final String ScanDezinger                 = "SCAN_DEZINGER_IMAGE";
	public static final String ScanDetBinMode                 = "SCAN_DET_BINMODE";
	public static final String ScanDetectorOptions           = "SCAN_DETECTOR_OPTIONS";
	/**
	 * SCAN_KEY and the other SCAN_* keys in this group begin with ScanPrefix. ScanComment
	 * ("Scan_Comment") and the ScanMode* values below do not, because they are in mixed case.
	 */
	public static final String ScanKey                       = "SCAN_KEY";
	public static final String ScanMode                      = "SCAN_MODE";
	public static final String ScanPrefix                    = "SCAN_";
	public static final String ScanSeqInfo                   = "SCAN_SEQ_INFO";
	public static final String ScanTemplate                  = "SCAN_TEMPLATE";
	public static final String ScanWavelength                = "SCAN_WAVELENGTH";
	public static final String ScanWavelengthOpts            = "SCAN_WAVELENGTH_OPTIONS";
	public static final String ScanSeqSelected				 = "SCAN_SEQ_SELECTED";
	/**
	 * This value is in mixed case, so a test on the start of a string for ScanPrefix ("SCAN_")
	 * does not match it.
	 */
	public static final String ScanComment                   = "Scan_Comment";
	
	/**
	 * These five are values for the scan mode, not keys. They pair Still or Scan with Closed or
	 * Open, and there is one Scan_Unknown fallback.
	 */
	public static final String ScanModeStillC                = "Still_Closed";
	public static final String ScanModeStillO                = "Still_Open";
	public static final String ScanModeScanC                 = "Scan_Closed";
	public static final String ScanModeScanO                 = "Scan_Open";
	public static final String ScanModeUnknown               = "Scan_Unknown";
	
	public static final String SourceCrossfire             = "SOURCE_CROSSFIRE";
	public static final String SourceFocus                 = "SOURCE_FOCUS";
	public static final String SourceIntensity             = "SOURCE_INTENSITY";
	public static final String SourcePolarz                = "SOURCE_POLARZ";
	/**
	 * Every SOURCE_* key in this group begins with this prefix. WAVELENGTH and WAVELENGTH_KEY
	 * below do not.
	 */
	public static final String SourcePrefix                = "SOURCE_";
	public static final String SourceRefineFlags           = "SOURCE_REFINE_FLAGS";
	public static final String SourceSize                  = "SOURCE_SIZE";
	public static final String SourceKey                   = "SOURCE_KEY";
	public static final String SourceSpectralDispersion    = "SOURCE_SPECTRAL_DISPERSION";
	public static final String SourceValues                = "SOURCE_VALUES";
	public static final String SourceValuesSigma           = "SOURCE_VALUES_SIGMA";
	public static final String SourceVectors               = "SOURCE_VECTORS";
	public static final String SourceWavelength            = "SOURCE_WAVELENGTH";
	public static final String SourceVoltage               = "SOURCE_VOLTAGE";
	public static final String SourceAmperage              = "SOURCE_AMPERAGE";
	/**
	 * Like the plain calib keys, these two keys carry no group prefix.
	 */
	public static final String Wavelength                  = "WAVELENGTH";
	public static final String WavelengthKey               = "WAVELENGTH_KEY";
	
	/**
	 * The redundancy-deviation value ends in "_DEVIATION", which is spelled out in full even
	 * though the field name shortens it.
	 */
	public static final String DtstrategyPercentComplete = "DTSTRATEGY_PERCENT_COMPLETE";
	public static final String DtstrategyRedundancy = "DTSTRATEGY_REDUNDANCY";
	public static final String DtstrategyRedundancyDev = "DTSTRATEGY_REDUNDANCY_DEVIATION";
	
	public static final String DtrefineFiles 				= "DTREFINE_FILES";
	public static final String DtrefineOptions 				= "DTREFINE_OPTIONS";
	public static final String DtrefineRmsMm 				= "DTREFINE_RMS_MM";
	public static final String DtrefineRmsDeg 				= "DTREFINE_RMS_DEG";
	public static final String DtrefineLambda 				= "DTREFINE_LAMBDA";
	public static final String DtrefineLambdaProfile        = "DTREFINE_LAMBDA_PROFILE";
	public static final String DtrefineResidProfile        	= "DTREFINE_RESID_PROFILE";
	public static final String DtrefineProfileCount        = "DTREFINE_PROFILE_COUNT";
	/**
	 * These two values shorten "REFLECTION" to "REFLN", as NumReflns does. Match on the value, not
	 * on the field name.
	 */
	public static final String DtrefineReflectionNumbers  	= "DTREFINE_REFLN_NUMBERS";
	public static final String DtrefineTwinsRefined 		= "DTREFINE_TWINS_REFINED";
	public static final String DtrefineTwinRejected 		= "DTREFINE_TWIN_REJECTED";
	public static final String DtrefineReflectionNumbersPhotons 		= "DTREFINE_REFLN_NUMBERS_PHOTONS";
	
    /**
     * This group is indented with spaces, while the neighbouring groups use tabs. That has no
     * effect on the values.
     */
    public static final String DtfindOptions 				= "DTFIND_OPTIONS";
    public static final String DtfindSpotSize 				= "DTFIND_SPOTSIZE";
    public static final String DtfindSeqOptions 			= "DTFIND_SEQ_OPTIONS";
    public static final String DtfindAvgSpotsPerImage 		= "DTFIND_AVG_SPOTS_PER_IMAGE";
    public static final String DtfindTotalPhotons 			= "DTFIND_TOTAL_PHOTONS";
    public static final String DtfindPhotonValues 			= "DTFIND_PHOTON_VALUES";
    public static final String DtfindPhotonIoverSig 		= "DTFIND_PHOTON_IOVERSIG";
	
    public static final String DtindexOptions				= "DTINDEX_OPTIONS";
	
	/**
	 * These values are in lower camel case with a one-letter lead ("n" or "f"), unlike the
	 * uppercase header keys. They must be compared exactly as written. IntegrateOblique and the
	 * Profit* constants sit in the same block.
	 */
	public static final String IntegratenDataFlag       = "nDataFlag";
	public static final String IntegratenErrorFlag      = "nErrorFlag";
	public static final String IntegratefDataAddr       = "fDataAddr";
	public static final String IntegratefWidth0         = "fWidth0";
	public static final String IntegratefWidth1         = "fWidth1";
	public static final String IntegratefSvec0          = "fSvec0";
	public static final String IntegratefSvec1          = "fSvec1";
	public static final String IntegratefSvec2          = "fSvec2";
	public static final String IntegratefS0vec0         = "fS0vec0";
	public static final String IntegratefS0vec1         = "fS0vec1";
	public static final String IntegratefS0vec2         = "fS0vec2";
	/**
	 * This is the only constant in this block that is written in uppercase with the DTINTEGRATE_
	 * stem.
	 */
	public static final String IntegrateOblique         = "DTINTEGRATE_OBLIQUE";
	public static final String ProfitnBadFlag       	= "nBadFlag";
	public static final String ProfitfOtherInt          = "fOtherInt";
	public static final String ProfitfOtherSig          = "fOtherSig";
	
	public static final String ProjectTitle         	= "PROJECT_TITLE";
	
	/**
	 * The OPTICS_ keys share a stem, but there is no *Prefix constant for it.
	 */
	public static final String OpticsType         					= "OPTICS_TYPE";
	public static final String OpticsAngle         					= "OPTICS_ANGLE";
	public static final String OpticsCollimator         			= "OPTICS_COLLIMATOR";
	public static final String OpticsFilter         				= "OPTICS_FILTER";
	
	/**
	 * The DATA_COLLECTION_* keys share a stem. The field DataCollection2Theta holds "TWO_THETA",
	 * with the number written out as a word in the value.
	 */
	public static final String DataCollectionDetBinMode      		= "DATA_COLLECTION_DET_BIN_MODE";
	public static final String DataCollectionDezinger         		= "DATA_COLLECTION_DEZINGER";
	public static final String DataCollectionDistance         		= "DATA_COLLECTION_DISTANCE";
	public static final String DataCollectionImageWidth         	= "DATA_COLLECTION_IMAGE_WIDTH";
	public static final String DataCollectionTemperature         	= "DATA_COLLECTION_TEMPERATURE";
	public static final String DataCollectionTime         			= "DATA_COLLECTION_TIME";
	public static final String DataCollection2Theta         		= "DATA_COLLECTION_TWO_THETA";
	public static final String DataCollectionWavelength         	= "DATA_COLLECTION_WAVELENGTH";
	
	/**
	 * The INDEX_IMAGE_* keys here and the INDEX_FRAME_* keys below are distinct strings. A reader
	 * that accepts either wording has to test both.
	 */
	public static final String IndexWedges 	= "INDEX_WEDGES";
	public static final String IndexImagesPerWedge 	= "INDEX_IMAGES_PER_WEDGE";
	public static final String IndexTimePerImage 	= "INDEX_TIME_PER_IMAGE";
	public static final String IndexImageWidth	= "INDEX_IMAGE_WIDTH";
	
	/**
	 * This key parallels DataCollectionImageWidth, but it is a separate string. Setting one entry
	 * does not affect the other.
	 */
	public static final String DataCollectionFrameWidth = "DATA_COLLECTION_FRAME_WIDTH";
	public static final String IndexFramesPerWedge      = "INDEX_FRAMES_PER_WEDGE";
	public static final String IndexTimePerFrame        = "INDEX_TIME_PER_FRAME";
	public static final String IndexFrameWidth          = "INDEX_FRAME_WIDTH";
	
	/**
	 * These values begin with '-' and use lowercase words with underscores. That sets them apart
	 * from header keys, and they are not used as header entry names anywhere in this document.
	 */
	public static final String BinModeOption 			= "-bin_mode";
	public static final String DezingerOption 			= "-dezinger";
	public static final String DezingerMultiplierOption = "-dezinger_multiplier";
	public static final String ImageKindOption 			= "-image_kind";
	public static final String ReadoutSpeedOption 		= "-readout_speed";
	public static final String PixelSizeOption 			= "-pixel_size";
	public static final String SubtractClosedOption 	= "-subtract_closed";
	public static final String SaveRawOption 			= "-save_raw";
	public static final String RawFilenameOption 		= "-raw_filename";
	public static final String TriggeredExposureOption  = "-trigger";
	
}
