/*
 * Rmerge-by-batch table that shows only Rmerge and Cumul by default and offers a <ChiSq>-by-batch
 * subset; lines start directly with the batch ID.
 */
package rentarel.ssi.dtrek.jdtplot.scaleaverage;

import java.util.StringTokenizer;

import rentarel.ssi.dtrek.jdtplot.TableDataset;

public class RmergeBatch extends ScaleAverageDataset {
    
    public static final String TITLE = "Rmerge vs Batch ID";
    public static final String CHI_BATCH_TITLE = "<ChiSq> vs Batch ID";
    public RmergeBatch() {
        super(TITLE, "Batch ID", "Rmerge",
                new String[] {"Rmerge", "Cumul", "Avg Counts", "Num Obs",
                    "Num Rejs", "Num Ovlps", "Num Single", "<I/sig>", "<ChiSq>"
        });
        
        setSeriesVisible("Avg Counts", false);
        setSeriesVisible("Num Obs", false);
        setSeriesVisible("Num Rejs", false);
        setSeriesVisible("Num Ovlps", false);
        setSeriesVisible("Num Single", false);
        setSeriesVisible("<I/sig>", false);
        setSeriesVisible("<ChiSq>", false);
    }
    
    /**
     * Copies the current <ChiSq>, <I/sig> and Rmerge values into a separate dataset, so later row
     * changes here do not reach it.
     */
    public TableDataset createChiSqBatch() {
        return createSubset(CHI_BATCH_TITLE, "Batch ID", "<ChiSq>", new String[] { "<ChiSq>", "<I/sig>", "Rmerge" });
    }
    
    protected void skipTokens(StringTokenizer st) {
    }
    
    /**
     * Token 0 is x, tokens 1 to 7 fill columns 3 to 9 (Avg Counts to <ChiSq>), and tokens 8 and 9
     * fill Rmerge and Cumul.
     */
    protected int getParseColIdx(int dataColumn) {
        int parseCol = dataColumn;
        if (dataColumn > 0) {
            parseCol = dataColumn + 2;
        }
        if (dataColumn > 7) {
            parseCol = dataColumn - 7;
        }
        return parseCol;
    }
}
