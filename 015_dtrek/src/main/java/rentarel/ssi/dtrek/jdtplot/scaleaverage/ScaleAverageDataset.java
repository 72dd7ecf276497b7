/*
 * Parses a whitespace-separated text table into rows, one per line, until a line starting with
 * "--"; subclasses choose how many leading tokens to drop and which column each following token
 * fills.
 */
package rentarel.ssi.dtrek.jdtplot.scaleaverage;

import java.io.IOException;
import java.io.LineNumberReader;
import java.util.LinkedList;
import java.util.StringTokenizer;

import rentarel.ssi.dtrek.jdtplot.TableDataset;

public class ScaleAverageDataset extends TableDataset {
    public ScaleAverageDataset(String name, String xaxisName, String yaxisName, String[] seriesNames) {
        super(name, xaxisName, yaxisName, seriesNames);
    }
    public ScaleAverageDataset(String name, String xaxisName, String yaxisName, String[] seriesNames, boolean invertDomainAxis) {
        super(name, xaxisName, yaxisName, seriesNames, invertDomainAxis);
    }
    
    /**
     * Each line must hold the skipped tokens plus one token per column, x included, and a token
     * that is not a number leaves a null in its slot. The first line needs at least eight
     * characters, and rows end up sorted by x through setRows rather than in line order.
     */
    public void readTable(LineNumberReader lnr) throws IOException {
        int numCols = getColumnCount();
        getName();
        
        String line = lnr.readLine();
        // Split the first line after its eighth character when a '-' sits there
        if (line.charAt(7) == '-') {
            // The '-' stays with the first eight characters and the rest becomes a separate token,
            // so "abcdefg-12" becomes "abcdefg- 12".
            line = line.substring(0, 8) + ' ' + line.substring(8);
        }
        LinkedList rows = new LinkedList();
        do {
            StringTokenizer st = new StringTokenizer(line);
            skipTokens(st);
            
            Double[] rowVals = new Double[numCols];
            for (int i=0; i < numCols; i++) {
                int idx = getParseColIdx(i);
                String s = st.nextToken();
                try {
                    rowVals[idx] = new Double(s);
                }
                catch (NumberFormatException ne) {
                    rowVals[idx] = null;
                }
            }
            rows.add(new Row(rowVals));
            line = lnr.readLine();
        } while (!line.startsWith("--"));

        setRows((Row[]) rows.toArray(new Row[rows.size()]));
    }
    
    /**
     * By default no tokens are dropped before the columns.
     */
    protected void skipTokens(StringTokenizer st) {    
    }
    // Maps the position of a token in the line to its column in the row
    protected int getParseColIdx(int dataColumn) {
        // Overrides must send each token to a distinct slot, since an unfilled slot stays null.
        return dataColumn;
    }
}
