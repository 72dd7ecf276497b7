/*
 * Feeds a fixed dtcell log through LaueLogParser and records the events its listener receives,
 * then checks the Laue results table in the one results event. The empty invokeAndWait runs before
 * the assertions. It waits until every task already queued on the Swing event-dispatch thread has
 * run, so listener calls posted there have reached the lists. Only the results and reindex
 * callbacks are recorded. The other two callbacks are left empty.
 */
package rentarel.ssi.dtrek.laue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Test;

import rentarel.ssi.corex.crystal.Laue;

public class LaueLogParserTest {

    /**
     * The table has three data rows. The "selected with" line names 2/m, which the test expects as
     * the selected class, and the last line is the reindexing question that must produce exactly
     * one reindex prompt.
     */
    private static final String LOG =
        "dtcell: d*TREK stand-in\n"
        + "   Laue Unique Latt       Uniq   Nidx   Calc    Obs   Rraw    Rscl  Inc  Pass\n"
        + "          axis                          mult   mult\n"
        + "-------------------------------------------------------------------------------\n"
        + "     -1      -    P         12      0   1.67   1.67  0.010 [0.010]    Y     Y\n"
        + "    2/m      b    P          9      0   2.22   2.22  0.030 [0.030]    Y     Y\n"
        + "    mmm      -    P          6      0   3.33   3.33  0.400 [0.400]    Y     N\n"
        + "\n"
        + "2/m selected with Rmerge of 0.030\n"
        + "Reindexing is recommended for Laue class 2/m.\n";

    /**
     * The Laue table with the selected class, and the reindexing question, reach the prompt.
     */
    @Test
    public void resultsAndQuestionsAreParsed() throws Exception {
        final List<LaueLogEvent> results = new ArrayList<LaueLogEvent>();
        final List<LaueLogEvent> reindex = new ArrayList<LaueLogEvent>();
        LaueLogParser parser = new LaueLogParser(new ByteArrayInputStream(LOG.getBytes()));
        parser.addLogListener(new LaueLogListener() {
            public void resultsFound(LaueLogEvent event) {
                results.add(event);
            }

            public void reindexPrompt(LaueLogEvent event) {
                reindex.add(event);
            }

            public void changeCellPrompt(LaueLogEvent event) {
            }

            public void writeReindexed(LaueLogEvent event) {
            }
        });
        parser.parse();
        // Waits for the event-dispatch thread to work off its queue, so events the parser posted
        // there are counted.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
        assertEquals(1, results.size());
        assertEquals(1, reindex.size());
        ResultsTable table = results.get(0).getResults();
        assertEquals(3, table.getRowCount());
        // Compared by identity: the parsed selection must be the Laue constant itself, not an
        // equal copy.
        assertSame(Laue.L_2overM, table.getSelected());
    }
}
