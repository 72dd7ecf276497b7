/*
 * Stand-in for dtpredict of the d*TREK program suite, which can't be had here: predicts reflection
 * positions on the images from the cell and detector geometry of the header.
 */
package dtrek.standin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * dtpredict header -seq start end [-mosaicity m] [-reso ...] [-out header] [-ref file]
 */
public class DtPredict {
    public static void main(String[] args) {
        Dt.main("dtpredict", args, new Dt.Body() {
            public void run(String[] a) throws Dt.Failure, IOException {
                if (a.length < 1 || a[0].startsWith("-")) {
                    throw new Dt.Failure("bad arguments: usage: dtpredict header -seq start end [options]");
                }
                File headerFile = Dt.input(a[0]);
                Map<String, String> header = Dt.readHeader(headerFile);
                double[] cell = Dt.numbers(header, "CRYSTAL_UNIT_CELL", null);
                if (cell == null) {
                    throw new Dt.Failure("the header has no crystal: index first");
                }
                List<int[]> seqs = Dt.sequences(a);
                if (seqs.isEmpty()) {
                    throw new Dt.Failure("bad arguments: no -seq given");
                }
                double mosaicity = Dt.number(a, "-mosaicity", 1, 0.3);
                List<Dt.Refln> refs = new ArrayList<Dt.Refln>();
                for (int[] s : seqs) {
                    for (int n = s[0]; n <= s[1]; n++) {
                        Dt.Image img = new Dt.Image(Dt.imageFile(header, headerFile, n));
                        refs.addAll(predict(img, cell, String.valueOf(n)));
                    }
                }
                Dt.out("Mosaicity " + mosaicity + ": " + refs.size() + " reflections predicted");
                header.put("CRYSTAL_MOSAICITY", String.valueOf(mosaicity));
                Dt.writeRefs(refs, new File(Dt.value(a, "-ref", 1, "dtpredict.ref")));
                String out = Dt.value(a, "-out", 1, "dtpredict.head");
                Dt.writeHeader(header, new File(out));
                Dt.out("Header written to " + out);
            }
        });
    }

    /** Lattice points h a* + k b* projected onto the detector of one image. */
    static List<Dt.Refln> predict(Dt.Image img, double[] cell, String batch) {
        double[] g = Dt.geometry(img.header, img.width, img.height);
        double stepX = g[3] * g[4] / (cell[0] * g[2]);
        double stepY = g[3] * g[4] / (cell[1] * g[2]);
        List<Dt.Refln> refs = new ArrayList<Dt.Refln>();
        // Predictions here are a flat grid over h and k with l always 0, one point per step across
        // the image, with no crystal orientation or rotation test, unlike dtpredict, which
        // predicts the reflections that each image's rotation range brings into diffraction. The
        // -mosaicity value is only written to the header and changes no prediction.
        for (int h = -(int) (g[0] / stepX); g[0] + h * stepX < img.width; h++) {
            for (int k = -(int) (g[1] / stepY); g[1] + k * stepY < img.height; k++) {
                double x = g[0] + h * stepX;
                double y = g[1] + k * stepY;
                if ((h != 0 || k != 0) && x >= 0 && y >= 0) {
                    double[] f = new double[Dt.FLOAT_FIELDS.length];
                    f[2] = x;
                    f[3] = y;
                    f[4] = x;
                    f[5] = y;
                    f[6] = img.rotMid();
                    f[7] = img.rotWidth();
                    f[8] = Dt.resolution(g, x, y);
                    refs.add(new Dt.Refln(new int[] {h, k, 0}, f, batch));
                }
            }
        }
        return refs;
    }
}
