/*
 * Stand-in for dtfind of the d*TREK program suite, which can't be had here: finds the spots on the
 * images of the header's SCAN_TEMPLATE and writes them to dtfind.ref (or the -ref file).
 */
package dtrek.standin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * dtfind header -seq start end [-seq ...] [-sigma s] [-min m] [-filter f] [-nosaturated] [-reso ...]
 * [-rank] [-ref file]
 */
public class DtFind {
    public static void main(String[] args) {
        Dt.main("dtfind", args, new Dt.Body() {
            public void run(String[] a) throws Dt.Failure, IOException {
                if (a.length < 1 || a[0].startsWith("-")) {
                    throw new Dt.Failure("bad arguments: usage: dtfind header -seq start end [options]");
                }
                File headerFile = Dt.input(a[0]);
                Map<String, String> header = Dt.readHeader(headerFile);
                List<int[]> seqs = Dt.sequences(a);
                if (seqs.isEmpty()) {
                    throw new Dt.Failure("bad arguments: no -seq given");
                }
                double sigma = Dt.number(a, "-sigma", 1, 5);
                double min = Dt.number(a, "-min", 1, 0);
                int filter = (int) Dt.number(a, "-filter", 1, 3);
                List<Dt.Refln> refs = find(header, headerFile, seqs, sigma, min, filter, Dt.has(a, "-nosaturated"));
                File out = new File(Dt.value(a, "-ref", 1, "dtfind.ref"));
                Dt.writeRefs(refs, out);
                Dt.out("Total spots found: " + refs.size());
                Dt.out("Spots written to " + out.getPath());
                if (Dt.has(a, "-rank")) {
                    Dt.out("Rank: spots per image " + refs.size() / count(seqs));
                }
            }
        });
    }

    static int count(List<int[]> seqs) {
        int n = 0;
        for (int[] s : seqs) {
            n += s[1] - s[0] + 1;
        }
        return n;
    }

    /** Spots of all images of the sequences, with hkl 0 0 0 and the image number as batch. */
    static List<Dt.Refln> find(Map<String, String> header, File headerFile, List<int[]> seqs,
            double sigma, double min, int filter, boolean noSaturated) throws IOException, Dt.Failure {
        List<Dt.Refln> refs = new ArrayList<Dt.Refln>();
        for (int[] s : seqs) {
            for (int n = s[0]; n <= s[1]; n++) {
                Dt.Image img = new Dt.Image(Dt.imageFile(header, headerFile, n));
                double[] g = Dt.geometry(img.header, img.width, img.height);
                List<double[]> spots = Dt.findSpots(img, sigma, min, filter, noSaturated);
                Dt.out("Image " + img.file.getName() + ": " + spots.size() + " spots");
                for (double[] spot : spots) {
                    double[] f = new double[Dt.FLOAT_FIELDS.length];
                    f[0] = spot[2];
                    f[1] = spot[3];
                    f[2] = spot[0];
                    f[3] = spot[1];
                    f[4] = spot[0];
                    f[5] = spot[1];
                    f[6] = img.rotMid();
                    f[7] = img.rotWidth();
                    f[8] = Dt.resolution(g, spot[0], spot[1]);
                    refs.add(new Dt.Refln(new int[3], f, String.valueOf(n)));
                }
            }
        }
        return refs;
    }
}
