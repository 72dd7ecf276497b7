/*
 * Reads a goniometer's axis layout and positions from header keywords into a GonioState, and
 * writes a GonioState back into those keywords. Every keyword is the batch prefix, then the
 * detector name or "CRYSTAL_", then "GONIO_", then a field name such as NAMES or VALUES. After a
 * read or a write, each axis gets a GonioLink that keeps the two sides in step. A change of
 * position in the state is written as a string into that axis's element of the VALUES array. A
 * change to that header keyword is parsed back into the state.
 */
package rentarel.ssi.jdtrektools;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import rentarel.ssi.core.util.Units;
import rentarel.ssi.corex.instr.Axis;
import rentarel.ssi.corex.instr.AxisPosition;
import rentarel.ssi.corex.instr.DefaultGonioState;
import rentarel.ssi.corex.instr.GonioConfig;
import rentarel.ssi.corex.instr.GonioState;

/**
 * Reads and writes goniometer states from and to a header, keeping the
 * header values linked to the goniometer state.
 */
public class GonioCodec {
    public static GonioState readDetGonio(DtHeader header)
            throws DtFormatException {
        // An empty batch prefix reads the unprefixed keywords.
        return readDetGonio(header, "");
    }

    public static GonioState readDetGonio(DtHeader header,
                                          String batchPrefix)  throws DtFormatException {
        // The prefix is the batch prefix followed by the whole DETECTOR_NAMES value; for example
        // batch "B1_" and detector "D_" give keywords such as "B1_D_GONIO_NAMES".
        return readGonio(header,
                batchPrefix + getDetPrefix(header));
    }

    public static String getDetPrefix(DtHeader header)  throws DtFormatException {
        return header.get("DETECTOR_NAMES");
    }

    public static GonioState readCrysGonio(DtHeader header)
            throws DtFormatException {
        return readCrysGonio(header, "");
    }

    public static GonioState readCrysGonio(DtHeader header,
                                           String batchPrefix)
            throws DtFormatException {
        // A crystal goniometer uses the fixed "CRYSTAL_" part in place of a detector name.
        return readGonio(header, batchPrefix + "CRYSTAL_");
    }

    private static GonioState readGonio(DtHeader header,
                                        String prefix) throws DtFormatException {

        Axis[] axes;
        String[] names;
        String[] unitNames;
        Units[] units;
        BigDecimal[] vectors;
        String description;
        BigDecimal[] values;
        GonioConfig config;
        GonioState gonioState;

        // The prefix without "GONIO_" becomes the GonioConfig name, while the keyword lookups
        // below use the prefix with "GONIO_" added.
        final String configPrefix = prefix;
        prefix += "GONIO_";

        final String NUM_VALUES_JDTREK_KWD =
                prefix + "NUM_VALUES";

        if (!header.containsKey(NUM_VALUES_JDTREK_KWD))
            throw new DtFormatException("There is no " + NUM_VALUES_JDTREK_KWD + " keyword in the header");

        // NUM_VALUES alone fixes the axis count; NAMES and UNITS must then have exactly this many
        // entries.
        axes = new Axis[header.getInt(NUM_VALUES_JDTREK_KWD)];

        final String NAMES_JDTREK_KWD =
                prefix + "NAMES";

        if (!header.containsKey(NAMES_JDTREK_KWD))
            throw new DtFormatException("There is no " + NAMES_JDTREK_KWD + " keyword in the header");

        names = header.getStringArray(NAMES_JDTREK_KWD);
        if (names.length != axes.length)
            throw new DtFormatException("The number of goniometer axis names doesn't correspond to the number of axes");
        final String UNITS_JDTREK_KWD =
                prefix + "UNITS";

        if (!header.containsKey(UNITS_JDTREK_KWD))
            throw new DtFormatException("There is no " + UNITS_JDTREK_KWD + " keyword in the header");

        unitNames = header.getStringArray(UNITS_JDTREK_KWD);
        units = new Units[unitNames.length];
        // Every unit name is converted before the unit count is compared, so a name that
        // Units.valueOf rejects fails here, ahead of the length check.
        for (int i = 0; i < unitNames.length; i++)
            units[i] = Units.valueOf(unitNames[i]);
        if (units.length != axes.length)
            throw new DtFormatException("The number of goniometer axis units doesn't correspond to the number of axes");

        for (int i = 0; i < axes.length; i++) {
            Axis.Type type;
            // Degrees or radians mark a rotation axis; any other unit makes a translation axis.
            if (units[i] == Units.DEGREES ||
                    units[i] == Units.RADIANS)
                type = Axis.ROT;
            else
                type = Axis.TRANS;
            axes[i] = new Axis(names[i], type, units[i]);
        }
        config = new GonioConfig(configPrefix, axes);

        final String VECTORS_JDTREK_KWD =
                prefix + "VECTORS";

        if (header.containsKey(VECTORS_JDTREK_KWD)) {
            vectors = header.getBigDecimalArray(
                    VECTORS_JDTREK_KWD);
            // Vectors are stored as x,y,z triplets, so each axis needs three numbers and extra
            // trailing numbers are allowed; with 2 axes, 7 numbers pass (7/3 = 2) but 5 fail (5/3
            // = 1).
            if (vectors.length / 3 < axes.length)
                throw new DtFormatException("The number of goniometer vectors doesn't correspond to the number of axes");
        } else
            throw new DtFormatException("There is no " + VECTORS_JDTREK_KWD + " keyword in the header");

        final String DESCRIPTION_JDTREK_KWD =
                prefix + "DESCRIPTION";

        if (header.containsKey(DESCRIPTION_JDTREK_KWD)) {
            description = header.get(DESCRIPTION_JDTREK_KWD);
        }

        final String VALUES_JDTREK_KWD =
                prefix + "VALUES";

        if (header.containsKey(VALUES_JDTREK_KWD)) {
            values = header.getBigDecimalArray(
                    VALUES_JDTREK_KWD);
            // VALUES may hold more entries than there are axes; only the first axes.length are
            // used.
            if (values.length < axes.length)
                throw new DtFormatException("The number of goniometer values doesn't correspond to the number of axes");
        } else
            throw new DtFormatException("There is no " + VALUES_JDTREK_KWD + " keyword in the header");

        // Positions are set before any GonioLink exists, so these initial setPosition calls
        // register no link listener and write nothing back to the header.
        gonioState = new DefaultGonioState(config);

            /* set the values for the goniometer */

        for (int i = 0; i < axes.length; i++)
            gonioState.setPosition(axes[i],
                    new AxisPosition(values[i]));

           /* set up linkages to the header */

        for (int i = 0; i < axes.length; i++)
            new GonioLink(header, VALUES_JDTREK_KWD, i,
                    gonioState, axes[i]);

        // The returned state stays tied to the header through the listeners that the links
        // registered on both objects.
        return gonioState;
    }

    public static void writeDetGonio(GonioState gonioState,
                                     DtHeader header)
            throws DtFormatException {
        writeDetGonio(gonioState, header, "");
    }

    public static void writeDetGonio(GonioState gonioState,
                                     DtHeader header,
                                     String batchPrefix)
            throws DtFormatException {
        // Passing null as the fixed axis means no axis is zeroed, so every axis position is
        // written.
        writeGonio(gonioState, null, header,
                batchPrefix, header.get("DETECTOR_NAMES"));
    }

    public static void writeCrysGonio(GonioState gonioState,
                                      Axis axis,
                                      DtHeader header) {
        writeCrysGonio(gonioState, axis, header, "");
    }

    public static void writeCrysGonio(GonioState gonioState,
                                      Axis axis,
                                      DtHeader header,
                                      String batchPrefix) {
        // The given axis has 0 written in place of its position; the other axes are written from
        // the state.
        writeGonio(gonioState, axis, header, batchPrefix, "CRYSTAL_");
    }

    private static void writeGonio(GonioState gonioState,
                                   Axis fixedAxis,
                                   DtHeader header,
                                   String batchPrefix,
                                   String fileType) {
        // Names, unit names and values are parallel to the state's configured axes, index for
        // index.
        Axis[] axes = gonioState.getGonioConfig().getAxes();
        String[] names = new String[axes.length];
        Units[] units = new Units[axes.length];
        String[] unitNames = new String[axes.length];
        BigDecimal[] values = new BigDecimal[axes.length];

            /* collect all the information */

        for (int i = 0; i < axes.length; i++) {
            names[i] = axes[i].getName();
            units[i] = axes[i].getUnits();
            unitNames[i] = axes[i].getUnits().toString();
            // The fixed axis is matched by reference, not by name.
            if (axes[i] == fixedAxis) // omit the values of the axis
               // that is missing.
                values[i] = new BigDecimal(0);
            else
                values[i] = gonioState.getPosition(axes[i]).
                        getPosition();
        }

            /* write it out */

        final String NUM_VALUES_JDTREK_KWD =
                batchPrefix + fileType + "GONIO_" +
                        "NUM_VALUES";

        // NUM_VALUES, NAMES, UNITS and VALUES are all written under the full batch and file-type
        // prefix.
        header.putInt(NUM_VALUES_JDTREK_KWD, axes.length);

        final String NAMES_JDTREK_KWD =
                batchPrefix + fileType + "GONIO_" +
                        "NAMES";

        header.putStringArray(NAMES_JDTREK_KWD, names);

        final String UNITS_JDTREK_KWD =
                batchPrefix + fileType + "GONIO_" +
                        "UNITS";

        header.putStringArray(UNITS_JDTREK_KWD,
                unitNames);

        // This key has no batch prefix; its value is copied under the batch-prefixed key, and with
        // an empty batch prefix it is written back to the same key.
        final String OLD_VECTORS_JDTREK_KWD =
                fileType + "GONIO_" +
                        "VECTORS";

          /* Check whether there is an unprefixed vectors keyword. If there
           * is then carry it over (prefixing it), otherwise omit it.
           */

        if (header.containsKey(OLD_VECTORS_JDTREK_KWD)) {
            // A DtFormatException while reading the old vectors is swallowed, so no batch-prefixed
            // vectors keyword is written.
            try {
                String value = header.get(OLD_VECTORS_JDTREK_KWD);
                header.put(batchPrefix + OLD_VECTORS_JDTREK_KWD, value);
            } catch (DtFormatException e) {
            }
        }

        final String DESCRIPTION_JDTREK_KWD =
                batchPrefix + fileType + "GONIO_" +
                        "DESCRIPTION";

        final String VALUES_JDTREK_KWD =
                batchPrefix + fileType + "GONIO_" +
                        "VALUES";

        // The values are written before the links are created, so writing them cannot trigger any
        // link created here.
        header.putBigDecimalArray(VALUES_JDTREK_KWD, values);

       /* set up linkages to the header */

        for (int i = 0; i < axes.length; i++)
            new GonioLink(header, VALUES_JDTREK_KWD, i,
                    gonioState, axes[i]);
    }

    /**
     * Binds one axis of a GonioState to one element of a header array keyword, and passes changes
     * in both directions.
     */
    public static class GonioLink extends Link {
        private final GonioState gonioState;
        private final Axis axis;

        public GonioLink(DtHeader header,
                         String keyword,
                         int offset,
                         GonioState gonioState,
                         Axis axis) {
            super(header, keyword, offset);
            this.gonioState = gonioState;
            this.axis = axis;
            // The listener receives every property change of the state; gonioChanged keeps only
            // the events for this axis.
            gonioState.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent e) {
                    gonioChanged(e);
                }
            });
        }

        private void gonioChanged(PropertyChangeEvent e) {
            // Only events whose property name equals the axis name pass; the new value's
            // toString() is stored in this link's array element.
            if (!e.getPropertyName().equals(axis.getName()))
                return;
        /* just store the value in the header */
            setInHeader(e.getNewValue().toString());
                               // store it as a string
        }

        /**
         * The header string is turned into a position through the AxisPosition string constructor,
         * then set on the state.
         */
        protected void headerChanged(String value) {
            gonioState.setPosition(axis,
                    new AxisPosition(value));
        }
    }

    /**
     * Creates a link between a header keyword (possibly delimited
     * array) and an object.
     */
    public abstract static class Link {
        private final DtHeader header;
        private final String[] keywords;
        /**
         * A GonioLink maps one keyword to the index of its element within that keyword's delimited
         * array.
         */
        private final Map indices;  // String (keyword) -> Integer (index)

            /**
             * Header keyword with array index.
             */

        public Link(DtHeader header,
                    String keyword,
                    int index) {
            this.header = header;
            keywords = new String[]{keyword};
            indices = new HashMap();
            indices.put(keyword, new Integer(index));
            // The listener is registered for this keyword only, so changes to other header keys
            // never reach this link.
            header.addPropertyChangeListener(keyword,
                    new PropertyChangeListener() {
                        public void propertyChange(PropertyChangeEvent e) {
                            headerChanged(e);
                        }
                    });
        }

        /**
         * A mapped keyword is read as a string array and only this link's element is passed on. An
         * index past the array's end, or a read failure, is printed and no update is made.
         */
        private void headerChanged(PropertyChangeEvent e) {
            String propertyName = e.getPropertyName();
            if (indices.containsKey(propertyName)) {
                Integer indI = (Integer) indices.get(propertyName);
                try {
                    String[] values =
                            header.getStringArray(propertyName);
                    if (indI.intValue() >= values.length)
                        throw new DtFormatException("Unexpected length for keyword " +
                                propertyName);
                    headerChanged(values[indI.intValue()]);
                } catch (DtFormatException ex) {
                    ex.printStackTrace();
                }
            } else {      /* just get it directly */
                // A keyword with no index entry is passed on as its whole value.
                try {
                    headerChanged(header.get(propertyName));
                } catch (DtFormatException ex) {
                    ex.printStackTrace();
                }
            }
        }

        /**
         * Subclasses turn the header string into their own object's value.
         */
        abstract protected void headerChanged(String value);

        /**
         * Store the value in the header (note: does not set up
         * property change listeners).
         */

        protected void setInHeader(String value) {
            // Each keyword is read as a whole array, one element is replaced and the array is
            // written back; for example "10 20 30" with index 1 and value "25" becomes "10 25 30".
            for (int i = 0; i < keywords.length; i++) {
                String propertyName = keywords[i];
                if (indices.containsKey(propertyName)) {
                    Integer indI = (Integer) indices.get(propertyName);
                    try {
                        String[] values =
                                header.getStringArray(propertyName);
                        if (indI.intValue() >= values.length)
                            throw new DtFormatException("Unexpected length for keyword " +
                                    propertyName);
                        values[indI.intValue()] = value;
                        header.putStringArray(propertyName, values);
                    } catch (DtFormatException ex) {
                        ex.printStackTrace();
                    }
                } else {      /* just store it directly */
                    header.put(propertyName, value);
                }
            }
        }
    }
}
