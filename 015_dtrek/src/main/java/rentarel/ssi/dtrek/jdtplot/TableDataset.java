/*
 * Holds a table of numeric rows, kept sorted by their first value, and serves it both as a
 * JFreeChart XY dataset and as a Swing table model. Column 0 of each row is the shared x value and
 * the other columns are series, each read through a Series object that returns raw or scaled
 * numbers from the current rows. The XY view shows only the series in the visible list, in
 * declaration order, while the table view always shows every column. Rows come in through setRows,
 * addRow or a subclass's readTable; each change sorts or inserts in order, recomputes scaled
 * values when scaling is supported, and drops the cached x array used by getRow.
 */
package rentarel.ssi.dtrek.jdtplot;

import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import org.jfree.data.xy.AbstractXYDataset;

import rentarel.ssi.core.util.ArrayMath;
import rentarel.ssi.core.util.ListenerList;

public class TableDataset extends AbstractXYDataset implements TableModel {

    private final String name;
    private final String xaxisName;
    private final String yaxisName;
    private final String[] seriesNames;
    private final boolean invertDomainAxis;

    /**
     * Kept sorted ascending by each row's first value by setRows and addRow; addRow's insertion
     * search and getRow's binary search depend on this order.
     */
    private Row[] rows = new Row[0];
    /**
     * One entry per series column, filled by updateScaled only while scaling is supported.
     */
    private final ArrayMath.SimpleStatistics[] stats;

    /**
     * Maps each series name to its Series and is unmodifiable after construction; with duplicate
     * names the later Series wins here while both stay in the visible list.
     */
    protected final Map seriesMap;
    /**
     * Series shown through the XY interface, kept in orderIndex order; XY series indexes are
     * positions in this list, not table columns.
     */
    private final ArrayList visibleSeries;

    private boolean supportsScaled = false;
    private boolean scaled = false;

    private final ListenerList modelListeners = new ListenerList();

    public TableDataset(String name, String xaxisName, String yaxisName, String[] seriesNames) {
        this(name, xaxisName, yaxisName, seriesNames, false);
    }

    public TableDataset(String name, String xaxisName, String yaxisName, String[] seriesNames, boolean invertDomainAxis) {
        this.name = name;
        this.xaxisName = xaxisName;
        this.yaxisName = yaxisName;
        // Copied so that later changes to the caller's array do not alter the column names.
        this.seriesNames = seriesNames.clone();
        this.invertDomainAxis = invertDomainAxis;
        
        stats = new ArrayMath.SimpleStatistics[seriesNames.length];
        visibleSeries = new ArrayList(seriesNames.length);
        
        HashMap seriesMap = new HashMap();
        // orderIndex and colIndex are both the declaration position, so every series starts
        // visible in column order.
        for (int i=0; i < seriesNames.length; i++) {
            Series series = new Series(seriesNames[i], i, i);
            seriesMap.put(seriesNames[i], series);
            visibleSeries.add(series);
        }
        this.seriesMap = Collections.unmodifiableMap(seriesMap);
    }

    public void readTable(LineNumberReader reader) throws IOException {
        throw new UnsupportedOperationException();
    }

    public String getName() { return name; }
    public boolean getInvertDomainAxis() { return invertDomainAxis; }

    /**
     * Must be turned on before rows are loaded or added: updateScaled runs only from setRows and
     * addRow, so turning it on later leaves the scaled values unfilled until the next row change.
     */
    public void setSupportsScaled(boolean newVal) {
        supportsScaled = newVal;
    }
    public void setScaled(boolean newVal) {
        scaled = newVal;
    }
    public boolean isScaled() {
        if (!supportsScaled) {
            return false;
        }
        else {
            return scaled;
        }
    }
    
    public String getXAxisName() {
        return xaxisName;
    }
    public String getYAxisName() {
        return yaxisName;
    }
    
    public String[] getAllSeriesNames() {
        return seriesNames.clone();
    }
    /**
     * The declaration position is also the table column minus one; an unknown name gives -1.
     */
    public int getSeriesIndex(String seriesName) {
        Series series = (Series) seriesMap.get(seriesName);
        if (series == null) {
            return -1;
        }
        else {
            return series.orderIndex;
        }
    }
    /**
     * Unknown names are ignored; re-adding a series sorts the list by orderIndex, so a series
     * hidden and shown again returns to its declared slot instead of the end.
     */
    public void setSeriesVisible(String seriesName, boolean visible) {
        Series series = (Series) seriesMap.get(seriesName);
        if (series == null) {
            return;
        }
        if (visible) {
            if (!visibleSeries.contains(series)) {
                visibleSeries.add(series);
                Collections.sort(visibleSeries);
            }
        }
        else {
            visibleSeries.remove(series);
        }
    }
    /**
     * An unknown name looks up null, which the list never holds, so the answer is false.
     */
    public boolean isSeriesVisible(String seriesName) {
        Series series = (Series) seriesMap.get(seriesName);
        return visibleSeries.contains(series);
    }
    
    /**
     * Copies and sorts the given rows by x, then recomputes scaled values and clears the getRow
     * cache.
     */
    protected void setRows(Row[] newVal) {
        rows = newVal.clone();
        Arrays.sort(rows);
        
        updateScaled();
        domainValues = null;
    }
    
    public void addRow(Row row) {
        // With no equal x value, binarySearch returns -(insertion point)-1; for x values [1, 3, 5]
        // and a new row at 4 it returns -3, which becomes index 2 and yields [1, 3, 4, 5].
        int idx = Arrays.binarySearch(rows, row);
        if (idx < 0) {
            idx = 0 - idx - 1;
        }

        Row[] tmp = rows;
        rows = new Row[rows.length + 1];
        System.arraycopy(tmp, 0, rows, 0, idx);
        rows[idx] = row;
        System.arraycopy(tmp, idx, rows, idx + 1, tmp.length - idx);

        updateScaled();
        domainValues = null;
    }
    
    /**
     * For each series column, gathers its raw values over all rows and stores (value - getAverage)
     * * 10 / (2 * getStdDev) from ArrayMath.getStatistics in each row's scaledValues, i.e. five
     * units per standard deviation; average 10, deviation 2 and value 14 give 4 * 2.5 = 10.
     */
    private void updateScaled() {
        if (!supportsScaled) {
            return;
        }
        int numRows = rows.length;
        for (int i=0; i < seriesNames.length; i++) {
            Double[] vals = new Double[numRows];
            for (int ii=0; ii < numRows; ii++) {
                vals[ii] = rows[ii].values[i];
            }
            stats[i] = ArrayMath.getStatistics(vals);
            double avg = stats[i].getAverage();
            double stdDev = stats[i].getStdDev();
            for (int ii=0; ii < numRows; ii++) {
                double origVal = vals[ii].doubleValue();
                rows[ii].scaledValues[i] = new Double((origVal - avg) * (10.0 / (2.0 * stdDev)));
            }
        }
    }
    
    /**
     * Copies the x column and the named series row by row through Series.getY, so scaled values
     * are copied while the scaled flag is set; the subset keeps the domain-axis inversion but
     * starts with scaling support off. An unknown name throws IllegalArgumentException, checked
     * inside the row loop, so it is only raised when there is at least one row.
     */
    public TableDataset createSubset(String name, String xaxisName, String yaxisName, String[] ySeriesNames) {
        TableDataset subset = new TableDataset(name, xaxisName, yaxisName, ySeriesNames, invertDomainAxis);
        int numRows = getRowCount();
        int numSeries = ySeriesNames.length;
        for (int r=0; r < numRows; r++) {
            Double[] rowVals = new Double[numSeries+1];
            rowVals[0] = (Double) getX(0, r);
            for (int c=0; c < numSeries; c++) {
                if (getSeriesIndex(ySeriesNames[c]) == -1) {
                    throw new IllegalArgumentException(ySeriesNames[c] + " is not a series in this dataset");
                }
                rowVals[c+1] = (Double) ((Series) seriesMap.get(ySeriesNames[c])).getY(r);
            }
            subset.addRow(new Row(rowVals));
        }
        
        return subset;
    }
    
    // =========================================================================
    // XYDataset INTERFACE METHODS
    // =========================================================================
    
    public int getSeriesCount() {
        // Counts visible series only; the series arguments below are positions in the visible
        // list.
        return visibleSeries.size();
    }

    public String getSeriesName(int series) {
        return ((Series) visibleSeries.get(series)).name;
    }

    /**
     * Every series has one item per row.
     */
    public int getItemCount(int series) {
        return rows.length;
    }

    /**
     * The series argument is ignored because all series share the row's first value as x.
     */
    public Number getX(int series, int item) {
        return rows[item].firstValue;
    }

    public Number getY(int series, int item) {
        return ((Series) visibleSeries.get(series)).getY(item);
    }

    // =========================================================================
    // TableModel INTERFACE METHODS
    // =========================================================================

    public int getRowCount() { return rows.length; }
    /**
     * Column 0 is the x value, followed by every declared series, hidden ones included.
     */
    public int getColumnCount() { return seriesNames.length + 1; }
    public String getColumnName(int column) {
        if (column == 0) { 
            return xaxisName;
        }
        else {
            return seriesNames[column - 1];
        }
    }
    public Class getColumnClass(int column) { return Object.class; } 
    public boolean isCellEditable(int row, int col) { return false; }
    public Object getValueAt(int row, int column) {
        if (column == 0) {
            return getX(0, row);
        }
        else {
            // Looked up by name through seriesMap rather than the visible list, so hidden series
            // still appear in the table.
            return ((Series) seriesMap.get(seriesNames[column - 1])).getY(row);
        }
    }
    public void setValueAt(Object obj, int row, int column) {
        throw new UnsupportedOperationException();
    }
    
    public void addTableModelListener(TableModelListener lsnr) { modelListeners.add(lsnr); }
    public void removeTableModelListener(TableModelListener lsnr) { modelListeners.remove(lsnr); }
    
    // =========================================================================
    // UTILITY METHODS
    // =========================================================================
    
    // Domain values cached for the binary search in getRow; reset when rows change
    private double[] domainValues = null;
    /**
     * Returns Arrays.binarySearch over the rows' x values: the row index on an exact match,
     * otherwise -(insertion point)-1, so x values [1, 2, 3] and 2.5 give -3.
     */
    public int getRow(double xValue) {
        int rowCount = getRowCount();
        if (domainValues == null) {
            domainValues = new double[rowCount];
            for (int i=0; i < rowCount; i++) {
                domainValues[i] = getX(0, i).doubleValue();
            }
        }
        
        int idx = Arrays.binarySearch(domainValues, xValue);
        if (idx < 0) {
            return idx;
        }
        else {
            return idx;
        }
    }
    /**
     * Scans visible series in order and returns the position of the first whose value at this row
     * equals yValue exactly, or -1.
     */
    public int getSeries(int row, double yValue) {
        int seriesCount = getSeriesCount();
        for (int i=0; i < seriesCount; i++) {
            if (yValue == getYValue(i, row)) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Reads one column of the enclosing dataset's current rows; orderIndex sets its place in the
     * visible list and colIndex picks the slot in each Row.
     */
    protected class Series implements Comparable {
        private final String name;
        private final int orderIndex;
        private final int colIndex;
        
        public Series(String name, int orderIndex, int colIndex) {
            this.name = name;
            this.orderIndex = orderIndex;
            this.colIndex = colIndex;
        }
        
        /**
         * Returns the scaled slot while the enclosing dataset's scaled flag is set, otherwise the
         * raw value.
         */
        public Number getY(int item) {
            if (scaled) {
                return rows[item].scaledValues[colIndex];
            }
            else {
                return rows[item].values[colIndex];
            }
        }
        
        /**
         * Subtracting two non-negative array positions cannot overflow, so the difference gives
         * the declaration order.
         */
        public int compareTo(Object o) {
            return this.orderIndex - ((Series) o).orderIndex;
        }        
    }
    
    /**
     * One table row: index 0 of the given array is the x value and the rest, in order, are the
     * series columns, so at least two entries are required.
     */
    protected static class Row implements Comparable {
        private final Double firstValue;
        private final Double[] values;
        private final Double[] scaledValues;
        
        public Row(Double[] values) {
            if (values == null || values.length < 2) {
                throw new IllegalArgumentException();
            }
            
            firstValue = values[0];
            this.values = new Double[values.length - 1];
            System.arraycopy(values, 1, this.values, 0, this.values.length);
            
            scaledValues = new Double[values.length];
        }
        
        /**
         * Rows are ordered by x value alone.
         */
        public int compareTo(Object obj) {
            return this.firstValue.compareTo(((Row) obj).firstValue);
        }
    }
}
