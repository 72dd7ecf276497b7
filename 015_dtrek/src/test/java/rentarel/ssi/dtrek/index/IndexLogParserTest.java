/*
 * Feeds a fixed dtindex log to IndexLogParser and checks what its listener receives. The log has a
 * solution table, a prompt line, an orientation table and a final crystal listing. A listener
 * records every event in arrival order, and the test expects exactly one event per listing, in
 * that order.
 */
package rentarel.ssi.dtrek.index;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class IndexLogParserTest {

    /**
     * The tables are whitespace-separated columns. Solution 2 is in space group 16, orientation 2
     * has Rot1 -135, and the final listing repeats group 16 with cell edges 59, 77 and 92.5.
     */
    private static final String LOG =
        "dtindex: d*TREK stand-in\n"
        + "Solution  Residual  SpaceGroup  Cent    Volume         a         b         c     alpha      beta     gamma\n"
        + "-----------------------------------------------------------------------------------------------------------\n"
        + "       1     0.100           1     P  421000.0    59.000    77.000    92.500    90.000    90.000    90.000\n"
        + "       2     0.200          16     P  421000.0    59.000    77.000    92.500    90.000    90.000    90.000\n"
        + "\n"
        + "Enter solution number to use (<Enter> for 2): \n"
        + "Orientation  Residual      Rot1      Rot2      Rot3         a         b         c     alpha      beta     gamma\n"
        + "-------------------------------------------------------------------------------------------------------------\n"
        + "          1     0.200    45.000     0.000     0.000    59.000    77.000    92.500    90.000    90.000    90.000\n"
        + "          2     0.400  -135.000     0.000     0.000    59.000    77.000    92.500    90.000    90.000    90.000\n"
        + "\n"
        + "Final crystal parameters\n"
        + "SpaceGroup         a         b         c     alpha      beta     gamma\n"
        + "        16    59.000    77.000    92.500    90.000    90.000    90.000\n";

    /**
     * The solution and orientation tables and the final crystal reach the listener, as the prompt
     * dialogs and the Index Output view take them.
     */
    @Test
    public void listingsAreParsed() throws Exception {
        final List<IndexLogEvent> events = new ArrayList<IndexLogEvent>();
        // Reads the log from memory using the platform default charset; the text is plain ASCII.
        IndexLogParser parser = new IndexLogParser(new ByteArrayInputStream(LOG.getBytes()));
        parser.addLogListener(new IndexLogListener() {
            public void solutionsFound(IndexLogEvent event) {
                events.add(event);
            }

            public void orientationsFound(IndexLogEvent event) {
                events.add(event);
            }

            public void finalListing(IndexLogEvent event) {
                events.add(event);
            }
        });
        parser.parse();
        // An empty task on the event dispatch thread, so any listener calls queued there before it
        // have run before the events are counted.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
        assertEquals(3, events.size());
        Solution[] solutions = events.get(0).getSolutions();
        assertEquals(2, solutions.length);
        // Solution numbers are compared as strings, and orientation numbers as ints.
        assertEquals("2", solutions[1].getNumber());
        assertEquals(16, solutions[1].getCrystal().getSpaceGroup().getNumber());
        assertEquals(92.5, solutions[1].getCrystal().getUnitCell().getC(), 1e-9);
        OrientSolution[] orientations = events.get(1).getOrientations();
        assertEquals(2, orientations[1].getNumber());
        assertEquals(-135, orientations[1].getOrientation().getRot1(), 1e-9);
        assertEquals(16, events.get(2).getCrystal().getSpaceGroup().getNumber());
        assertEquals(77, events.get(2).getCrystal().getUnitCell().getB(), 1e-9);
    }
}
