/*
 * Rmerge-by-resolution table with an inverted domain axis, built only through create, which picks
 * one of two nine-series layouts; only Shell and Cumul start visible.
 */
package rentarel.ssi.dtrek.jdtplot.scaleaverage;

import java.util.StringTokenizer;

import rentarel.ssi.dtrek.jdtplot.TableDataset;

public class RmergeResln extends ScaleAverageDataset {
    
    public static final String TITLE = "Rmerge vs Resolution";
    public static final String CHI_RESLN_TITLE = "<ChiSq> vs Resolution";
    /**
     * With Eadd the layout drops Num Obs and appends Eadd, keeping nine series either way, so the
     * token mapping below fits both.
     */
    public static RmergeResln create(boolean hasEadd) {
        if (hasEadd) {
            return new RmergeResln(new String[] {
                    "Shell", "Cumul", "Avg. Counts", "Num Rejs", "<Mult>",
                    "<I/sig unavg>", "<I/sig avg>", "<ChiSq>", "Eadd"
            });
        }
        else {
            return new RmergeResln(new String[] {
                    "Shell", "Cumul", "Avg. Counts", "Num Obs", "Num Rejs", 
                    "<Mult>", "<I/sig unavg>", "<I/sig avg>", "<ChiSq>"
            });
        }
    }
    
    private RmergeResln(String[] seriesNames) {
        super(TITLE, "Resolution", "Rmerge", seriesNames, true);

        // Each layout lacks one of the names hidden here; setSeriesVisible ignores unknown names,
        // so one list serves both layouts.
        setSeriesVisible("Avg. Counts", false);
        setSeriesVisible("Num Obs", false);
        setSeriesVisible("Num Rejs", false);
        setSeriesVisible("<Mult>", false);
        setSeriesVisible("<I/sig unavg>", false);
        setSeriesVisible("<I/sig avg>", false);
        setSeriesVisible("<ChiSq>", false);
        setSeriesVisible("Eadd", false);        
    }
    
    /**
     * The three named series exist in both layouts, so the subset never hits the unknown-name
     * exception.
     */
    public TableDataset createChiSqResln() {
        return createSubset(CHI_RESLN_TITLE, "Resolution", "<ChiSq>", new String[] { "<I/sig avg>", "<I/sig unavg>", "<ChiSq>"});
    }

    protected void skipTokens(StringTokenizer st) {
        st.nextToken();
        st.nextToken();
    }
    /**
     * After two skipped tokens, token 0 is x, tokens 1 to 7 fill columns 3 to 9 and tokens 8 and 9
     * fill Shell and Cumul.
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
