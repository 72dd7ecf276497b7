/*
 * Reads a strategy log line by line and, for each line beginning with "Scan Solution", reads the
 * following ten-line block, pulls completeness and redundancy out as decimals and sends them in a
 * one-element StrategyLogEvent to each registered StrategyLogListener. parse drives the loop until
 * the stream ends, and parseSoln consumes the block lines itself; readLine, the listener store and
 * start come from the base LogParser.
 */
package rentarel.ssi.dtrek.strategy;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.EventListener;
import java.util.StringTokenizer;

import javax.swing.UIManager;

import org.apache.log4j.Logger;

import rentarel.ssi.dtrek.LogParser;

public class StrategyLogParser extends LogParser
{
    private static final Logger LOGGER = Logger.getLogger(StrategyLogParser.class);
    
    /**
     * Parses a strategy log file and logs the first solution of each event.
     */
    public static void main(String[] args) {
        try {
            // A failure to set the look and feel is swallowed and parsing goes ahead.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } 
        catch (Exception x){ }
        try {
            StrategyLogParser logParser =
                new StrategyLogParser(
                    new FileInputStream("C:/Data/sampleuser/cyt/processing/dtstrategy.log"));
            logParser.addLogListener(new StrategyLogListener() {
                public void solutionsFound(StrategyLogEvent event) {
                    LOGGER.info(event.getSolutions()[0]);
                }
            
            });
            logParser.start();
        } 
        catch(FileNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    public StrategyLogParser(InputStream logStream)
    {
        super(logStream);
    }

    protected void fireSolutionsFound(Solution[] solutions)
    {
        // Listeners of other types are skipped; each matching one receives the same event object.
        EventListener[] listeners = this.listeners.getListenerList();
        StrategyLogEvent event = new StrategyLogEvent(this, solutions);
        for(int ii = 0; ii < listeners.length; ii++) {
            if(listeners[ii] instanceof StrategyLogListener) {
                ((StrategyLogListener) listeners[ii]).solutionsFound(event);
            }
        }
    }

    protected void parse()
        throws IOException
    {
        boolean done = false;
        while( !done ) {
            // A null line marks the end of the stream and stops the loop; lines consumed by
            // parseSoln are never seen here.
            String line = readLine();
            if( line == null )
                done = true;
            else
                parse(line);
        }
        LOGGER.debug("Done parsing strategy log file");
    }

    private void parse( String line )
        throws IOException
    {
        // Matches only when the text starts the line; indented or embedded occurrences are
        // ignored.
        if( line.indexOf("Scan Solution") == 0 ) {
            Solution solution = parseSoln();
            fireSolutionsFound(new Solution[] {solution});
        }
    }

    private Solution parseSoln() throws IOException
    {
        // A solution block spans ten lines; the completeness and redundancy
        // values are the third token of the sixth and seventh lines.
        String line = readLine();
        line = readLine();
        line = readLine();
        line = readLine();
        line = readLine();
        line = readLine();
        String comp = line;
        line = readLine();
        String redun = line;
        line = readLine();
        line = readLine();
        
        // Skips two tokens and parses the third, so a line "a b 97.3" yields 97.3; fewer tokens
        // throw NoSuchElementException, a non-numeric token NumberFormatException, and a log
        // ending inside the block gives a null line and a NullPointerException here.
        StringTokenizer stok = new StringTokenizer(comp);
        stok.nextToken();
        stok.nextToken();
        
        BigDecimal c = new BigDecimal(stok.nextToken());
        
        stok = new StringTokenizer(redun);
        stok.nextToken();
        stok.nextToken();
        
        BigDecimal r = new BigDecimal(stok.nextToken());
        
        return new Solution(c,r);
    }
}
