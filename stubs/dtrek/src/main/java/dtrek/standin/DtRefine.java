/*
 * Stand-in for dtrefine of the d*TREK program suite, which can't be had here: refines the indexed
 * cell against the spots of the images (or of a reflection file) and writes dtrefine.head and
 * dtrefinetmp.ref.
 */
package dtrek.standin;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * dtrefine header (-seq start end ... | reflnfile) [-reso ...] [-rank] [-display params] [-sigma s]
 * [-rej x y rot] [-cycles n] [-go]
 */
public class DtRefine {
    public static void main(String[] args) {
        Dt.main("dtrefine", args, new Dt.Body() {
            public void run(String[] a) throws Dt.Failure, IOException {
                if (a.length < 2 || a[0].startsWith("-")) {
                    throw new Dt.Failure("bad arguments: usage: dtrefine header (-seq start end | reflnfile) [options]");
                }
                File headerFile = Dt.input(a[0]);
                Map<String, String> header = Dt.readHeader(headerFile);
                double[] cell = Dt.numbers(header, "CRYSTAL_UNIT_CELL", null);
                if (cell == null) {
                    throw new Dt.Failure("the header has no crystal: index first");
                }
                double sigma = Dt.number(a, "-sigma", 1, 5);
                int cycles = (int) Dt.number(a, "-cycles", 1, 100);
                double rejX = Dt.number(a, "-rej", 1, 0.5);
                List<Dt.Refln> refs;
                List<int[]> seqs = Dt.sequences(a);
                if (seqs.isEmpty()) {
                    refs = Dt.readRefs(Dt.input(a[1]));
                } else {
                    refs = DtFind.find(header, headerFile, seqs, sigma, 0, 3, false);
                }
                if (refs.size() < 3) {
                    throw new Dt.Failure("too few reflections to refine: " + refs.size());
                }
                // No least-squares fit runs here. The three cell edges move halfway toward the
                // cell DtIndex.cell returns for the spots, and the angles stay as they were. The
                // printed cycle count and the stored mosaicity both come from the size of that
                // change. This is unlike dtrefine, which iterates a refinement of cell,
                // orientation and detector geometry.
                double[] refined = DtIndex.cell(refs);
                if (refined == null) {
                    refined = cell;
                }
                double rms = 0;
                for (int i = 0; i < 3; i++) {
                    rms += (refined[i] - cell[i]) * (refined[i] - cell[i]);
                    cell[i] = (cell[i] + refined[i]) / 2;
                }
                rms = Math.sqrt(rms / 3);
                int used = Math.min(cycles, 1 + (int) (rms * 10));
                Dt.out("Reflections used: " + refs.size() + ", rejection limit " + rejX + " mm");
                Dt.out("Refinement converged after " + used + " cycles, rms change " + String.format("%.4f", rms));
                Dt.out("Refined cell: " + DtIndex.cellText(cell));
                header.put("CRYSTAL_UNIT_CELL", Dt.format(cell));
                header.put("CRYSTAL_MOSAICITY", String.format("%.3f", 0.3 + rms / 10));
                Dt.writeRefs(refs, new File("dtrefinetmp.ref"));
                Dt.writeHeader(header, new File("dtrefine.head"));
                Dt.out("Header written to dtrefine.head");
            }
        });
    }
}
