/*
 * Converts between dTrek header keywords and Scan objects, one scan at a time or as a whole
 * Schedule. Reading goes createSchedule or create, then init, which builds a SCAN Rotation, a
 * template and goniometer states from the header and returns a Scan. Writing does the reverse, and
 * a Schedule gives each scan a key prefix by its position. Per-scan prefixes apply only to the
 * rotation, SCAN_SEQ_INFO, axis name and goniometer keys; template, wavelength, zero-offset, mode
 * and detector-option keys are always read unprefixed, so all scans in a header share them.
 */
package rentarel.ssi.jdtrektools;

import java.math.BigDecimal;
import java.util.Iterator;

import rentarel.ssi.core.Status;
import rentarel.ssi.corex.instr.Axis;
import rentarel.ssi.corex.instr.AxisPosition;
import rentarel.ssi.corex.instr.DefaultGonioState;
import rentarel.ssi.corex.instr.GonioState;
import rentarel.ssi.corex.singlextal.Scan;
import rentarel.ssi.corex.singlextal.ScanTemplate;
import rentarel.ssi.corex.singlextal.Schedule;

public class ScanCodec {
    /**
     * These five instances are the only ScanMode values, because its constructor is private, so
     * modes can be compared by identity; the names are the exact strings matched against
     * SCAN_MODE.
     */
    public static final ScanMode eScanModeUnknown = new ScanMode("Scan_Unknown");
    public static final ScanMode eScanModeStillOpen = new ScanMode("Still_Open");
    public static final ScanMode eScanModeStillClosed = new ScanMode("Still_Closed");
    public static final ScanMode eScanModeScanOpen = new ScanMode("Scan_Open");
    public static final ScanMode eScanModeScanClosed = new ScanMode("Scan_Closed");

    public static Schedule createSchedule(DtHeader header) throws DtFormatException {
        final String keyword = "SCAN_SEQ_SELECTED";

        Schedule result = new Schedule();

        if (header.containsKey(keyword)) {
            // Each selected number names one scan: 0 means the unprefixed keys, and any other n
            // means keys prefixed "S<n>_". For example, "0 2" yields two scans, one from the
            // unprefixed keys and one from the "S2_" keys, in that order.
            int[] seqs = header.getIntArray(keyword);
            for (int i = 0; i < seqs.length; i++) {
                if (seqs[i] == 0) result.add(init(header, ""));
                else result.add(init(header, "S" + seqs[i] + "_"));
            }
        } else {
            // Without SCAN_SEQ_SELECTED the schedule holds exactly one scan, read from the
            // unprefixed keys.
            result.add(init(header, ""));
        }

        return result;
    }

    public static Scan create(DtHeader header) throws DtFormatException {
        return init(header, "");
    }

    private static Scan init(DtHeader header, String keyPrefix) throws DtFormatException {
        String key;
        String baseKeyword;

        // The base prefix is empty, so keywords are used literally and only keys joined with
        // keyPrefix change from scan to scan.
        final String prefix = "";

        //Scan rotation info
        Rotation rotation = new Rotation(header, Rotation.SCAN, keyPrefix);

        ScanTemplate template;

        baseKeyword = prefix + "SCAN_TEMPLATE";
        key = baseKeyword;
        // SCAN_TEMPLATE takes precedence over FILENAME; if neither exists the scan cannot be
        // built.
        if (header.containsKey(key)) {
            template = ScanTemplate.createFromTemplate(header.get(key));
        } else {
            baseKeyword = "FILENAME";
            key = baseKeyword;
            if (header.containsKey(key)) {
                template = ScanTemplate.createFromFilename(header.get(key));
            } else {
                throw new DtFormatException("There is no template or filename information in the header");
            }
        }

        int startImageNumber;
        int startSeq; //the sequence # for the starting image
        int step;
        int numImages;

        baseKeyword = prefix + "SCAN_SEQ_INFO";
        key = keyPrefix + baseKeyword;
        if (header.containsKey(key)) {
            // SCAN_SEQ_INFO holds start image, step and image count in that order.
            int[] seqVals = header.getIntArray(key);
            startImageNumber = seqVals[0];
            step = seqVals[1];
            numImages = seqVals[2];
            startSeq = startImageNumber;
        } else {
            // Without SCAN_SEQ_INFO the start number comes from the FILENAME value parsed through
            // the template, or 1 if there is no FILENAME. Step and count become 1, and only a
            // status message is dispatched, so decoding goes on.
            if (header.containsKey("FILENAME")) {
                startSeq = template.getSeqNum(header.get("FILENAME"));
                startImageNumber = startSeq;
            } else {
                startSeq = 1;
                startImageNumber = 1;
            }
            step = 1;
            numImages = 1;
            Status.dispatchMessage("There is no " + key + " keyword in the header");
        }

        BigDecimal wavelength;

        baseKeyword = prefix + "SCAN_WAVELENGTH";
        key = baseKeyword;
        // Only the first wavelength value is kept; a missing keyword gives 0.
        if (header.containsKey(key)) {
            BigDecimal[] waveVals = header.getBigDecimalArray(key);
            wavelength = waveVals[0];
        } else {
            wavelength = new BigDecimal(0);
        }

        int waveMeasured;
        int waveOps;

        baseKeyword = prefix + "SCAN_WAVELENGTH_OPTIONS";
        key = baseKeyword;
        if (header.containsKey(key)) {
            int[] ops = header.getIntArray(key);
            waveMeasured = ops[0];
            waveOps = ops[1];
        } else {
            waveMeasured = 0;
            waveOps = 0;
        }

        BigDecimal[] crysRelZeros;

        baseKeyword = prefix + "SCAN_CRYS_RELZERO";
        key = baseKeyword;
        if (header.containsKey(key)) {
            BigDecimal[] tmp = header.getBigDecimalArray(key);
            // The first value is a count N and the next N values are copied. For example, "2 0.5
            // 1.0" gives [0.5, 1.0]. If fewer than N values follow, System.arraycopy throws.
            int numZeros = tmp[0].intValue();
            crysRelZeros = new BigDecimal[numZeros];
            System.arraycopy(tmp, 1, crysRelZeros, 0, numZeros);
        } else {
            crysRelZeros = new BigDecimal[0];
        }

        BigDecimal[] detRelZeros;

        baseKeyword = prefix + "SCAN_DET_RELZERO";
        key = baseKeyword;
        if (header.containsKey(key)) {
            BigDecimal[] tmp = header.getBigDecimalArray(key);
            int numZeros = tmp[0].intValue();
            detRelZeros = new BigDecimal[numZeros];
            System.arraycopy(tmp, 1, detRelZeros, 0, numZeros);
        } else {
            detRelZeros = new BigDecimal[0];
        }

        ScanMode scanMode;

        baseKeyword = prefix + "SCAN_MODE";
        key = baseKeyword;
        if (header.containsKey(key)) {
            String scanModeValStr = header.get(key);
            // Matching is exact and case-sensitive; any unlisted text throws, while a missing
            // keyword yields eScanModeUnknown.
            if (scanModeValStr.equals(eScanModeStillOpen.getName())) scanMode = eScanModeStillOpen;
            else if (scanModeValStr.equals(eScanModeStillClosed.getName())) scanMode = eScanModeStillClosed;
            else if (scanModeValStr.equals(eScanModeScanOpen.getName())) scanMode = eScanModeScanOpen;
            else if (scanModeValStr.equals(eScanModeScanClosed.getName())) scanMode = eScanModeScanClosed;
            else throw new DtFormatException("Unrecognized value for keyword " + key);
        } else {
            scanMode = eScanModeUnknown;
        }

        String detectorOptions;

        baseKeyword = prefix + "SCAN_DETECTOR_OPTIONS";
        key = baseKeyword;
        if (header.containsKey(key)) {
            detectorOptions = header.get(key);
        } else {
            detectorOptions = "";
        }

        Axis rotAxis;

        baseKeyword = "SCAN_" + "ROTATION_AXIS_NAME";
        key = keyPrefix + baseKeyword;
        // The axis name key is required; without it init throws instead of building a scan.
        if (header.containsKey(key)) {
            String rotName = header.get(key);

            // The crystal goniometer read with this keyPrefix becomes the start state, and the
            // named axis must exist in its configuration.
            GonioState startGonio = GonioCodec.readCrysGonio(header, keyPrefix);
            // Tries the exact name, then all lower case, then the lower-cased name with its first
            // letter upper-cased. For example, "OMEGA" tries "OMEGA", "omega" and then "Omega". An
            // empty name throws.
            rotAxis = startGonio.getGonioConfig().getAxis(rotName);
            if (rotAxis == null) {
                rotAxis = startGonio.getGonioConfig().getAxis(rotName.toLowerCase());
                if (rotAxis == null) {
                    rotName = Character.toUpperCase(rotName.charAt(0)) + rotName.substring(1).toLowerCase();
                    rotAxis = startGonio.getGonioConfig().getAxis(rotName);
                }
            }
            if (rotAxis == null) {
                throw new DtFormatException("The rotation axis " + rotName + "doesn't exist as an axis");
            }

            // The start state puts the rotation axis at the rotation start, and the end state,
            // built from it, puts the same axis at the rotation end.
            startGonio.setPosition(rotAxis, new AxisPosition(rotation.getStart()));

            GonioState endGonio = new DefaultGonioState(startGonio);
            endGonio.setPosition(rotAxis, new AxisPosition(rotation.getEnd()));

            //Prefixed detector values are only read for prefixed scans
            GonioState detGonio;
            // When no prefixed detector GONIO_VALUES key exists, the unprefixed detector values
            // are used even for a prefixed scan.
            if (keyPrefix.length() > 0 && header.containsKey(keyPrefix + GonioCodec.getDetPrefix(header) + "GONIO_VALUES")) {
                detGonio = GonioCodec.readDetGonio(header, keyPrefix);
            } else {
                detGonio = GonioCodec.readDetGonio(header);
            }

            return new Scan(startGonio, endGonio,  detGonio, rotAxis, rotation.getIncrement(), rotation.getTime(),
                            new Integer(startImageNumber), template);
        } else {
            throw new DtFormatException("There is no " + key + " keyword in the header");
        }
    }

    /**
     * Scans are numbered in iteration order: the first is written with no prefix, and scan s with
     * "S<s>_".
     */
    public static void write(Schedule schedule, DtHeader header) throws DtFormatException {
        int s = 0;
        Iterator it = schedule.iterator();
        while (it.hasNext()) {
            final Scan scan = (Scan)it.next();
            if (s == 0) ScanCodec.write(scan, header, "");
            else ScanCodec.write(scan, header, "S" + s + "_");
            s++;
        }
        // For three scans SCAN_SEQ_SELECTED becomes "0 1 2", matching what createSchedule expects.
        // A single scan writes no selection unless the key already exists, and createSchedule then
        // reads one unprefixed scan.
        if (s > 1 || header.containsKey("SCAN_SEQ_SELECTED")) {
            int[] seqs = new int[s];
            for (int i = 0; i < s; i++) seqs[i] = i;
            header.putIntArray("SCAN_SEQ_SELECTED", seqs);
        }
    }

    public static void write(Scan scan, DtHeader header) throws DtFormatException {
        write(scan, header, "");
    }

    public static void write(Scan scan, DtHeader header, String keyPrefix) throws DtFormatException {
        //Scan rotation
        ScanTemplate template = scan.getTemplate();
        int startImage = scan.getStartImageNumber();
        int step = 1;  //Hard-coded.  Not modeled by Scan class
        int numImages = scan.getNumImages();

        // This reads the existing unprefixed SCAN_ROTATION and throws DtFormatException if it is
        // absent. Fields not set below, such as oscillations, dark images, vector, axis name and
        // limits, carry over from the header into the write.
        Rotation rotation = new Rotation(header, Rotation.SCAN);
        rotation.setStart(scan.getStartAngle());
        rotation.setEnd(scan.getEndAngle());
        rotation.setIncrement(scan.getImageWidth());
        rotation.setTime(scan.getExpTime());
        rotation.write(header, keyPrefix);

        //Scan info
        header.put("SCAN_TEMPLATE", template.toString());
        // numImages comes from the scan, while step is always written as 1.
        header.putIntArray(keyPrefix + "SCAN_SEQ_INFO", new int[] {startImage, step, numImages});

        // This runs after rotation.write, so the scan's axis name replaces any name the Rotation
        // wrote under the same key.
        header.put(keyPrefix + "SCAN_" + "ROTATION_AXIS_NAME", scan.getRotAxis().getName());

        //Write out the crys/det values to represent the scan
        GonioCodec.writeCrysGonio(scan.getCrysGonio(), scan.getRotAxis(), header, keyPrefix);
        // The detector goniometer is written with the same keyPrefix, so readDetGonio can find it
        // through the prefixed GONIO_VALUES check in init.
        GonioCodec.writeDetGonio(scan.getDetGonio(), header, keyPrefix);
    }

    public static class ScanMode {
        private final String name;

        private ScanMode(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public String toString() {
            return name;
        }
    }
}
