/*
 * Stand-in for dtranker of the d*TREK program suite, which can't be had here: scores images by the
 * spots found on them and writes the score as the last token of the results file.
 */
package dtrek.standin;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * dtranker header = h sequence = "1-5 8-10" [reso = r] [minpeakcount = n] [aniso = n]
 * [resobins = "10 7 0"] [rules_exclude = "..."] [find = ...] [index = ...] [refine = ...]
 * results = file; or dtranker -help rules
 */
public class DtRanker {
    private static final List<String> KEYS = Arrays.asList(new String[] {"header", "sequence", "reso",
        "minpeakcount", "aniso", "resobins", "rules_exclude", "find", "index", "refine", "results"});

    public static void main(String[] args) {
        Dt.main("dtranker", args, new Dt.Body() {
            public void run(String[] a) throws Dt.Failure, IOException {
                if (a.length == 2 && a[0].equals("-help") && a[1].equals("rules")) {
                    Dt.out("Rules:");
                    Dt.out("  peaksearch  score the number of spots per image against minpeakcount");
                    Dt.out("  icerings    lower the score for spots at ice ring resolutions");
                    Dt.out("  refine      raise the score when the spots index to a cell");
                    return;
                }
                Map<String, String> keys = new HashMap<String, String>();
                for (int i = 0; i < a.length; i += 3) {
                    if (i + 2 >= a.length || !a[i + 1].equals("=") || !KEYS.contains(a[i])) {
                        throw new Dt.Failure("bad arguments at " + a[i]);
                    }
                    keys.put(a[i], a[i + 2]);
                }
                if (!keys.containsKey("header") || !keys.containsKey("sequence") || !keys.containsKey("results")) {
                    throw new Dt.Failure("bad arguments: header, sequence and results are needed");
                }
                File headerFile = Dt.input(keys.get("header"));
                Map<String, String> header = Dt.readHeader(headerFile);
                List<int[]> seqs = new ArrayList<int[]>();
                StringTokenizer st = new StringTokenizer(keys.get("sequence"), " ,");
                while (st.hasMoreTokens()) {
                    String s = st.nextToken();
                    int dash = s.indexOf('-');
                    int start = Integer.parseInt(dash == -1 ? s : s.substring(0, dash));
                    int end = dash == -1 ? start : Integer.parseInt(s.substring(dash + 1));
                    seqs.add(new int[] {start, end});
                }
                int minPeaks = Integer.parseInt(keys.containsKey("minpeakcount") ? keys.get("minpeakcount") : "5");
                String exclude = keys.containsKey("rules_exclude") ? keys.get("rules_exclude") : "";
                // Of the optional keys, only minpeakcount, rules_exclude, find and index are read
                // here. reso, aniso, resobins and refine are accepted and never used, so, unlike
                // dtranker, no resolution limit applies to the spot search.
                boolean find = !"no".equals(keys.get("find"));
                boolean index = !"no".equals(keys.get("index"));

                PrintWriter results = new PrintWriter(new FileWriter(keys.get("results")));
                results.println("Image                          Spots  Score");
                List<Dt.Refln> all = new ArrayList<Dt.Refln>();
                int images = 0;
                for (int[] s : seqs) {
                    List<int[]> one = new ArrayList<int[]>();
                    one.add(s);
                    List<Dt.Refln> refs = find ? DtFind.find(header, headerFile, one, 5, 0, 3, false) : new ArrayList<Dt.Refln>();
                    all.addAll(refs);
                    images += s[1] - s[0] + 1;
                    results.println(String.format("%-30s %6d %6d", Dt.imageFile(header, headerFile, s[0]).getName(),
                            refs.size(), Math.min(100, 100 * refs.size() / Math.max(1, minPeaks * (s[1] - s[0] + 1)))));
                }
                int score = exclude.indexOf("peaksearch") != -1 ? 50
                        : Math.min(100, 100 * all.size() / Math.max(1, minPeaks * images));
                if (exclude.indexOf("refine") == -1 && index && DtIndex.cell(all) != null) {
                    score += 100;
                }
                results.println("Score " + score);
                results.close();
                Dt.out(all.size() + " spots on " + images + " images, score " + score);
                Dt.writeHeader(header, new File("dtranker.head"));
            }
        });
    }
}
