package rentarel.ssi.dtrek.jdtplot;

import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.Logger;

import rentarel.ssi.dtrek.jdtplot.scaleaverage.CompletenessResln;
import rentarel.ssi.dtrek.jdtplot.scaleaverage.ReflnsInput;
import rentarel.ssi.dtrek.jdtplot.scaleaverage.RmergeBatch;
import rentarel.ssi.dtrek.jdtplot.scaleaverage.RmergeResln;
import rentarel.ssi.dtrek.jdtplot.scaleaverage.ScaleAverageDataset;

/**
 * <tt>ParseScaleAverage</tt> is responsible for parsing
 * a dtscaleaverage log.
 * <br>
 * The JDtPlot GUI is designed to show the following graphs in this order:<br>
 * 1 - <tt>Rmerge</tt> vs <tt>Resolution</tt><br>
 * 2 - <tt><ChiSq></tt> vs <tt>Resolution</tt><br>
 * 3 - <tt>Completeness</tt> vs <tt>Resolution</tt><br>
 * 4 - <tt>Rmerge</tt> vs <tt>Batch ID</tt><br>
 * 5 - <tt><ChiSq></tt> vs <tt>Batch ID</tt><br>
 * 6 - <tt>Scale factor</tt> vs <tt>Batch ID</tt><br>
 */
public class ParseScaleAverage {

    /**
     * Parse the given dtScaleAverage log file and return
     * an array of parsed {@link TableDataset}.
     * @param reader an open java.io.LineNumberReader from which to read the file.  Not null.
     * @return the parsed {@link TableDataset}s in the display order listed above
     * @throws java.io.IOException
     */
    public static TableDataset[] parse(LineNumberReader reader) throws IOException, LogFileParseException {
        // block by block parse and accumulation of a list
        boolean isEadd = false;
        // The reader is already past the header lines consumed by Parser.determineType.
        String line = reader.readLine();
        LinkedList tables = new LinkedList();
        while(line != null) {
            String title;
            // Reads until a line ends with the separator. The title is the line just before it. At
            // end of file the outer loop stops.
            do {
                // skip to the "-----" separator; the title is the line just before it
                title = line;
                line = reader.readLine();
            } while(line != null && !line.endsWith(Parser.FLAG));
            
            // create & fill the table from the codified order
            if(line != null) {
                // skip next 3 lines (header) keeping track of Eadd column
                for(int i = 0; i < 3; i++) {
                    line = reader.readLine();
                    // Only the second header line of the Rmerge vs Resolution table decides the
                    // Eadd variant. The flag is read only by createDataset for that title.
                    if(title.startsWith("Rmerge vs Resolution") && i == 1) {
                        isEadd = line.indexOf("Eadd") != -1;
                    }
                }
                // Unknown titles give null. Their rows are then skipped by the next separator
                // search instead of being read as a table.
                TableDataset table = createDataset(title, isEadd);
                if(table != null) {
                    tables.add(table);
                    // readTable consumes the table's rows from the shared reader, so the next
                    // search starts after this table.
                    table.readTable(reader);
                    // dtScaleAverage derivation rules if this table is the primary
                    if(table instanceof RmergeResln) {
                        // Derived tables are built from the primary's rows, so this must follow
                        // readTable.
                        tables.add(((RmergeResln)table).createChiSqResln());
                    } else if(table instanceof RmergeBatch) {
                        tables.add(((RmergeBatch)table).createChiSqBatch());
                    } else if(table instanceof ReflnsInput) {
                        tables.add(((ReflnsInput)table).createScaleBatch());
                        // The input-reflections table only feeds the scale-factor table and is not
                        // displayed.
                        tables.remove(table); // don't need this guy
                    }
                }
            }
        }
        // fix creation order into show order
        Collections.sort(tables, new SAComparator());
        return (TableDataset[])tables.toArray(new TableDataset[tables.size()]);
    }
    
    /**
     * Brute force determination of the correct dataset type
     * for the given table header.
     * @param title
     * @param isEadd
     * @return the subclass type for table whose declaration heading is <tt>title</tt>
     */
    private static TableDataset createDataset(String title, boolean isEadd) {
        ScaleAverageDataset dataset = null;
        // startsWith lets titles carry trailing text after the known prefix.
        if(title.startsWith("Rmerge vs Resolution")) {
            dataset = RmergeResln.create(isEadd);
        } else if(title.startsWith("Completeness vs Resolution")) {
            dataset = new CompletenessResln();
        } else if(title.startsWith("Rmerge vs Batch")) {
            dataset = new RmergeBatch();
        } else if(title.startsWith("Reflections in input file")) {
            dataset = new ReflnsInput();
        } else {
            Logger.getLogger(ParseScaleAverage.class).debug("Unknown title "+title+" in createGraph()");
        }
        return dataset;
    }
    
    // Comparator impl to order the dtScaleAverage table collection correctly for show
    private static class SAComparator implements Comparator {
        
        private static final Map tableOrder = new HashMap();
        
        static {
            // These ranks follow the display order in the class comment. Names must match
            // getName() exactly.
            tableOrder.put("Rmerge vs Resolution", new Integer(0));
            tableOrder.put("<ChiSq> vs Resolution", new Integer(1));
            tableOrder.put("Completeness vs Resolution", new Integer(2));
            tableOrder.put("Rmerge vs Batch ID", new Integer(3));
            tableOrder.put("<ChiSq> vs Batch ID", new Integer(4));
            tableOrder.put("Scale factor vs Batch ID", new Integer(5));
        }
        
        public int compare(Object o1, Object o2) {
            TableDataset a = (TableDataset)o1;
            TableDataset b = (TableDataset)o2;
            return ((Integer)tableOrder.get(a.getName())).compareTo((Integer)tableOrder.get(b.getName()));
        }
        
    }
}
