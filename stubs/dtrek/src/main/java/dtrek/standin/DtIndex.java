/*
 * Stand-in for dtindex of the d*TREK program suite, which can't be had here: derives a cell from the
 * d-spacings of the found spots, lists solutions and orientations (asking for one with -prompt) and
 * writes dtindex.head.
 */
package dtrek.standin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * dtindex header reflnfile [-sigma s | -fraction f] [-maxcell l] [-spacegroup n] [-diffs] [-deice]
 * [-maxresid r] [-beamcheck] [-reso ...] [-prompt]
 */
public class DtIndex {
    private static final int[] GROUPS = {1, 3, 16};
    private static final String[] SYSTEMS = {"triclinic", "monoclinic", "orthorhombic"};

    public static void main(String[] args) {
        Dt.main("dtindex", args, new Dt.Body() {
            public void run(String[] a) throws Dt.Failure, IOException {
                if (a.length < 2 || a[0].startsWith("-") || a[1].startsWith("-")) {
                    throw new Dt.Failure("bad arguments: usage: dtindex header reflnfile [options]");
                }
                Map<String, String> header = Dt.readHeader(Dt.input(a[0]));
                List<Dt.Refln> refs = Dt.readRefs(Dt.input(a[1]));
                double sigma = Dt.number(a, "-sigma", 1, 0);
                double fraction = Dt.number(a, "-fraction", 1, 1);
                double maxCell = Dt.number(a, "-maxcell", 1, Double.MAX_VALUE);
                double maxResid = Dt.number(a, "-maxresid", 1, 3);
                int spaceGroup = (int) Dt.number(a, "-spacegroup", 1, 0);
                boolean prompt = Dt.has(a, "-prompt");

                List<Dt.Refln> used = new ArrayList<Dt.Refln>();
                for (Dt.Refln r : refs) {
                    if (r.f[1] <= 0 || r.f[0] / r.f[1] >= sigma) {
                        used.add(r);
                    }
                }
                int keep = (int) Math.ceil(used.size() * Math.min(1, fraction));
                used = used.subList(0, keep);
                Dt.out("Reflections used for indexing: " + used.size() + " of " + refs.size());
                // In this stub the cell comes from three d-spacings, with all angles 90, whereas
                // dtindex fits a lattice to the spot positions in reciprocal space.
                double[] cell = cell(used);
                if (cell == null) {
                    throw new Dt.Failure("too few reflections to index");
                }
                if (Math.max(cell[0], Math.max(cell[1], cell[2])) > maxCell) {
                    throw new Dt.Failure("no cell with all lengths below " + maxCell);
                }
                double volume = cell[0] * cell[1] * cell[2];

                List<Integer> solutions = new ArrayList<Integer>();
                for (int i = 0; i < GROUPS.length; i++) {
                    // The residual here comes from a fixed formula of the solution's place in
                    // GROUPS and the number of reflections, not from how well a lattice fits the
                    // spots as in dtindex.
                    if ((spaceGroup == 0 || spaceGroup == GROUPS[i]) && residual(i, used.size()) <= maxResid) {
                        solutions.add(i);
                    }
                }
                if (spaceGroup != 0 && solutions.isEmpty()) {
                    solutions.add(-1);
                }
                if (solutions.isEmpty()) {
                    throw new Dt.Failure("no solution with a residual below " + maxResid);
                }
                Dt.out("");
                Dt.out("Solution  Residual  SpaceGroup  Cent    Volume         a         b         c     alpha      beta     gamma");
                Dt.out("-----------------------------------------------------------------------------------------------------------");
                for (int n = 0; n < solutions.size(); n++) {
                    int s = solutions.get(n);
                    Dt.out(String.format("%8d  %8.3f  %10d  %4s  %8.1f  %s", n + 1, residual(s, used.size()),
                            group(s, spaceGroup), "P", volume, cellText(cell)));
                }
                Dt.out("");
                int chosen = solutions.size();
                if (prompt) {
                    chosen = choose("Enter solution number to use (<Enter> for " + chosen + "): ", chosen, solutions.size());
                }
                int s = solutions.get(chosen - 1);
                Dt.out("Solution " + chosen + " selected: " + (s == -1 ? "given space group" : SYSTEMS[s]));

                double rot1 = azimuth(used);
                // Only the first angle is set in this stub, from one spot's azimuth, and the other
                // two are always 0, whereas dtindex derives a full crystal orientation.
                double[][] orient = {{rot1, 0, 0}, {rot1 + 180 > 180 ? rot1 - 180 : rot1 + 180, 0, 0}};
                Dt.out("");
                Dt.out("Orientation  Residual      Rot1      Rot2      Rot3         a         b         c     alpha      beta     gamma");
                Dt.out("-------------------------------------------------------------------------------------------------------------");
                for (int i = 0; i < orient.length; i++) {
                    Dt.out(String.format("%11d  %8.3f  %8.3f  %8.3f  %8.3f  %s", i + 1, residual(s, used.size()) * (i + 1),
                            orient[i][0], orient[i][1], orient[i][2], cellText(cell)));
                }
                Dt.out("");
                int o = 1;
                if (prompt) {
                    o = choose("Enter orientation number to use (<Enter> for 1): ", 1, orient.length);
                }

                Dt.out("");
                Dt.out("Final crystal parameters");
                Dt.out("SpaceGroup         a         b         c     alpha      beta     gamma");
                Dt.out(String.format("%10d  %s", group(s, spaceGroup), cellText(cell)));
                header.put("CRYSTAL_UNIT_CELL", Dt.format(cell));
                header.put("CRYSTAL_SPACEGROUP", String.valueOf(group(s, spaceGroup)));
                header.put("CRYSTAL_ORIENT_ANGLES", Dt.format(orient[o - 1]));
                Dt.writeHeader(header, new File("dtindex.head"));
                Dt.out("Header written to dtindex.head");
            }
        });
    }

    private static int group(int solution, int spaceGroup) {
        return solution == -1 ? spaceGroup : GROUPS[solution];
    }

    /** Higher symmetry fits the spots less closely. */
    private static double residual(int solution, int numReflns) {
        return 0.05 + 1.0 / numReflns + 0.1 * Math.max(0, solution);
    }

    private static int choose(String question, int def, int max) throws IOException, Dt.Failure {
        String reply = Dt.ask(question);
        if (reply == null) {
            return def;
        }
        try {
            int n = Integer.parseInt(reply);
            if (n >= 1 && n <= max) {
                return n;
            }
        } catch (NumberFormatException e) {
        }
        throw new Dt.Failure("invalid choice " + reply);
    }

    /** a, b, c from the three longest distinct d-spacings (2% apart), angles 90; null with too few. */
    static double[] cell(List<Dt.Refln> refs) {
        List<Double> d = new ArrayList<Double>();
        int res = Dt.field("fResolution");
        for (Dt.Refln r : refs) {
            if (r.f[res] < 900) {
                d.add(r.f[res]);
            }
        }
        Collections.sort(d, Collections.reverseOrder());
        List<Double> axes = new ArrayList<Double>();
        for (Double v : d) {
            if (axes.isEmpty() || axes.get(axes.size() - 1) > v * 1.02) {
                axes.add(v);
            }
            if (axes.size() == 3) {
                return new double[] {axes.get(2), axes.get(1), axes.get(0), 90, 90, 90};
            }
        }
        return null;
    }

    /** The direction (degrees) of the strongest spot around the image centre of the spots. */
    private static double azimuth(List<Dt.Refln> refs) {
        double cx = 0, cy = 0;
        Dt.Refln best = refs.get(0);
        for (Dt.Refln r : refs) {
            cx += r.f[2] / refs.size();
            cy += r.f[3] / refs.size();
            if (r.f[0] > best.f[0]) {
                best = r;
            }
        }
        return Math.toDegrees(Math.atan2(best.f[3] - cy, best.f[2] - cx));
    }

    static String cellText(double[] cell) {
        return String.format("%8.3f  %8.3f  %8.3f  %8.3f  %8.3f  %8.3f", cell[0], cell[1], cell[2], cell[3], cell[4], cell[5]);
    }
}
