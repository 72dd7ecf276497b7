package rentarel.ssi.core.comm;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * The writing side of TextReader: each string written is ended with the delimiting character
 * (NUL by default) and sent at once.
 */
public class TextWriter extends BufferedWriter {
    private final int delimiter;

    public TextWriter(OutputStream out) {
        this(out, 0);
    }

    public TextWriter(OutputStream out, int delimiter) {
        super(new OutputStreamWriter(out));
        this.delimiter = delimiter;
    }

    /**
     * Writes the string and the delimiter, then flushes.
     */
    public void write(String s) throws IOException {
        synchronized (lock) {
            super.write(s, 0, s.length());
            super.write(delimiter);
            flush();
        }
    }
}
