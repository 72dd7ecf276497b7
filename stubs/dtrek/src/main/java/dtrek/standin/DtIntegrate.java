/*
 * Stand-in for dtintegrate of the d*TREK program suite, which can't be had here: measures the spots
 * of each image, gives them indices from the cell, leaves out those in ice rings, writes the
 * reflection lists and dtintegrate.head, and shows each image on the display port.
 */
package dtrek.standin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * dtintegrate header -seq start end [-reso ...] [-window w h] [-ref file] [-pad n] [-batch n m]
 * [-batchprefix p] [-profit n m] [-ref_profit file] [-mosaicitymodel m a] [-ellipsoids]
 * [-checkoverlaps f] [-wait s] [-prerefine n] [-prefind n] [-ring min max]... [-socketport port]
 * [-display]
 */
public class DtIntegrate {
    public static void main(String[] args) {
        Dt.main("dtintegrate", args, new Dt.Body() {
            public void run(String[] a) throws Dt.Failure, IOException {
                if (a.length < 1 || a[0].startsWith("-")) {
                    throw new Dt.Failure("bad arguments: usage: dtintegrate header -seq start end [options]");
                }
                File headerFile = Dt.input(a[0]);
                Map<String, String> header = Dt.readHeader(headerFile);
                double[] cell = Dt.numbers(header, "CRYSTAL_UNIT_CELL", null);
                if (cell == null) {
                    throw new Dt.Failure("the header has no crystal: index and refine first");
                }
                List<int[]> seqs = Dt.sequences(a);
                if (seqs.size() != 1) {
                    throw new Dt.Failure("bad arguments: one -seq is needed");
                }
                List<double[]> rings = new ArrayList<double[]>();
                for (int i = 0; i < a.length; i++) {
                    if (a[i].equals("-ring")) {
                        if (i + 2 >= a.length) {
                            throw new Dt.Failure("bad arguments: -ring needs min and max");
                        }
                        double x = Double.parseDouble(a[i + 1]);
                        double y = Double.parseDouble(a[i + 2]);
                        rings.add(new double[] {Math.min(x, y), Math.max(x, y)});
                    }
                }
                String prefix = Dt.value(a, "-batchprefix", 1, "");
                int port = (int) Dt.number(a, "-socketport", 1, 0);
                File refFile = new File(Dt.value(a, "-ref", 1, "dtintegrate.ref"));
                File profitFile = new File(Dt.value(a, "-ref_profit", 1, "dtprofit.ref"));
                List<Dt.Refln> refs = new ArrayList<Dt.Refln>();
                int excluded = 0;
                int[] s = seqs.get(0);
                for (int n = s[0]; n <= s[1]; n++) {
                    Dt.Image img = new Dt.Image(Dt.imageFile(header, headerFile, n));
                    double[] g = Dt.geometry(img.header, img.width, img.height);
                    // In this stub indices come from the spot's offset from the beam centre on a
                    // grid of these steps, with l always 0, whereas dtintegrate predicts
                    // reflections from the refined orientation.
                    double stepX = g[3] * g[4] / (cell[0] * g[2]);
                    double stepY = g[3] * g[4] / (cell[1] * g[2]);
                    int found = 0;
                    for (double[] spot : Dt.findSpots(img, 3, 0, 3, false)) {
                        double res = Dt.resolution(g, spot[0], spot[1]);
                        boolean inRing = false;
                        for (double[] r : rings) {
                            inRing |= res >= r[0] && res <= r[1];
                        }
                        if (inRing) {
                            excluded++;
                            continue;
                        }
                        int h = (int) Math.round((spot[0] - g[0]) / stepX);
                        int k = (int) Math.round((spot[1] - g[1]) / stepY);
                        double[] f = new double[Dt.FLOAT_FIELDS.length];
                        f[0] = spot[2];
                        f[1] = spot[3];
                        f[2] = spot[0];
                        f[3] = spot[1];
                        f[4] = g[0] + h * stepX;
                        f[5] = g[1] + k * stepY;
                        f[6] = img.rotMid();
                        f[7] = img.rotWidth();
                        f[8] = res;
                        refs.add(new Dt.Refln(new int[] {h, k, 0}, f, prefix + n));
                        found++;
                    }
                    Dt.out("IMAGE #: " + n);
                    Dt.out("Name: " + img.file.getPath());
                    Dt.out("Reflections integrated: " + found);
                    Dt.writeRefs(refs, refFile);
                    Dt.writeRefs(refs, profitFile);
                    if (Dt.has(a, "-display") && port > 0) {
                        Dt.display(port, img.file, profitFile);
                    }
                }
                Dt.out(refs.size() + " reflections integrated, " + excluded + " in ice rings left out");
                Dt.out("Reflections written to " + refFile.getPath() + " and " + profitFile.getPath());
                // Here the mosaicity is computed from the -mosaicitymodel arguments alone rather
                // than refined from the images.
                header.put("CRYSTAL_MOSAICITY", String.valueOf(Dt.number(a, "-mosaicitymodel", 1, 1) * 0.3
                        + Dt.number(a, "-mosaicitymodel", 2, 0)));
                Dt.writeHeader(header, new File("dtintegrate.head"));
                Dt.out("Header written to dtintegrate.head");
            }
        });
    }
}
