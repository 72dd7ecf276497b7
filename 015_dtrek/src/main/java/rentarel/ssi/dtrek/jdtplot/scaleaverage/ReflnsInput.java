/*
 * Per-batch table of input reflections parsed in line order with no skipped tokens, which also
 * yields a derived scale-factor-by-batch dataset.
 */
package rentarel.ssi.dtrek.jdtplot.scaleaverage;

public class ReflnsInput extends ScaleAverageDataset {
    
    public static final String SCALE_BATCH_TITLE = "Scale factor vs Batch ID";
    public ReflnsInput() { 
        super("Reflections in Input File",
                "Batch ID", "Reflections", new String[] {
                "Scale Factor", "B Factor", "Num Refs", "Num exc.", "Num rejs", "Num Ovlps", "Num Singles"
        });
    }
    
    /**
     * Builds a new dataset keyed by the same batch IDs, copying Scale Factor and B Factor and
     * adding a rejects percentage; values come from Series.getY, so they are the scaled ones while
     * the scaled flag is set.
     */
    public ScaleAverageDataset createScaleBatch() {
        String name = SCALE_BATCH_TITLE;
        String xaxisName = "Batch ID";
        String yaxisName = "Scale factor";
        String[] seriesNames = new String[] {"Scale Factor", "B Factor", "% Rejects"
        };

        ScaleAverageDataset dataset = 
                new ScaleAverageDataset(name, xaxisName, yaxisName, 
                    seriesNames, getInvertDomainAxis());
        
        int numRows = getRowCount();
        int numSeries = seriesNames.length;
        
        // Looked up once outside the loop; both names are declared by the constructor, so neither
        // lookup is null.
        Series numRejSeries = (Series) seriesMap.get("Num rejs");
        Series numRefSeries = (Series) seriesMap.get("Num Refs");        
        for (int r=0; r < numRows; r++) {
            Double[] rowVals = new Double[numSeries+1];
            
            rowVals[0] = (Double) getX(0, r);
            // The last column is computed from rejected and total reflections
            for (int c=0; c < numSeries-1; c++) {
                if (getSeriesIndex(seriesNames[c]) == -1) {
                    throw new IllegalArgumentException(seriesNames[c] + " is not a series in this dataset");
                }
                rowVals[c+1] = (Double) ((Series) seriesMap.get(seriesNames[c])).getY(r);
            }
            // Num rejs divided by Num Refs, as a percentage: 5 rejects of 200 reflections give 2.5;
            // zero reflections give Infinity or NaN.
            rowVals[numSeries] = 
                new Double(100.0 * numRejSeries.getY(r).doubleValue()/numRefSeries.getY(r).doubleValue());
            dataset.addRow(new Row(rowVals));
        }
        return dataset;
    }
}
