/*
 * Stand-in for dtmultistrategy of the d*TREK program suite, which can't be had here: splits the
 * rotation range into two scans sized by the crystal symmetry, completeness and speed asked for,
 * and writes them to dtmultistrategy.head as S1_ and S2_ scans.
 */
package dtrek.standin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * dtmultistrategy header -rot min max -cmin completeness -scale factor [-rmin redundancy]
 * [-prev reflnfile] [-reso ...] [-autodist n [-distlimits min max] | -distance d]
 */
public class DtMultiStrategy {
    public static void main(String[] args) {
        Dt.main("dtmultistrategy", args, new Dt.Body() {
            public void run(String[] a) throws Dt.Failure, IOException {
                if (a.length < 1 || a[0].startsWith("-")) {
                    throw new Dt.Failure("bad arguments: usage: dtmultistrategy header -rot min max [options]");
                }
                Map<String, String> header = Dt.readHeader(Dt.input(a[0]));
                if (!header.containsKey("CRYSTAL_UNIT_CELL")) {
                    throw new Dt.Failure("the header has no crystal: index first");
                }
                double[] rotation = Dt.numbers(header, "SCAN_ROTATION", null);
                String axis = header.get("SCAN_ROTATION_AXIS_NAME");
                if (rotation == null || rotation.length < 10 || axis == null) {
                    throw new Dt.Failure("the header has no scan");
                }
                double rotMin = Dt.number(a, "-rot", 1, 0);
                double rotMax = Dt.number(a, "-rot", 2, 360);
                double cmin = Dt.number(a, "-cmin", 1, 99);
                double scale = Dt.number(a, "-scale", 1, 1);
                double rmin = Dt.number(a, "-rmin", 1, 0);
                if (Dt.has(a, "-prev")) {
                    // In this stub the -prev file is only checked for existence and is never read.
                    Dt.input(Dt.value(a, "-prev", 1, null));
                }
                if (rotMax <= rotMin) {
                    throw new Dt.Failure("bad arguments: -rot " + rotMin + " " + rotMax);
                }
                int sg = (int) Dt.numbers(header, "CRYSTAL_SPACEGROUP", new double[] {1})[0];
                int symmetry = sg == 1 || sg == 2 ? 1 : sg <= 15 ? 2 : 4;
                double width = rotation[2] > 0 ? rotation[2] : 1;
                // The scan length comes from this formula, not from predicting which reflections
                // each rotation range would measure, as dtmultistrategy does.
                double total = Math.min(rotMax - rotMin, (rotMax - rotMin) * cmin / 100 / symmetry * (0.5 + scale / 2)
                        * Math.max(1, rmin));
                int images = Math.max(1, (int) Math.ceil(total / 2 / width));

                String det = header.containsKey("DETECTOR_NAMES") ? header.get("DETECTOR_NAMES") : "";
                if (Dt.has(a, "-distance")) {
                    setLast(header, det + "GONIO_VALUES", Dt.number(a, "-distance", 1, 0));
                }
                int axisIndex = axisIndex(header, axis);
                String selected = "";
                double cumulative = 0;
                int firstImage = 1;
                for (int n = 1; n <= 2; n++) {
                    double start = rotMin + (n - 1) * (rotMax - rotMin) / 2;
                    double end = start + images * width;
                    double[] rot = rotation.clone();
                    rot[0] = start;
                    rot[1] = end;
                    rot[2] = width;
                    String p = "S" + n + "_";
                    header.put(p + "SCAN_ROTATION", Dt.format(rot));
                    header.put(p + "SCAN_SEQ_INFO", firstImage + " 1 " + images);
                    header.put(p + "SCAN_ROTATION_AXIS_NAME", axis);
                    for (String key : new ArrayList<String>(header.keySet())) {
                        if (key.startsWith("CRYSTAL_GONIO_")) {
                            header.put(p + key, header.get(key));
                        }
                    }
                    if (axisIndex != -1) {
                        double[] values = Dt.numbers(header, "CRYSTAL_GONIO_VALUES", null);
                        values[axisIndex] = start;
                        header.put(p + "CRYSTAL_GONIO_VALUES", Dt.format(values));
                    }
                    selected += (n > 1 ? " " : "") + n;
                    firstImage += images;
                    cumulative += 100 * images * width * symmetry / (rotMax - rotMin);
                    Dt.out("Scan Solution " + n);
                    Dt.out("  Axis         = " + axis);
                    Dt.out("  Start        = " + String.format("%.3f", start));
                    Dt.out("  End          = " + String.format("%.3f", end));
                    Dt.out("  Width        = " + String.format("%.3f", width));
                    Dt.out("  Images       = " + images);
                    Dt.out("  Completeness = " + String.format("%.1f", Math.min(100, cumulative)));
                    Dt.out("  Redundancy   = " + String.format("%.2f", Math.max(1, cumulative / 100)));
                    Dt.out("  Time         = " + String.format("%.1f", rot[3] * images));
                    Dt.out("");
                }
                header.put("SCAN_SEQ_SELECTED", selected);
                Dt.writeHeader(header, new File("dtmultistrategy.head"));
                Dt.out("Header written to dtmultistrategy.head");
            }
        });
    }

    private static int axisIndex(Map<String, String> header, String axis) {
        String names = header.get("CRYSTAL_GONIO_NAMES");
        if (names != null) {
            StringTokenizer st = new StringTokenizer(names);
            for (int i = 0; st.hasMoreTokens(); i++) {
                if (st.nextToken().equalsIgnoreCase(axis)) {
                    return i;
                }
            }
        }
        return -1;
    }

    private static void setLast(Map<String, String> header, String key, double value) {
        double[] values = Dt.numbers(header, key, null);
        if (values != null) {
            values[values.length - 1] = value;
            header.put(key, Dt.format(values));
        }
    }
}
