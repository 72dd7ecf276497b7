/*
 * Stand-in for dtcell of the d*TREK program suite, which can't be had here. With -laueonly it merges
 * the reflections under each Laue class and proposes the one of highest symmetry whose Rmerge stays
 * below the limit; with -lauegroup it ranks the space groups of that class by how many reflections
 * meet their centring condition. With -prompt it asks for the choice. Writes dtcell.head.
 */
package dtrek.standin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * dtcell header reflnfile [-anom] [-lauescale n] [-maxresid r] [-maxrmerge max ratio min]
 * -spacegroup 1 -laueonly (-prompt|-noprompt); or dtcell header reflnfile -lauegroup laue
 * (-centric|-acentric) [-rejects n] [-asigma s] (-prompt|-noprompt)
 */
public class DtCell {
    private static final String[] LAUE = {"-1", "2/m", "mmm", "4/m", "4/mmm", "-3", "-3m1", "-31m", "6/m", "6/mmm", "m-3", "m-3m"};
    private static final String[] AXIS = {"-", "b", "-", "c", "c", "c", "c", "c", "c", "c", "-", "-"};
    /** Space groups of each Laue class: number, name, centric (1) or not (0). */
    private static final Object[][][] GROUPS = {
        {{1, "P1", 0}, {2, "P-1", 1}},
        {{3, "P2", 0}, {4, "P21", 0}, {5, "C2", 0}, {10, "P2/m", 1}, {14, "P21/c", 1}, {15, "C2/c", 1}},
        {{16, "P222", 0}, {18, "P21212", 0}, {19, "P212121", 0}, {20, "C2221", 0}, {23, "I222", 0},
            {47, "Pmmm", 1}, {61, "Pbca", 1}, {62, "Pnma", 1}},
        {{75, "P4", 0}, {76, "P41", 0}, {79, "I4", 0}, {83, "P4/m", 1}, {88, "I41/a", 1}},
        {{89, "P422", 0}, {92, "P41212", 0}, {96, "P43212", 0}, {97, "I422", 0}, {123, "P4/mmm", 1}, {139, "I4/mmm", 1}},
        {{143, "P3", 0}, {144, "P31", 0}, {146, "R3", 0}, {147, "P-3", 1}, {148, "R-3", 1}},
        {{150, "P321", 0}, {152, "P3121", 0}, {155, "R32", 0}, {164, "P-3m1", 1}, {166, "R-3m", 1}},
        {{149, "P312", 0}, {151, "P3112", 0}, {162, "P-31m", 1}},
        {{168, "P6", 0}, {173, "P63", 0}, {175, "P6/m", 1}, {176, "P63/m", 1}},
        {{177, "P622", 0}, {182, "P6322", 0}, {191, "P6/mmm", 1}, {194, "P63/mmc", 1}},
        {{195, "P23", 0}, {197, "I23", 0}, {198, "P213", 0}, {200, "Pm-3", 1}, {205, "Pa-3", 1}},
        {{207, "P432", 0}, {211, "I432", 0}, {221, "Pm-3m", 1}, {225, "Fm-3m", 1}, {229, "Im-3m", 1}},
    };

    public static void main(String[] args) {
        Dt.main("dtcell", args, new Dt.Body() {
            public void run(String[] a) throws Dt.Failure, IOException {
                if (a.length < 2 || a[0].startsWith("-") || a[1].startsWith("-")
                        || (Dt.has(a, "-laueonly") == Dt.has(a, "-lauegroup"))) {
                    throw new Dt.Failure("bad arguments: usage: dtcell header reflnfile (-laueonly | -lauegroup laue) [options]");
                }
                Map<String, String> header = Dt.readHeader(Dt.input(a[0]));
                List<Dt.Refln> refs = Dt.readRefs(Dt.input(a[1]));
                if (refs.isEmpty()) {
                    throw new Dt.Failure("no reflections in " + a[1]);
                }
                if (Dt.has(a, "-laueonly")) {
                    laue(a, header, refs);
                } else {
                    spaceGroup(a, header, refs);
                }
                Dt.writeHeader(header, new File("dtcell.head"));
                Dt.out("Header written to dtcell.head");
            }
        });
    }

    private static void laue(String[] a, Map<String, String> header, List<Dt.Refln> refs) throws Dt.Failure, IOException {
        double maxRmerge = Dt.number(a, "-maxrmerge", 1, 0.15);
        boolean anom = Dt.has(a, "-anom");
        Dt.out("");
        Dt.out("   Laue Unique Latt       Uniq   Nidx   Calc    Obs   Rraw    Rscl  Inc  Pass");
        Dt.out("          axis                          mult   mult");
        Dt.out("-------------------------------------------------------------------------------");
        int selected = 0;
        for (int i = 0; i < LAUE.length; i++) {
            List<Dt.Refln> merged = new ArrayList<Dt.Refln>();
            for (Dt.Refln r : refs) {
                merged.add(new Dt.Refln(reduce(r.hkl, i, anom), r.f, r.batch));
            }
            int unique = DtScaleAverage.group(merged).size();
            double rmerge = DtScaleAverage.rmerge(merged);
            boolean pass = rmerge <= maxRmerge;
            if (pass) {
                selected = i;
            }
            // In this stub the Nidx column is always 0, the calculated and observed multiplicities
            // are the same number, the scaled R repeats the raw Rmerge, the lattice is always P
            // and Inc is always Y, whereas dtcell works these values out separately for each Laue
            // class.
            Dt.out(String.format("%7s %6s %4s %10d %6d %6.2f %6.2f %6.3f [%5.3f] %4s %5s", LAUE[i], AXIS[i], "P", unique, 0,
                    (double) refs.size() / unique, (double) refs.size() / unique, rmerge, rmerge, "Y", pass ? "Y" : "N"));
        }
        Dt.out("");
        String laue = LAUE[selected];
        Dt.out(laue + " selected with Rmerge of " + String.format("%.3f", DtScaleAverage.rmerge(refs)));
        if (Dt.has(a, "-prompt")) {
            String reply = Dt.ask("Enter Laue class, unique axis and lattice (<Enter> for " + laue + "): ");
            if (reply != null) {
                laue = reply.split("\\s+")[0];
                if (!Arrays.asList(LAUE).contains(laue)) {
                    throw new Dt.Failure("invalid Laue class " + laue);
                }
            }
            if (!laue.equals("-1") && "1".equals(header.get("CRYSTAL_SPACEGROUP"))) {
                Dt.out("Reindexing is recommended for Laue class " + laue + ".");
                if ("Y".equalsIgnoreCase(Dt.ask("Do you wish to reindex? (Y/N) "))) {
                    // Here the message is printed and the reflections are written with their
                    // indices unchanged, whereas dtcell transforms the indices when it reindexes.
                    Dt.out("Reindexing was done.  The reindexed information should be written to dtcell_reindex.ref");
                    if ("Y".equalsIgnoreCase(Dt.ask("Write the reindexed information? (Y/N) "))) {
                        Dt.writeRefs(refs, new File("dtcell_reindex.ref"));
                    }
                }
            }
        }
        Dt.out("Laue class " + laue + " chosen");
        header.put("CRYSTAL_LAUE", laue);
    }

    private static void spaceGroup(String[] a, Map<String, String> header, List<Dt.Refln> refs) throws Dt.Failure, IOException {
        String laue = Dt.value(a, "-lauegroup", 1, null);
        int l = Arrays.asList(LAUE).indexOf(laue);
        if (l == -1) {
            throw new Dt.Failure("bad arguments: unknown Laue group " + laue);
        }
        int centric = Dt.has(a, "-centric") ? 1 : 0;
        Dt.out("");
        Dt.out(" Number     Name Presentation Centricity  Frequency");
        Dt.out("---------------------------------------------------");
        int proposed = -1;
        double best = -1;
        for (Object[] g : GROUPS[l]) {
            if (((Integer) g[2]).intValue() != centric) {
                continue;
            }
            String name = (String) g[1];
            int ok = 0;
            for (Dt.Refln r : refs) {
                // Only the centring of the group's first letter is tested, so screw-axis and glide
                // absences, which dtcell also weighs when ranking space groups, play no part in
                // this stub.
                ok += allowed(name.charAt(0), r.hkl) ? 1 : 0;
            }
            double frequency = 100.0 * ok / refs.size();
            if (frequency > best) {
                best = frequency;
                proposed = ((Integer) g[0]).intValue();
            }
            Dt.out(String.format("%7d %8s %12s %10s %10.1f", g[0], name, name, centric == 1 ? "centric" : "acentric", frequency));
        }
        Dt.out("");
        Dt.out("<Enter)  Select spacegroup " + proposed);
        int chosen = proposed;
        if (Dt.has(a, "-prompt")) {
            String reply = Dt.ask("Enter the space group number (<Enter> for " + proposed + "): ");
            if (reply != null) {
                try {
                    chosen = Integer.parseInt(reply);
                } catch (NumberFormatException e) {
                    throw new Dt.Failure("invalid space group " + reply);
                }
            }
        }
        Dt.out("Space group " + chosen + " chosen");
        header.put("CRYSTAL_SPACEGROUP", String.valueOf(chosen));
    }

    /** Whether the centring of the lattice letter lets h k l appear. */
    private static boolean allowed(char lattice, int[] hkl) {
        int h = hkl[0], k = hkl[1], l = hkl[2];
        switch (lattice) {
        case 'C':
            return (h + k) % 2 == 0;
        case 'I':
            return (h + k + l) % 2 == 0;
        case 'F':
            return (h + k) % 2 == 0 && (k + l) % 2 == 0;
        case 'R':
            return (-h + k + l) % 3 == 0;
        default:
            return true;
        }
    }

    /** A representative of the indices equivalent to hkl under Laue class i (Friedel mates kept apart with anom). */
    private static int[] reduce(int[] hkl, int i, boolean anom) {
        int[] r = hkl.clone();
        String laue = LAUE[i];
        if (laue.equals("-1")) {
            if (!anom && (r[0] < 0 || (r[0] == 0 && (r[1] < 0 || (r[1] == 0 && r[2] < 0))))) {
                r = new int[] {-r[0], -r[1], -r[2]};
            }
        } else if (laue.equals("2/m")) {
            r = new int[] {Math.abs(r[0]), Math.abs(r[1]), Math.abs(r[2])};
            r[0] = hkl[0] * hkl[2] < 0 ? -r[0] : r[0];
        } else if (laue.equals("mmm") || laue.equals("-3") || laue.equals("-3m1") || laue.equals("-31m")) {
            r = new int[] {Math.abs(r[0]), Math.abs(r[1]), Math.abs(r[2])};
        } else if (laue.equals("m-3") || laue.equals("m-3m")) {
            r = new int[] {Math.abs(r[0]), Math.abs(r[1]), Math.abs(r[2])};
            Arrays.sort(r);
        } else {
            int[] ab = {Math.abs(r[0]), Math.abs(r[1])};
            Arrays.sort(ab);
            r = new int[] {ab[0], ab[1], Math.abs(r[2])};
        }
        return r;
    }
}
