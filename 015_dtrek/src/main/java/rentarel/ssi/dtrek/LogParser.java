/*
 * Provides a base thread that reads a d*TREK log from an input stream one line at a time.
 * Subclasses implement parse, pull lines through readLine, use getLineNumber for their position
 * and notify the registered listeners. Running the thread calls parse once. Malformed content that
 * raises NoSuchElementException or NumberFormatException is logged as a warning and ends parsing.
 */
package rentarel.ssi.dtrek;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.NoSuchElementException;

import org.apache.log4j.Logger;

import rentarel.ssi.core.util.ListenerList;

/**
 * This class provides support for parsing d*TREK log files.
 */
public abstract class LogParser extends Thread {

    private final BufferedReader br;
    
    private int line = 0;
    
    protected final ListenerList listeners = new ListenerList();
    
    public LogParser(InputStream is) {
    	br = new BufferedReader(new InputStreamReader(is));
    }
    
    public void addLogListener(LogListener l){
    	listeners.add(l);
    }
    
    public void removeLogListener(LogListener l){
    	listeners.remove(l);
    }
    
    protected final String readLine()  throws IOException{
    	// The counter goes up before each read, so the final read that returns null at end of
    	// stream is also counted.
    	line = line+1;
    	return br.readLine();    
    }

    protected final int getLineNumber() {
        return line;
    }

    public void run() {
        try {
            parse();
        } catch (IOException e) {
            // I/O errors end parsing silently
        } catch (NoSuchElementException nsee) {
            // Token or number errors from malformed log content stop the parse but are logged as
            // warnings.
            Logger.getLogger(LogParser.class).warn("Error parsing log file", nsee);
        } catch (NumberFormatException nfe) {
            Logger.getLogger(LogParser.class).warn("Error parsing log file", nfe);
        }
    }

    protected abstract void parse() throws IOException;
}
