/*
 * Reads the same short reflection file text several ways with Reflnlist. It checks the field
 * header, the metadata lines, sorting, half-open sub-ranges and the per-reflection
 * ReflnTableModel. It also checks that a non-numeric value in an integer column is refused with a
 * DtFormatException.
 */
package rentarel.ssi.jdtrektools.refln;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

import rentarel.ssi.jdtrektools.DtFormatException;

/**
 * A reflection list read from the text of a .ref file and shown in its table model.
 */
public class ReflnlistTest {

    /**
     * The counts 3 2 1 announce three integer, two float and one string field, named on the next
     * six lines. The braced block gives three metadata lines, and the data keep a CRLF ending and
     * a blank line, neither of which may become a reflection.
     */
    static final String REF = "3 2 1\nnH\nnK\nnL\nfIntensity\nfSigmaI\nsTag\n"
            + "{\nDTFIND_FRACTION_SATURATED_SPOTS=0.25;\n}\n"
            + "1 0 0 100.5 3.0 a\n"
            + "2 1 0 900.0 9.0 b\r\n"
            + "\n"
            + "1 1 1 50.0 2.0 c\n";

    @Test
    public void listIsReadSortedAndShown() throws Exception {
        // Sorted by fIntensity, largest first, so r[0] is the 900.0 reflection.
        Reflnlist list = Reflnlist.createReverseSorted(new ByteArrayInputStream(REF.getBytes()), "fIntensity");
        ReflnlistHeader header = list.getHeader();
        assertEquals(6, header.getNumFields());
        assertEquals(3, header.getMetadata().length);
        assertEquals("DTFIND_FRACTION_SATURATED_SPOTS=0.25;", header.getMetadata()[1]);
        assertEquals(3, list.size());

        Refln[] r = list.toArray();
        assertEquals(900.0f, r[0].getFloat(header.getField("fIntensity")), 0);
        assertEquals("c", r[2].getString(header.getField("sTag")));

        ReflnTableModel model = new ReflnTableModel(header, r[0]);
        assertEquals(6, model.getRowCount());
        // One row per field: column 0 holds the name and column 1 the value of r[0], whose K is 1.
        assertEquals("nK", model.getValueAt(1, 0));
        assertEquals(new Integer(1), model.getValueAt(1, 1));
        assertEquals("b", model.getValueAt(5, 1));

        Reflnlist byH = Reflnlist.createSorted(new ByteArrayInputStream(REF.getBytes()), "nH");
        // The H values are 1, 2 and 1, so two results show the range takes 1 and leaves out 2;
        // likewise the intensity range takes 50 and 100.5 but not 900.
        assertEquals(2, byH.subSet(1, 2).size());
        assertEquals(2, list.subSet(50f, 900f).size());
    }

    @Test(expected = DtFormatException.class)
    public void badReflectionIsRefused() throws Exception {
        Reflnlist.create(new ByteArrayInputStream((REF + "3 x 0 1.0 1.0 d\n").getBytes()));
    }
}
