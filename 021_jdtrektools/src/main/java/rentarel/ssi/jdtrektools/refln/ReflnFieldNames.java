/*
 * Holds, as string constants, the names under which reflection fields appear in a list header, so
 * that code can look fields up by name, for example through ReflnlistHeader.getField(String),
 * instead of spelling the names out. The class holds nothing but these constants. Names used in a
 * particular file come from that file's header, so a constant here matches only if the file uses
 * that exact spelling.
 */
package rentarel.ssi.jdtrektools.refln;

/**
 * The names of reflection data fields.
 */
public class ReflnFieldNames {
    public static final String H = "nH";
    public static final String K = "nK";
    public static final String L = "nL";
    public static final String INTENSITY = "fIntensity";
    public static final String SIGMA_I = "fSigmaI";
    /**
     * Each OBS_ constant has a CALC_ counterpart with the same suffix, from pixel0 through
     * rot_sigma.
     */
    public static final String OBS_PIXEL0 = "fObs_pixel0";
    public static final String OBS_PIXEL1 = "fObs_pixel1";
    public static final String OBS_SHARPNESS = "fObs_sharpness";
    public static final String OBS_ROT_MID = "fObs_rot_mid";
    public static final String OBS_ROT_WIDTH = "fObs_rot_width";
    public static final String OBS_ROT_START = "fObs_rot_start";
    public static final String OBS_ROT_END = "fObs_rot_end";
    public static final String OBS_ROT_SIGMA = "fObs_rot_sigma";
    public static final String CALC_PIXEL0 = "fCalc_pixel0";
    public static final String CALC_PIXEL1 = "fCalc_pixel1";
    public static final String CALC_SHARPNESS = "fCalc_sharpness";
    public static final String CALC_ROT_MID = "fCalc_rot_mid";
    public static final String CALC_ROT_WIDTH = "fCalc_rot_width";
    public static final String CALC_ROT_START = "fCalc_rot_start";
    public static final String CALC_ROT_END = "fCalc_rot_end";
    public static final String CALC_ROT_SIGMA = "fCalc_rot_sigma";
    public static final String DET_RESOLUTION = "fDetResolution";
    public static final String OBS_IMG_MID = "fObs_img_mid";
    public static final String RESOLUTION = "fResolution";
    /**
     * These values carry the same "n" prefix as H, K and L.
     */
    public static final String NONUNF_FLAG = "nNonunf_flag";
    public static final String TWIN_ID = "nTwinID";
}
