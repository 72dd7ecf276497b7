/*
 * Checks that Parser turns a dtscaleaverage log into the plot tables jdtplot shows. The log holds
 * four tables: Rmerge and completeness against resolution, Rmerge against batch, and the per-batch
 * scale factors. The first and third tables each give two plots, Rmerge and <ChiSq>, which with
 * completeness and scale factor makes six tables of two rows each. The test writes the log to a
 * temporary file, parses it, and checks names, row counts and one value before and after a series
 * is hidden.
 */
package rentarel.ssi.dtrek.jdtplot;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

public class ParserTest {

    /**
     * Rule line that frames each table's header and body in the log.
     */
    private static final String LINE = "-----------------------------------------------------------------------------";
    private static final String LOG =
        "dtscaleaverage: d*TREK stand-in\n"
        + "Command line: dtscaleaverage dtintegrate.head dtintegrate.ref ScalAveraged.ref\n"
        + "\nRmerge vs Resolution\n" + LINE + "\n"
        + "  Resolution     Avg.    Num   Num  <Mult> <I/sig> <I/sig> <ChiSq>  Rmerge  Rmerge\n"
        + "    range      Counts    Obs  Rejs          unavg     avg           Shell   Cumul\n" + LINE + "\n"
        + "   99.99 - 50.00    1200     10     0    2.00    30.1    42.5    1.00   0.020   0.020\n"
        + "   50.00 - 40.00     900     10     0    2.00    25.0    35.3    1.00   0.040   0.030\n" + LINE + "\n"
        + "\nCompleteness vs Resolution\n" + LINE + "\n"
        + "  Resolution      Calc     Num   Num    Num    Num    Num  <Mult>  Compl   Compl\n"
        + "    range       Unique     Obs  Rejs  Mults Single Unique          Shell   Cumul\n" + LINE + "\n"
        + "   99.99 - 50.00      10      10     0      5      0      5    2.00   50.0    50.0\n"
        + "   50.00 - 40.00      10      10     0      5      0      5    2.00   50.0    50.0\n" + LINE + "\n"
        + "\nRmerge vs Batch\n" + LINE + "\n"
        + "   Batch     Avg.    Num   Num   Num    Num <I/sig> <ChiSq>  Rmerge  Rmerge\n"
        + "      ID   Counts    Obs  Rejs Ovlps Single                  Batch   Cumul\n" + LINE + "\n"
        + "      11     1100     10     0     0      0    40.0    1.00   0.030   0.030\n"
        + "      12     1000     10     0     0      0    38.0    1.00   0.030   0.030\n" + LINE + "\n"
        + "\nReflections in input file\n" + LINE + "\n"
        + "   Batch    Scale        B    Num    Num    Num    Num    Num\n"
        + "      ID   factor   factor   Refs   exc.   rejs  Ovlps Single\n" + LINE + "\n"
        + "      11   0.9500    0.000     10      0      0      0      0\n"
        + "      12   1.0500    0.000     10      0      0      0      0\n" + LINE + "\n";

    /**
     * A dtscaleaverage log gives the six plots of jdtplot, in their display order.
     */
    @Test
    public void scaleAverageLogGivesItsPlots() throws Exception {
        // Parser reads from a file, so the log text goes into a temporary file that is deleted in
        // finally.
        File log = File.createTempFile("dtscaleaverage", ".log");
        try {
            FileWriter w = new FileWriter(log);
            w.write(LOG);
            w.close();
            TableDataset[] tables = Parser.parseFile(log);
            String[] names = {"Rmerge vs Resolution", "<ChiSq> vs Resolution", "Completeness vs Resolution",
                "Rmerge vs Batch ID", "<ChiSq> vs Batch ID", "Scale factor vs Batch ID"};
            assertEquals(names.length, tables.length);
            for (int i = 0; i < names.length; i++) {
                assertEquals(names[i], tables[i].getName());
                assertEquals(2, tables[i].getRowCount());
            }
            // The +1 skips a leading column ahead of the series. The value 0.04 appears in the
            // Shell column only on the 50.00 - 40.00 line, so row 0 of the table is that line.
            assertEquals(0.04, tables[0].getValueAt(0, tables[0].getSeriesIndex("Shell") + 1));
            // A hidden series leaves the table's columns as they are.
            tables[0].setSeriesVisible(tables[0].getAllSeriesNames()[0], false);
            assertEquals(0.04, tables[0].getValueAt(0, tables[0].getSeriesIndex("Shell") + 1));
        } finally {
            log.delete();
        }
    }
}
