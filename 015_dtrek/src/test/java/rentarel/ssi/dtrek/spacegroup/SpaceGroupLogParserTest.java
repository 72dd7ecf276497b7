/*
 * Parses a fixed space group table from a dtcell log and checks that exactly one table prompt
 * event arrives, carrying every row and the proposed group. The empty invokeAndWait waits for
 * tasks already queued on the event-dispatch thread, so events posted there are recorded before
 * the assertions.
 */
package rentarel.ssi.dtrek.spacegroup;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class SpaceGroupLogParserTest {

    /**
     * Rows hold groups 3, 4 and 5 in that order, and the closing prompt proposes group 4.
     */
    private static final String LOG =
        "dtcell: d*TREK stand-in\n"
        + " Number     Name Presentation Centricity  Frequency\n"
        + "---------------------------------------------------\n"
        + "      3       P2           P2   acentric      100.0\n"
        + "      4      P21          P21   acentric      100.0\n"
        + "      5       C2           C2   acentric       55.0\n"
        + "\n"
        + "<Enter)  Select spacegroup 4\n";

    /**
     * The space group table and the proposed group reach the prompt.
     */
    @Test
    public void tableAndProposalAreParsed() throws Exception {
        final List<SpaceGroupLogEvent> events = new ArrayList<SpaceGroupLogEvent>();
        SpaceGroupLogParser parser = new SpaceGroupLogParser(new ByteArrayInputStream(LOG.getBytes()));
        parser.addLogListener(new SpaceGroupLogListener() {
            public void tablePrompt(SpaceGroupLogEvent event) {
                events.add(event);
            }
        });
        parser.parse();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
        assertEquals(1, events.size());
        ResultsTable table = events.get(0).getResults();
        assertEquals(3, table.getRowCount());
        // Selected comes from the "Select spacegroup 4" prompt line, not from the table rows.
        assertEquals(4, table.getSelected().getNumber());
        // Row index 2 is the third row, group 5, so rows are indexed from zero in table order.
        assertEquals(5, table.getSpaceGroup(2).getNumber());
    }
}
