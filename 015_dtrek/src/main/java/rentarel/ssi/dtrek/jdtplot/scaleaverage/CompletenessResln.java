/*
 * Completeness-by-resolution table with an inverted domain axis that shows only Shell, Cumul and
 * <Mult> by default; each line drops two leading tokens and the rest are reordered into columns.
 */
package rentarel.ssi.dtrek.jdtplot.scaleaverage;

import java.util.StringTokenizer;

public class CompletenessResln extends ScaleAverageDataset {
    
    public static final String TITLE = "Completeness vs Resolution";
    public CompletenessResln() {
        super(TITLE, "Resolution", "Completeness",
                new String[] {"Shell", "Cumul", "<Mult>", "Calc Unique", 
                    "Num Obs", "Num Rejs", "Num Mults", "Num Single", "Num Unique"
                }, true);

        setSeriesVisible("Calc Unique", false);
        setSeriesVisible("Num Obs", false);
        setSeriesVisible("Num Rejs", false);
        setSeriesVisible("Num Mults", false);
        setSeriesVisible("Num Single", false);
        setSeriesVisible("Num Unique", false);
    }
    
    protected void skipTokens(StringTokenizer st) {
        st.nextToken();
        st.nextToken();
    }
    
    /**
     * Token 0 is x; tokens 1 to 6 go to columns 4 to 9, token 7 to column 3 (<Mult>), and tokens 8
     * and 9 to Shell and Cumul.
     */
    protected int getParseColIdx(int dataColumn) {
        int parseCol = dataColumn;
        if (dataColumn > 0) {
            parseCol = dataColumn + 3;
        }
        if (dataColumn == 7) {
            parseCol = 3;
        }
        if (dataColumn > 7) {
            parseCol = dataColumn - 7;
        }
        return parseCol;
    }
}
