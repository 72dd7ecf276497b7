/*
 * Stand-in for dtscaleaverage of the d*TREK program suite, which can't be had here: averages the
 * integrated reflections by index, prints Rmerge and completeness tables by resolution and by batch,
 * and writes the averaged list and dtscaleaverage.head.
 */
package dtrek.standin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * dtscaleaverage header reflnfile [options] outreflnfile
 */
public class DtScaleAverage {
    private static final String LINE = "-------------------------------------------------------------------------------------------";
    private static final int RES = Dt.field("fResolution");

    public static void main(String[] args) {
        Dt.main("dtscaleaverage", args, new Dt.Body() {
            public void run(String[] a) throws Dt.Failure, IOException {
                if (a.length < 3 || a[0].startsWith("-") || a[1].startsWith("-") || a[a.length - 1].startsWith("-")) {
                    throw new Dt.Failure("bad arguments: usage: dtscaleaverage header reflnfile [options] outreflnfile");
                }
                Map<String, String> header = Dt.readHeader(Dt.input(a[0]));
                List<Dt.Refln> refs = Dt.readRefs(Dt.input(a[1]));
                if (refs.isEmpty()) {
                    throw new Dt.Failure("no reflections in " + a[1]);
                }
                double[] cell = Dt.numbers(header, "CRYSTAL_UNIT_CELL", new double[] {10, 10, 10, 90, 90, 90});
                Map<String, List<Dt.Refln>> byIndex = group(refs);

                List<Dt.Refln> sorted = new ArrayList<Dt.Refln>(refs);
                Collections.sort(sorted, new Comparator<Dt.Refln>() {
                    public int compare(Dt.Refln x, Dt.Refln y) {
                        return Double.compare(y.f[RES], x.f[RES]);
                    }
                });
                int shells = Math.min(5, sorted.size());
                Dt.out("");
                Dt.out("Rmerge vs Resolution");
                Dt.out(LINE);
                Dt.out("  Resolution     Avg.    Num   Num  <Mult> <I/sig> <I/sig> <ChiSq>  Rmerge  Rmerge");
                Dt.out("    range      Counts    Obs  Rejs          unavg     avg           Shell   Cumul");
                Dt.out(LINE);
                List<List<Dt.Refln>> shellRefs = new ArrayList<List<Dt.Refln>>();
                List<Dt.Refln> cumul = new ArrayList<Dt.Refln>();
                double low = 99.99;
                for (int i = 0; i < shells; i++) {
                    List<Dt.Refln> shell = sorted.subList(i * sorted.size() / shells, (i + 1) * sorted.size() / shells);
                    shellRefs.add(shell);
                    cumul.addAll(shell);
                    double high = shell.get(shell.size() - 1).f[RES];
                    double[] st = stats(shell);
                    // Rejection counts are always 0 and ChiSq always 1.0 in this stub, because no
                    // observation is tested as an outlier, whereas dtscaleaverage rejects outliers
                    // and reports a chi-squared computed from the data.
                    Dt.out(String.format("%8.2f - %5.2f %7.0f %6d %5d %7.2f %7.1f %7.1f %7.2f %7.3f %7.3f", low, high,
                            st[0], shell.size(), 0, st[1], st[2], st[3], 1.0, rmerge(shell), rmerge(cumul)));
                    low = high;
                }
                Dt.out(LINE);

                Dt.out("");
                Dt.out("Completeness vs Resolution");
                Dt.out(LINE);
                Dt.out("  Resolution      Calc     Num   Num    Num    Num    Num  <Mult>  Compl   Compl");
                Dt.out("    range       Unique     Obs  Rejs  Mults Single Unique          Shell   Cumul");
                Dt.out(LINE);
                low = 99.99;
                double volume = cell[0] * cell[1] * cell[2];
                int cumUnique = 0;
                double cumCalc = 0;
                for (List<Dt.Refln> shell : shellRefs) {
                    double high = shell.get(shell.size() - 1).f[RES];
                    // The expected unique count ignores the cell angles and the space group: half
                    // the reciprocal-shell volume times a*b*c. For a 10 Å cube and a shell from
                    // 99.99 to 2 Å it gives 2/3·π·1000·(1/8 − ~0) ≈ 262, so completeness here
                    // differs from dtscaleaverage's, which counts the unique reflections of the
                    // space group.
                    double calc = Math.max(1, 2.0 / 3 * Math.PI * volume * (1 / Math.pow(high, 3) - 1 / Math.pow(low, 3)));
                    Map<String, List<Dt.Refln>> g = group(shell);
                    int singles = 0;
                    for (List<Dt.Refln> l : g.values()) {
                        singles += l.size() == 1 ? 1 : 0;
                    }
                    cumUnique += g.size();
                    cumCalc += calc;
                    Dt.out(String.format("%8.2f - %5.2f %7.0f %7d %5d %6d %6d %6d %7.2f %6.1f %7.1f", low, high, calc,
                            shell.size(), 0, g.size() - singles, singles, g.size(), (double) shell.size() / g.size(),
                            Math.min(100, 100 * g.size() / calc), Math.min(100, 100 * cumUnique / cumCalc)));
                    low = high;
                }
                Dt.out(LINE);

                Map<Integer, List<Dt.Refln>> byBatch = new TreeMap<Integer, List<Dt.Refln>>();
                for (Dt.Refln r : refs) {
                    Integer b = Integer.valueOf(r.batch.replaceAll("[^0-9]", "0"));
                    if (!byBatch.containsKey(b)) {
                        byBatch.put(b, new ArrayList<Dt.Refln>());
                    }
                    byBatch.get(b).add(r);
                }
                Dt.out("");
                Dt.out("Rmerge vs Batch");
                Dt.out(LINE);
                Dt.out("   Batch     Avg.    Num   Num   Num    Num <I/sig> <ChiSq>  Rmerge  Rmerge");
                Dt.out("      ID   Counts    Obs  Rejs Ovlps Single                  Batch   Cumul");
                Dt.out(LINE);
                cumul.clear();
                for (Map.Entry<Integer, List<Dt.Refln>> e : byBatch.entrySet()) {
                    List<Dt.Refln> batch = e.getValue();
                    cumul.addAll(batch);
                    double[] st = stats(batch);
                    Dt.out(String.format("%8d %8.0f %6d %5d %5d %6d %7.1f %7.2f %7.3f %7.3f", e.getKey(), st[0],
                            batch.size(), 0, 0, singles(batch, byIndex), st[3], 1.0, rmerge(batch, byIndex), rmerge(cumul)));
                }
                Dt.out(LINE);

                Dt.out("");
                Dt.out("Reflections in input file");
                Dt.out(LINE);
                Dt.out("   Batch    Scale        B    Num    Num    Num    Num    Num");
                Dt.out("      ID   factor   factor   Refs   exc.   rejs  Ovlps Single");
                Dt.out(LINE);
                double mean = stats(refs)[0];
                for (Map.Entry<Integer, List<Dt.Refln>> e : byBatch.entrySet()) {
                    List<Dt.Refln> batch = e.getValue();
                    // The scale factor is only printed, as the mean intensity of all reflections
                    // over the batch mean, with the batch mean floored at 1. No intensity is
                    // multiplied by it and B is always 0, unlike dtscaleaverage, which refines
                    // per-batch scale and B factors and applies them before averaging.
                    Dt.out(String.format("%8d %8.4f %8.3f %6d %6d %6d %6d %6d", e.getKey(), mean / Math.max(1, stats(batch)[0]),
                            0.0, batch.size(), 0, 0, 0, singles(batch, byIndex)));
                }
                Dt.out(LINE);

                List<Dt.Refln> averaged = new ArrayList<Dt.Refln>();
                for (List<Dt.Refln> l : byIndex.values()) {
                    double[] f = l.get(0).f.clone();
                    f[0] = stats(l)[0];
                    f[1] = f[1] / Math.sqrt(l.size());
                    averaged.add(new Dt.Refln(l.get(0).hkl, f, l.get(0).batch));
                }
                Dt.writeRefs(averaged, new File(a[a.length - 1]));
                Dt.out("");
                Dt.out(averaged.size() + " unique reflections written to " + a[a.length - 1]);
                header.put("DTSCALEAVERAGE_RMERGE", String.format("%.3f", rmerge(refs)));
                Dt.writeHeader(header, new File("dtscaleaverage.head"));
            }
        });
    }

    static Map<String, List<Dt.Refln>> group(List<Dt.Refln> refs) {
        Map<String, List<Dt.Refln>> g = new LinkedHashMap<String, List<Dt.Refln>>();
        for (Dt.Refln r : refs) {
            if (!g.containsKey(r.key())) {
                g.put(r.key(), new ArrayList<Dt.Refln>());
            }
            g.get(r.key()).add(r);
        }
        return g;
    }

    /** Mean intensity, multiplicity, mean I/sigma unaveraged and averaged. */
    static double[] stats(List<Dt.Refln> refs) {
        double sum = 0, isig = 0;
        for (Dt.Refln r : refs) {
            sum += r.f[0];
            isig += r.f[1] > 0 ? r.f[0] / r.f[1] : 0;
        }
        int unique = group(refs).size();
        double mult = (double) refs.size() / unique;
        return new double[] {sum / refs.size(), mult, isig / refs.size(), isig / refs.size() * Math.sqrt(mult)};
    }

    static double rmerge(List<Dt.Refln> refs) {
        return rmerge(refs, group(refs));
    }

    /** sum |I - <I>| / sum I over the given reflections, with <I> from their whole index group. */
    static double rmerge(List<Dt.Refln> refs, Map<String, List<Dt.Refln>> groups) {
        double diff = 0, sum = 0;
        for (Dt.Refln r : refs) {
            List<Dt.Refln> g = groups.get(r.key());
            if (g.size() > 1) {
                double mean = stats(g)[0];
                diff += Math.abs(r.f[0] - mean);
                sum += Math.abs(r.f[0]);
            }
        }
        return sum > 0 ? diff / sum : 0;
    }

    static int singles(List<Dt.Refln> refs, Map<String, List<Dt.Refln>> groups) {
        int n = 0;
        for (Dt.Refln r : refs) {
            n += groups.get(r.key()).size() == 1 ? 1 : 0;
        }
        return n;
    }
}
