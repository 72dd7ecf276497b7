package rentarel.ssi.jdtrektools;

import java.math.BigDecimal;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * A JavaBean representing the rotation info in a dTrek-formatted header, for either scan or image
 * rotation.
 */
public class Rotation {
    /**
     * Type.IMAGE and Type.SCAN put "" or "SCAN_" before every rotation keyword. For example, SCAN
     * reads "SCAN_ROTATION" and IMAGE reads plain "ROTATION".
     */
    private static final Logger LOGGER = Logger.getLogger(Rotation.class);

    public static final Type IMAGE = new Type("Image", "");
    public static final Type SCAN = new Type("Scan", "SCAN_");

    private final Type type;

    private BigDecimal start;
    private BigDecimal end;
    private BigDecimal increment;
    private BigDecimal time;
    private int numOscillations;

    /**
     * Holds values 5 and 6 of the ROTATION keyword, truncated to int.
     */
    private int[] darkImages = new int[2];
    private BigDecimal darkChangeLimit;
    private int[] dcOffsetImages = new int[2];

    /**
     * Holds min, max and a third value from ROTATION_LIMITS. The entries stay null when that
     * keyword is absent, and write() then skips the keyword.
     */
    private BigDecimal[] limits = new BigDecimal[3];

    private String name;
    /**
     * Holds three null entries until ROTATION_VECTOR is read.
     */
    private BigDecimal[] vector = new BigDecimal[3];

    public boolean equals(Object obj) {
        if (!(obj instanceof Rotation)) return false;
        Rotation rhs = (Rotation)obj;
        return type.equals(rhs.type)
                && start.equals(rhs.start)
                && end.equals(rhs.end)
                && increment.equals(rhs.increment)
                && time.equals(rhs.time)
                && numOscillations == rhs.numOscillations
                && Arrays.equals(darkImages, rhs.darkImages)
                && darkChangeLimit.equals(rhs.darkChangeLimit)
                && Arrays.equals(dcOffsetImages, rhs.dcOffsetImages)
                && Arrays.equals(limits, rhs.limits)
                && (name == null ? rhs.name == null : name.equals(rhs.name))
                && Arrays.equals(vector, rhs.vector);
    }

    public int hashCode() {
        int hash = 31;
        hash = hash + type.hashCode()*17;
        hash = (int)(hash + start.doubleValue()*17);
        hash = (int)(hash + end.doubleValue()*17);
        hash = (int)(hash + increment.doubleValue()*17);
        hash = (int)(hash + time.doubleValue()*17);
        hash = hash + numOscillations*17;
        hash = hash + Arrays.hashCode(darkImages)*17;
        hash = (int)(hash + darkChangeLimit.doubleValue()*17);
        hash = hash + Arrays.hashCode(dcOffsetImages)*17;
        hash = hash + Arrays.hashCode(limits)*17;
        hash = hash + (name == null ? 0 : name.hashCode())*17;
        hash = hash + Arrays.hashCode(vector)*17;
        return hash;
    }

    /**
     * Reads the rotation info from the header.
     * @param header
     * @throws DtFormatException if there is a missing keyword, or values cannot be parsed properly
     */
    public Rotation(DtHeader header, Type type) throws DtFormatException {
        // An empty key prefix means the keywords are read exactly as the type prefix forms them.
        this(header, type, "");
    }

    /**
     * Reads the rotation info from the header.
     * @param header
     * @throws DtFormatException if there is a missing keyword, or values cannot be parsed properly
     */
    public Rotation(DtHeader header, Type type, String keyPrefix) throws DtFormatException {
        // The type must be set before init(), because init() takes the keyword prefix from it.
        this.type = type;
        try {
            init(header, keyPrefix);
        } catch (Exception e) {
            // Every failure inside init() reaches callers as DtFormatException, including
            // too-short value arrays and absent keys.
            throw new DtFormatException("Failed to read rotation information from header", e);
        }
    }

    /**
     * Reads the rotation info from the header.
     * @param header
     * @throws DtFormatException if there is a missing keyword, or values cannot be parsed properly
     */
    private void init(DtHeader header, String keyPrefix) throws DtFormatException {
        // The full key is keyPrefix, then the type prefix, then the keyword. For example, "S2_"
        // with SCAN gives "S2_SCAN_ROTATION".
        String prefix = type.getPrefix();

        String key, keyword;
        keyword=prefix + "ROTATION";
        key = keyPrefix + keyword;
        if (header.containsKey(key)) {
            // ROTATION must carry at least ten values in this fixed order. A shorter array fails
            // with an index exception, which the constructor wraps.
            BigDecimal[] rotVals = header.getBigDecimalArray(key);
            start = rotVals[0];
            end = rotVals[1];
            // start equal to end is accepted; only start above end is rejected.
            if (start.compareTo(end) > 0) throw new DtFormatException("Start cannot be greater than end");
            increment = rotVals[2];
            time = rotVals[3];
            // intValue() drops any fraction, so 3.7 becomes 3.
            numOscillations = rotVals[4].intValue();
            darkImages[0] = rotVals[5].intValue();
            darkImages[1] = rotVals[6].intValue();
            darkChangeLimit = rotVals[7];
            dcOffsetImages[0] = rotVals[8].intValue();
            dcOffsetImages[1] = rotVals[9].intValue();
        }
        else throw new DtFormatException("There is no " + key + " keyword in the header");

        keyword=prefix + "ROTATION_VECTOR";
        key = keyPrefix + keyword;
        // ROTATION_VECTOR is optional. If it is absent, the vector keeps its null entries.
        if (header.containsKey(key)) {
            BigDecimal[] tmp = header.getBigDecimalArray(key);
            // Only a length of exactly three is kept. Any other length is logged and replaced by 1
            // 0 0.
            if (tmp.length == 3) vector = tmp;
            else {
                LOGGER.warn("Bogus value for keyword " + key + ".  Defaulting to 1 0 0");
                final BigDecimal ONE = new BigDecimal(1);
                final BigDecimal ZERO = new BigDecimal(0);
                vector = new BigDecimal[] {ONE, ZERO, ZERO};
            }
        }

        keyword=prefix + "ROTATION_AXIS_NAME";
        key = keyPrefix + keyword;
        // The axis name stays null when the keyword is absent.
        if (header.containsKey(key)) {
            name = header.get(key);
        }

        keyword=prefix + "ROTATION_LIMITS";
        key = keyPrefix + keyword;
        if (header.containsKey(key)) {
            // The first two values are ordered so that limits[0] <= limits[1] whatever order the
            // header gives. For example, "90 -90 5" becomes -90, 90, 5. The float values pass
            // through double, so 0.1f is stored as 0.100000001490116119384765625.
            float[] vals = header.getFloatArray(key);
            limits[0] = new BigDecimal(Math.min(vals[0], vals[1]));
            limits[1] = new BigDecimal(Math.max(vals[0], vals[1]));
            limits[2] = new BigDecimal(vals[2]);
        }
    }

    /**
     * Writes the rotation info to the header.
     * @param header
     */
    public void write(DtHeader header) {
        // Writes with no key prefix.
        write(header, "");
    }

    /**
     * Writes the rotation info to the header.
     * @param header
     */
    public void write(DtHeader header, String keyPrefix) {
        // The prefix order matches init(): keyPrefix, then type prefix. For example, "S1_" with
        // SCAN writes "S1_SCAN_ROTATION".
        String prefix = keyPrefix + type.getPrefix();

        String key, keyword;
        keyword=prefix + "ROTATION";
        key = keyword;

        // This uses the same ten-value layout that init() reads, with the int fields widened back
        // to BigDecimal.
        BigDecimal[] rotVals =
                new BigDecimal[] {start, end, increment, time,
                        new BigDecimal(numOscillations),
                        new BigDecimal(darkImages[0]), new BigDecimal(darkImages[1]),
                        darkChangeLimit, new BigDecimal(dcOffsetImages[0]),
                        new BigDecimal(dcOffsetImages[1])
                };
        header.putBigDecimalArray(key, rotVals);

        keyword=prefix + "ROTATION_VECTOR";
        key = keyword;
        if (vector[0] != null && vector[1] != null && vector[2] != null) {
            header.putBigDecimalArray(key, vector);
        }

        keyword=prefix + "ROTATION_AXIS_NAME";
        key = keyword;
        header.put(key, name);

        // Limits are written only when all three are set, which in the shown code happens only
        // after ROTATION_LIMITS was read.
        if (limits[0] != null && limits[1] != null && limits[2] != null) {
            keyword=prefix + "ROTATION_LIMITS";
            key = keyword;
            header.putBigDecimalArray(key, limits);
        }
    }

    /**
     * Returns the value of end.
     * @return BigDecimal
     */
    public BigDecimal getEnd() {
        return end;
    }

    /**
     * Returns the value of increment.
     * @return BigDecimal
     */
    public BigDecimal getIncrement() {
        return increment;
    }

    /**
     * Returns the value of numOscillations.
     * @return int
     */
    public int getNumOscillations() {
        return numOscillations;
    }

    /**
     * Returns the value of start.
     * @return BigDecimal
     */
    public BigDecimal getStart() {
        return start;
    }

    /**
     * Returns the value of time.
     * @return BigDecimal
     */
    public BigDecimal getTime() {
        return time;
    }

    /**
     * Returns the value of vector.
     * @return BigDecimal[]
     */
    public BigDecimal[] getVector() {
        // Returns a copy, so changing the returned array does not change this rotation.
        return vector.clone();
    }

    /**
     * Sets the value of end.
     * @param end The value to assign end.
     */
    public void setEnd(BigDecimal end) {
        this.end = end;
    }

    /**
     * Sets the value of increment.
     * @param increment The value to assign increment.
     */
    public void setIncrement(BigDecimal increment) {
        this.increment = increment;
    }

    /**
     * Sets the value of numOscillations.
     * @param numOscillations The value to assign numOscillations.
     */
    public void setNumOscillations(int numOscillations) {
        this.numOscillations = numOscillations;
    }

    /**
     * Sets the value of start.
     * @param start The value to assign start.
     */
    public void setStart(BigDecimal start) {
        this.start = start;
    }

    /**
     * Sets the value of time.
     * @param time The value to assign time.
     */
    public void setTime(BigDecimal time) {
        this.time = time;
    }

    /**
     * Sets the value of vector.
     * @param vector The value to assign vector.
     */
    public void setVector(BigDecimal[] vector) {
        // Stores a copy of the caller's array. A null argument throws NullPointerException.
        this.vector = vector.clone();
    }

    /**
     * The constructor is private, so IMAGE and SCAN are the only instances. Type does not override
     * equals, so instances compare by identity.
     */
    public static class Type {
        private final String name;
        private final String prefix;
        private Type(String name, String prefix) {
            this.name = name;
            this.prefix = prefix;
        }

        public String getName() {
            return name;
        }

        /**
         * This is private, yet Rotation can call it because Rotation encloses this class.
         */
        private String getPrefix() {
            return prefix;
        }

        public String toString() {
            return name;
        }
    }
}
