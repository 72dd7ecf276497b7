package rentarel.ssi.core.comm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Monitor an input stream and copy everything sent to that input stream to
 * the output stream.  If no output stream is provided, no output is generated.
 * A simple labeling scheme can be used to indicate the source of copied
 * text (e.g, 'stderr' or 'stdout'.  Note that streams may not be connected
 * to the calling process.
 *
 */

public class StreamGobbler extends Thread
{
    InputStream in;
    OutputStream out;
    String label;
    static final String NO_LABEL = "";

    // Constructors without a label use the empty label

    public StreamGobbler(InputStream in) {this(in, null, NO_LABEL);}

    public StreamGobbler(InputStream in, OutputStream out) {
        this(in, out, NO_LABEL);
        }

    public StreamGobbler(InputStream in, OutputStream out, String label)
    {
        super("StreamGobbler");
        this.in = in;
        this.out = out;
        this.label = label;
        }

    public void run()
    {
        try {
            PrintWriter op = null;

            if(out != null) op = new PrintWriter(out, true);
            BufferedReader ip = new BufferedReader(new InputStreamReader(in));

            for(String line = null; (line = ip.readLine()) != null;)
                if(op != null) {
                    op.print(label); op.println(line);
                    }
            if(op != null) op.flush();
            }
        catch(IOException ex) {
            ex.printStackTrace();
            }
        }
    }
