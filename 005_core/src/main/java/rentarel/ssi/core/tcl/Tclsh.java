/*
 * Runs an interactive Tcl shell on standard input and output. The constructor starts a TclThread,
 * subscribes to events queued with itself as caller, then loops forever appending input lines to
 * the static buffer. When the buffered text forms complete commands, it is evaluated, the buffer
 * is cleared and "% " is printed; otherwise a one-space continuation prompt is shown. Results come
 * back through eventCompleted, which prints any non-empty result.
 */
package rentarel.ssi.core.tcl;

import java.io.IOException;
import java.io.PrintStream;

/******************************************************************************
*   Class Tclsh
******************************************************************************/
public class Tclsh implements TclListener {
    public static final void main(String[] argv) {
        new Tclsh();
    }
    
    private static StringBuffer sbuf = new StringBuffer(100);
    private static boolean eofReached = false;
    
    public Tclsh() {
        // Print the first prompt
        put(System.out, "% ");
        
        // Get a TclThread
        TclThread tclThread  = new TclThread();
        tclThread.start();
        // Passing this as the source limits notifications to events queued with this object as
        // caller, such as the eval below.
        tclThread.addTclListener(this, this);
        
        // Process Tcl commands
        String cmd_to_eval;
        while (true) {
            getLine();
            cmd_to_eval = sbuf.toString();
            // Text keeps accumulating across lines until braces and quotes balance; for example,
            // "proc p {} {" alone is incomplete.
            if (tclThread.commandComplete(cmd_to_eval)) {
                tclThread.eval(cmd_to_eval, this);
                // Blocks until the Tcl thread reaches a marker queued after the eval, so the next
                // prompt is not printed while the eval is still queued.
                tclThread.sync();
                sbuf.setLength(0);
                put(System.out, "% ");
            } 
            else {
                put(System.out, " ");
            }
        }
    }

    public void eventCompleted( TclThreadEvent event, Object source) {
        if (event.getResultString().length() > 0) {
            putLine( System.out, event.getResultString());
        }
    }

    // Reads a line of input from standard input into sbuf.
    private static void getLine() {
        boolean terminator_found = false;
        int c = -1;
        // Starting at -1 and only decreasing, loop_count does not reach 0 short of wrapping
        // around, so only a newline or end of input ends the loop.
        int loop_count = -1;
        while (!terminator_found && (loop_count != 0)) {
            char ch = ' ';
            try {
                c = System.in.read();
                // At end of input, any buffered partial text is returned once. With an empty buffer,
                // or when end of input is met again, the process exits.
                if (c == -1) {
                    if (sbuf.length() != 0 && !eofReached) {
                        eofReached = true;
                        break;
                    }
                    else {
                        System.exit(0);
                    }
                }
                ch = (char) c;
                --loop_count;
                if (ch == '\r') { // a '\r' followed by '\n' is read as a single '\n'
                    c = System.in.read();
                    // At end of input right after a '\r', the '\r' is dropped: buffered text is
                    // returned as it stands, or the process exits if nothing is buffered.
                    if (c == -1) {
                        if (sbuf.length() != 0) {
                            break;
                        }
                        else {
                            System.exit(0);
                        }
                    }
                    else if ((char)c == '\n') {
                        ch = '\n';
                    }
                    else {
                        // A lone '\r' is kept, and the character after it is appended below; for
                        // example, "\rx" stores '\r' then 'x'.
                        sbuf.append( ch);
                        ch = (char)c;
                    }
                }
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                System.exit(0);
            }
            sbuf.append( ch);
            // The newline stays in sbuf, so the text checked and evaluated keeps its line breaks.
            terminator_found = (ch == '\n');
        }
    }

    private static void putLine( PrintStream device, String line) {
        device.println( line);
        device.flush();
    }

    private static void put( PrintStream device, String line) {
        device.print( line);
        device.flush();
    }

    /**
     * Processing notices are ignored; only completed events produce output.
     */
    public void eventProcessing( TclThreadEvent event, Object source) {
    }

}
