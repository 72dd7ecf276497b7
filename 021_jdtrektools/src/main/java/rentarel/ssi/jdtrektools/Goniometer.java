package rentarel.ssi.jdtrektools;

import Jama.Matrix;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

import rentarel.ssi.core.util.ArrayMath;

/**
 * Goniometer read from header keywords. It holds datum values, axis names, units and axis vectors,
 * and builds rotation matrices from them.
 */
public class Goniometer {

    /**
     * Type of the goniostat.
     */
    private Type m_eThe_Type;


    /**
     * Maximum number of goniometer offset sets.
     */
    private static final int nMaxGonioRotationOffsets = 10;

    public static final Type UNKNOWN_TYPE = new Type("Unknown");
    public static final Type SINGLE_TYPE = new Type("Single");
    public static final Type EULERIAN_TYPE = new Type("Eulerian");
    public static final Type KAPPA_TYPE = new Type("Kappa");
    public static final Type OTHER_TYPE = new Type("Other");

    /**
     * Number of axes in the goniometer.
     */
    private int m_nNumValues;

    /**
     * Number of rotational axes: the leading axes whose units
     * are "deg".
     */
    private int m_nNumRotValues;

    /**
     * Number of remaining (non-rotational) axes.
     */
    private int m_nNumTransValues;

    /**
     * Current axes values.
     */
    private double[] m_pfCurrentValue;

    /**
     * Requested axes values.
     */
    private double[] m_pfRequestedValue;

    /**
     * Datum axes values.
     */
    private double[] m_pfDatumValue;

    /**
     * Set axes values.
     */
    private double[] m_pfSetValue;

    /**
     * An axis name. e.g., "OMEGA"
     */
    private String[] m_psName;

    /**
     * An axis unit. deg (rotation), mm, bits (translation).
     */
    private String[] m_psUnits;/* "deg", "mm", "bits" */

    /**
     * Not used.
     */
    private double[] m_pfRequestedRate;

    /**
     * Not used.
     */
    private double[] m_pfSetRate;

    /**
     * The axes vectors.
     */
    private double[] m_pfVector;

    /**
     * E.g., "3 circle kappa" for kappa goniostats.
     */
    private String m_sDescription;

    /**
     * See loadOffsets, findGonioOffsets, applyAllGonioOffsets. Goniometer
     * correction code.
     */
    private int[] m_anGonioOffsetTableEntries;
    /**
     * See loadOffsets, findGonioOffsets, applyAllGonioOffsets. Goniometer
     * correction code.
     */
    private int[] m_anGonioOffsetTableRotAxis;
    /**
     * See loadOffsets, findGonioOffsets, applyAllGonioOffsets. Goniometer
     * correction code.
     */
    private double[] m_afGonioOffsetTableOffset, m_afGonioOffsetTableGonio;

    /**
     * Allocates and sets up data structures.
     *
     * @param header
     * @param isCrystal
     * @throws DtFormatException
     */
    public Goniometer(DtHeader header, boolean isCrystal) throws DtFormatException {
        // Default offset tables are sized for up to nMaxGonioRotationOffsets sets of 5 values. The
        // entries table has one extra slot, so a terminating 0 is always present. loadOffsets
        // replaces these with header arrays when the header has them.
        m_afGonioOffsetTableOffset = new double[nMaxGonioRotationOffsets * 5];
        m_afGonioOffsetTableGonio = new double[nMaxGonioRotationOffsets * 5];
        m_anGonioOffsetTableEntries = new int[nMaxGonioRotationOffsets + 1];
        m_anGonioOffsetTableRotAxis = new int[nMaxGonioRotationOffsets];

        // Any exception from init, including runtime ones such as index errors, is rethrown as
        // DtFormatException with the cause attached.
        try {
            init(header, isCrystal);
        } catch (Exception e) {
            throw new DtFormatException("Failed to read goniometer information from header: "+e.getMessage(),e);
        }
    }

    /**
     * Reads the goniometer keywords from the header.
     *
     * @param header
     * @param isCrystal        true if this is a Crystal Gonio
     * @throws DtFormatException
     */
    private void init(DtHeader header, boolean isCrystal) throws DtFormatException {
        // A crystal uses "CRYSTAL_". A detector uses the value of DETECTOR_NAMES and falls back to
        // "CRYSTAL_" when that key is absent.
        String pszPrefix = "CRYSTAL_";
        if (!isCrystal) {
            final String prefixNameKwd = "DETECTOR_NAMES";
            if (header.containsKey(prefixNameKwd)) {
                pszPrefix = header.get(prefixNameKwd);
            }
        }

        final String NUM_VALUES_JDTREK_KWD = pszPrefix + "GONIO_NUM_VALUES";
        if (header.containsKey(NUM_VALUES_JDTREK_KWD)) {
            m_nNumValues = header.getInt(NUM_VALUES_JDTREK_KWD);

            m_pfCurrentValue = new double[m_nNumValues];
            m_pfRequestedValue = new double[m_nNumValues];
            m_pfDatumValue = new double[m_nNumValues];
            m_pfSetValue = new double[m_nNumValues];
            m_psName = new String[m_nNumValues];
            m_psUnits = new String[m_nNumValues];
            m_pfRequestedRate = new double[m_nNumValues];
            m_pfSetRate = new double[m_nNumValues];
            for (int i = 0; i < m_nNumValues; i++) {
                // -9999 marks a current value as not yet known.
                m_pfCurrentValue[i] = -9999.;
                m_pfRequestedValue[i] = 0.;
                m_pfDatumValue[i] = 0.;
                m_pfSetValue[i] = 0.;
                m_psName[i] = "UNKNOWN";
                m_psUnits[i] = "UNKNOWN";
                m_pfRequestedRate[i] = 0.;
                m_pfSetRate[i] = 0.;
            }
            m_pfVector = new double[3 * m_nNumValues];

            final String NAMES_JDTREK_KWD = pszPrefix + "GONIO_NAMES";
            if (header.containsKey(NAMES_JDTREK_KWD)) {
                // Names, units, vectors and datum values are replaced by the header arrays, so
                // their lengths come from the header.
                m_psName = header.getStringArray(NAMES_JDTREK_KWD);

                final String UNITS_JDTREK_KWD = pszPrefix + "GONIO_UNITS";
                if (header.containsKey(UNITS_JDTREK_KWD)) {
                    m_psUnits = header.getStringArray(UNITS_JDTREK_KWD);

                    final String VECTORS_JDTREK_KWD = pszPrefix + "GONIO_VECTORS";
                    if (header.containsKey(VECTORS_JDTREK_KWD)) {
                        m_pfVector = header.getDoubleArray(VECTORS_JDTREK_KWD);
                    } else
                        throw new DtFormatException("There is no " + VECTORS_JDTREK_KWD + " keyword in the header");

                    final String DESCRIPTION_JDTREK_KWD = pszPrefix + "GONIO_DESCRIPTION";
                    if (header.containsKey(DESCRIPTION_JDTREK_KWD)) {
                        m_sDescription = header.get(DESCRIPTION_JDTREK_KWD);
                    }

                    final String VALUES_JDTREK_KWD = pszPrefix + "GONIO_VALUES";
                    if (header.containsKey(VALUES_JDTREK_KWD)) {
                        m_pfDatumValue = header.getDoubleArray(VALUES_JDTREK_KWD);

                        for (int i = 0; i < m_nNumValues; i++) {
                            double[] dbl = new double[3];
                            // VECTORS must hold at least 3 * NUM_VALUES numbers. Each axis vector
                            // must have a nonzero length.
                            System.arraycopy(m_pfVector, 3 * i, dbl, 0, 3);
                            if (ArrayMath.length(dbl) <= 0.) {
                                throw new DtFormatException("Error in goniometer vector (" +
                                        dbl[0] + ", " + dbl[1] + ", " + dbl[2] + ")");
                            }

                            // The type depends only on the axis count: 1 gives Single, 3 gives
                            // Eulerian, and any other count gives Other. With 0 axes, the type
                            // stays null.
                            if (m_nNumValues == 1) {
                                this.m_eThe_Type = SINGLE_TYPE;
                            } else if (m_nNumValues == 3) {
                                this.m_eThe_Type = EULERIAN_TYPE;
                            } else {
                                this.m_eThe_Type = OTHER_TYPE;
                            }
                        }
                    }
                    else
                        throw new DtFormatException("There is no " + VALUES_JDTREK_KWD + " keyword in the header");

                    // Only the leading axes whose unit is exactly "deg" count as rotations, and
                    // counting stops at the first other unit. Units deg,deg,deg,mm give 3
                    // rotations and 1 translation. Units deg,mm,deg give 1 and 2.
                    int nValue = 0;
                    for (nValue = 0; nValue < m_nNumValues; nValue++) {
                        if ("deg".equals(m_psUnits[nValue])) {
                            continue;
                        }
                        break;
                    }
                    m_nNumRotValues = nValue;
                    m_nNumTransValues = m_nNumValues - m_nNumRotValues;
                } else
                    throw new DtFormatException("There is no " + UNITS_JDTREK_KWD + " keyword in the header");
            } else
                throw new DtFormatException("There is no " + NAMES_JDTREK_KWD + " keyword in the header");

            // Offsets are read only after every required goniometer keyword has been found.
            loadOffsets(header, pszPrefix);
        } else
            throw new DtFormatException("There is no " + NUM_VALUES_JDTREK_KWD + " keyword in the header");
    }

    /**
     * Returns datum values.
     *
     * @return array of datum values
     * @see #m_pfDatumValue
     */
    public double[] getDatum() {
        // A copy is returned, so callers cannot change the datum values.
        double[] rval = new double[m_pfDatumValue.length];
        System.arraycopy(m_pfDatumValue, 0, rval, 0, rval.length);
        return rval;
    }

    public double[] getVectors() {
        double[] rval = new double[m_pfVector.length];
        System.arraycopy(m_pfVector, 0, rval, 0, rval.length);
        return rval;
    }

    /**
     * getVectors2D
     *
     * @return double[][]
     */
    public double[][] getVectors2D() {
        // One row per complete triple of numbers. A trailing partial triple is dropped.
        double[][] rval = new double[m_pfVector.length / 3][3];
        for (int i = 0; i < rval.length; i++) {
            System.arraycopy(m_pfVector, 3 * i, rval[i], 0, 3);
        }
        return rval;
    }

    /**
     * @return a vector representation of the translations
     */

    public double[] getTransVector() {
        // Sum of vector times datum value over every axis whose unit is "mm" in any case, wherever
        // that axis sits. An axis (0,0,1) with datum 50 adds (0,0,50).
        double[] pfVector = {0., 0., 0.};
        for (int nAxis = 0; nAxis < m_nNumValues; ++nAxis) {
            if (m_psUnits[nAxis].equalsIgnoreCase("mm")) {
                double[] dbl = new double[3];
                System.arraycopy(m_pfVector, 3 * nAxis, dbl, 0, 3);
                pfVector = ArrayMath.add(pfVector, ArrayMath.multiply(dbl, m_pfDatumValue[nAxis]));
            }
        }
        return pfVector;
    }

    /*
     * Loads the goniometer offset table from the header, if present.
     */

    private void loadOffsets(DtHeader header,
                             String pszPrefix) throws DtFormatException {

        final String KWD_GONIO_OFFSET_TABLE_ENTRIES = pszPrefix + "GONIO_OFFSET_TABLE_ENTRIES";

        // With no entries keyword, the zero-filled table means no offset sets.
        Arrays.fill(m_anGonioOffsetTableEntries,0);

        if (header.containsKey(KWD_GONIO_OFFSET_TABLE_ENTRIES)) {
            m_anGonioOffsetTableEntries = header.getIntArray(KWD_GONIO_OFFSET_TABLE_ENTRIES);

            /*
             * Calculate total number of offsets.
             */

            int nGonioOffsets = 0;
            // The entries array is read up to its first 0, so the header array must contain a 0
            // after the last set.
            for (int nSet = 0; m_anGonioOffsetTableEntries[nSet] != 0; nSet++) {
                nGonioOffsets += m_anGonioOffsetTableEntries[nSet];
            }

            m_anGonioOffsetTableRotAxis = header.getIntArray(pszPrefix + "GONIO_OFFSET_TABLE_ROT_AXIS");

            m_afGonioOffsetTableOffset = header.getDoubleArray(pszPrefix + "GONIO_OFFSET_TABLE_OFFSET");

            m_afGonioOffsetTableGonio = header.getDoubleArray(pszPrefix + "GONIO_OFFSET_TABLE_GONIO");
        }
    }

    /**
     * findGonioOffsets
     *
     * @param pfGonio double[]
     * @param nAxis   int
     * @return Offsets
     */
    private Offsets findGonioOffsets(double[] pfGonio,
                                     int nAxis) {

        // Sets are stored back to back in the flat tables. Set k starts at the sum of the counts
        // before it, so entries {3,2,0} put set 0 at 0..2 and set 1 at 3..4.
        int nOffset = 0;// nIndex relative to first point in a set.
        int nSet = 0;

        if (pfGonio == null) {
            pfGonio = m_pfDatumValue;
        }
        /*
         * Test each offset row for goniometer positions
         * and the rotation axis it applies to.
         */
        for (nSet = 0; ((m_anGonioOffsetTableEntries[nSet] != 0) &&
                 (nSet < nMaxGonioRotationOffsets)); nSet++) {

            int nIndex = 0;
            for (nIndex = 0; nIndex < m_anGonioOffsetTableEntries[nSet]; nIndex++) {
                // The tolerance is absolute: a stored position matches when it is within 0.001 of
                // the given value.
                final double zPositionDifference = 0.001; /* degrees */
                if (Math.abs(m_afGonioOffsetTableGonio[nOffset + nIndex] - pfGonio[nIndex]) > zPositionDifference) {
                    break;
                }
            }

            if ((nIndex == m_anGonioOffsetTableEntries[nSet]) &&
                (nAxis + 1 == m_anGonioOffsetTableRotAxis[nSet])) {
                /*
                 * A row matching both the position and the axis
                 * yields its offsets.
                 */
                return new Offsets(nSet, nOffset);
            }
            nOffset += m_anGonioOffsetTableEntries[nSet];
        }
        return null;
    }

    /**
     * Adds the goniometer offsets for the given axis to the rotation values.
     *
     * <li><strong>Warning:</strong> This method modifies the values.
     *
     * @param pfRotation[] OUT or IN/OUT
     */
    private void applyAllGonioOffsets(double pfRotation[],
                                      int nAxis) {

        // With null, the datum array itself receives any added offsets.
        if (pfRotation == null) {
            pfRotation = m_pfDatumValue;
        }

        /*
         * Find the set of goniometer offsets that apply to this
         * axis; add none if there are none.
         */

        Offsets rotOffsets = findGonioOffsets(pfRotation, nAxis);
        if (rotOffsets != null) {
            int nIndex = 0;
            /*
             * apply the offsets for this axis.
             */
            for (nIndex = 0; nIndex < m_anGonioOffsetTableEntries[rotOffsets.set]; nIndex++) {
                pfRotation[nIndex] += m_afGonioOffsetTableOffset[rotOffsets.point + nIndex];
            }
        }
    }

    /**
     * calcGetRotMatrix
     *
     * @param nAxis1ToOffset  int  Applies this offset to this axis.  Apply none if negative.
     * @param zRotation1      Rotation 1
     * @param zRotation2      Rotation 2
     * @param zRotation3      Rotation 3 value; some gonios have three rotation values
     * @param zRotation4      Rotation 4 value; some gonios have four rotation values
     * @returns Rotation matrix for rotation one.
     */
    public Matrix calcGetRotMatrix(int nAxis1ToOffset,
                                   double zRotation1, double zRotation2,
                                   double zRotation3, double zRotation4) {

        int nAxis = 0, i;
        Matrix pzRotMat,pzMat, pzInverseMat;
        double[] pfRotation = new double[4];
        double[][] pfVectors = new double[4][3];
        double[] requestedRotations = {zRotation1, zRotation2, zRotation3, zRotation4};

        double[] pfRotation3 = new double[5];

        /*
         * For CE axes, for example, skip first axis which is always omega fixed.
         */
        int nOmegaFix = 0;                      // 1 to skip first axis (OMEGA_FIX)
        // With four rotation axes, the first is treated as a fixed omega. It is skipped in the
        // main loop and applied last as sigma.
        if (4 == m_nNumRotValues) {
            nOmegaFix = 1;
        }

        /*
         * Start with the datum positions and add in corrections to the current
         * value as necessary. Add in goniometer offsets.
         */

        for (nAxis = 0; nAxis < m_nNumRotValues; nAxis++) {
            // pfRotation3 holds at most 5 rotation axes.
            pfRotation3[nAxis] = m_pfDatumValue[nAxis];
        }

        if (nAxis1ToOffset >= 0) {
            applyAllGonioOffsets(pfRotation3, nAxis1ToOffset);
        }

        // i counts output slots. When the first axis is skipped, axis 1 fills slot 0.
        for (nAxis = nOmegaFix, i = 0; nAxis < m_nNumRotValues; ++nAxis) {
            if (m_nNumValues > nAxis) {
                /*
                 * Use the requested value, or the datum value
                 * if the requested value is -998 or less.
                 */
                if (-998. >= requestedRotations[nAxis]) {
                    pfRotation[i] = pfRotation3[nAxis];     /* rotation is in degrees */
                } else {
                    pfRotation[i] = requestedRotations[nAxis];
                }
                pfVectors[i][0] = m_pfVector[3 * nAxis];
                pfVectors[i][1] = m_pfVector[3 * nAxis + 1];
                pfVectors[i][2] = m_pfVector[3 * nAxis + 2];
            } else {
                /*
                 * No such axis: zero rotation about (1,0,0).
                 */
                pfRotation[i] = 0.;             /* pfRotation (s) in degrees */
                pfVectors[i][0] = 1.;           /* vector (1,0,0) */
                pfVectors[i][1] = 0.;
                pfVectors[i][2] = 0.;
            }
            ++i;
        }

        /*
         * The extra value for sigma is added later. There can either be 3 or 4 rotation axes.
         */
        pzRotMat = ArrayMath.conv3Rot3Vec3DMat3D(
                pfRotation[2], pfRotation[1], pfRotation[0],
                pfVectors[2], pfVectors[1], pfVectors[0]);

        /*
         * Third rotation is delta and fourth rotation is sigma
         * which is aligned along the omega_fix axis.
         */
        if (4 == m_nNumRotValues) {
            // Sigma uses zRotation1 as given, with no datum fallback, about the first axis vector.
            // It is multiplied on the left: R = Rsigma * R.
            pfRotation[0] = zRotation1;
            pfVectors[0][0] = m_pfVector[0];
            pfVectors[0][1] = m_pfVector[1];
            pfVectors[0][2] = m_pfVector[2];
            pzMat = ArrayMath.convRotVec3DMat3D(pfRotation[0], pfVectors[0]);
            pzInverseMat = pzMat.times(pzRotMat.copy()).copy();
            pzRotMat = pzInverseMat;
        }
        return pzRotMat;
    }


    /**
     * getRotVector
     *
     * @param nAxis int
     * @returns double[/3]
     */
    public double[] getRotVector(int nAxis) {
        // Only axes 0 to 3 that exist are accepted; others return null. Axes before nAxis use
        // their datum values and the rest use 0, so nAxis 2 passes rotations (d0, d1, 0, 0). A 0
        // is above -998 and is therefore used as given.
        if ((0 <= nAxis && m_nNumValues > nAxis && 3 >= nAxis)) {
            double[] pfRotation3 = new double[4];
            for (int i = 0; i < 4; i++) {
                pfRotation3[i] = 0;
                if (i < nAxis && i < m_nNumValues) {
                    pfRotation3[i] = m_pfDatumValue[i];
                }
            }

            Matrix pzRotMat = calcGetRotMatrix(nAxis, pfRotation3[0], pfRotation3[1], pfRotation3[2], pfRotation3[3]);

            double[] pfVector = new double[3];
            System.arraycopy(m_pfVector, 3 * nAxis, pfVector, 0, 3);
            return ArrayMath.mulMat3DVec3D(pzRotMat, pfVector);
        }
        return null;
    }

    /**
     * getName
     *
     * @param nAxis int
     * @returns String
     */
    public String getName(int nAxis) {
        // Valid indices run from 0 to the axis count minus one.
        if (0 <= nAxis && nAxis < m_nNumValues) {
            return m_psName[nAxis];
        }
        throw new IllegalArgumentException("Illegal axis");
    }

    /**
     * getNum
     *
     * @param pszAxisName String
     * @returns int
     */
    private int getNum(String pszAxisName) {
        // Names are compared in upper case
        pszAxisName = pszAxisName.toUpperCase();
        // Names match regardless of case. The first match wins, and -1 means no axis has that
        // name.
        for (int i = 0; i < m_nNumValues; i++) {
            if (pszAxisName.equals(m_psName[i].toUpperCase())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * getRotVector
     *
     * @param pszAxisName String
     * @returns double[/3]
     */

    public double[] getRotVector(String pszAxisName
    )
        throws IllegalArgumentException {
        int nAxis = getNum(pszAxisName);

        // An unknown name and an axis that getRotVector rejects give the same message.
        if (nAxis < 0)
            throw new IllegalArgumentException("Could not find rotation vector " + pszAxisName);

        double[] rotVector = getRotVector(nAxis);
        if (rotVector == null)
            throw new IllegalArgumentException("Could not find rotation vector " + pszAxisName);
        return rotVector;
    }

    /**
     * getDistance
     *
     * @returns double in mm
     */
    double getDistance() {
        for (int i = 0; i < m_nNumValues; i++) {
            // The first axis whose name contains "ist", case-sensitive, is the distance.
            // "Distance" matches but "DISTANCE" does not. The result is 0 when no name matches.
            if (m_psName[i].indexOf("ist") != -1) {
                return m_pfDatumValue[i];
            }
        }
        return 0.;
    }


    /**
     * Multi-line dump of all fields. A missing description prints as "null".
     */
    public String toString() {
        StringWriter stringWriter = new StringWriter();
        PrintWriter pw = new PrintWriter(stringWriter);
        pw.println( "Type:" );
        pw.println( new StringBuilder().append("\t").append( m_eThe_Type ).toString() );

        pw.println( "Description:" );
        pw.println( new StringBuilder().append("\t").append( m_sDescription ).toString() );

        pw.println( "Number of values:" );
        pw.println( new StringBuilder().append("\t").append( m_nNumValues ).toString() );

        pw.println( "Current values:" );
        pw.println( new StringBuilder().append("\t").append( ArrayMath.toString( m_pfCurrentValue ) ).toString() );

        pw.println( "Requested values:" );
        pw.println( new StringBuilder().append("\t").append( ArrayMath.toString( m_pfRequestedValue ) ).toString() );

        pw.println( "Datum values:" );
        pw.println( new StringBuilder().append("\t").append( ArrayMath.toString( m_pfDatumValue ) ).toString() );

        pw.println( "Set values:" );
        pw.println( new StringBuilder().append("\t").append( ArrayMath.toString( m_pfSetValue ) ).toString() );

        pw.println( "Names:" );
        pw.println( new StringBuilder().append("\t").append( ArrayMath.toString( m_psName ) ).toString() );

        pw.println( "Units:" );
        pw.println( new StringBuilder().append("\t").append( ArrayMath.toString( m_psUnits ) ).toString() );

        pw.println( "Requested rates:" );
        pw.println( new StringBuilder().append("\t").append( ArrayMath.toString( m_pfRequestedRate ) ).toString() );

        pw.println( "Set rates:" );
        pw.println( new StringBuilder().append("\t").append( ArrayMath.toString( m_pfSetRate ) ).toString() );

        pw.println( "Vector:" );
        pw.println( new StringBuilder().append("\t").append( ArrayMath.toString( m_pfVector ) ).toString() );

        return stringWriter.toString();
    }

    /**
     * Index of a set in the entries table and the position of its first value in the flat offset
     * and gonio tables.
     */
    private static final class Offsets {
        public final int set;
        public final int point;

        public Offsets(int nSet, int nPoints) {
            set = nSet;
            point = nPoints;
        }
    }

    /**
     * The constructor is private, so only the five constants above exist and they can be compared
     * by identity.
     */
    private static class Type {
        private final String name;

        private Type(String name) {
            this.name = name;
        }

        public String toString() {
            return name;
        }
    }

}
