/*
 * Stand-in for dtreflnmerge of the d*TREK program suite, which can't be had here: joins reflection
 * lists into one.
 */
package dtrek.standin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * dtreflnmerge in1.ref in2.ref ... out.ref
 */
public class DtReflnMerge {
    public static void main(String[] args) {
        Dt.main("dtreflnmerge", args, new Dt.Body() {
            public void run(String[] a) throws Dt.Failure, IOException {
                if (a.length < 3) {
                    throw new Dt.Failure("bad arguments: usage: dtreflnmerge in.ref in.ref ... out.ref");
                }
                List<Dt.Refln> all = new ArrayList<Dt.Refln>();
                for (int i = 0; i < a.length - 1; i++) {
                    List<Dt.Refln> refs = Dt.readRefs(Dt.input(a[i]));
                    Dt.out(a[i] + ": " + refs.size() + " reflections");
                    all.addAll(refs);
                }
                Dt.writeRefs(all, new File(a[a.length - 1]));
                Dt.out(all.size() + " reflections written to " + a[a.length - 1]);
            }
        });
    }
}
