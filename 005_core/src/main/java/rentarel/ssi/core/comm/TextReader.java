package rentarel.ssi.core.comm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * This class extends the standard library <b>BufferedReader</b> class, but
 * allows the user to specify an alternate deliminating character for the
 * <b>readLine()</b> method (such as CR).
 * 
 * @see java.io.BufferedReader
 */
public class TextReader extends BufferedReader {
    /**
     * Buffer the input. Lines in the stream are ended with the specified
     * delimiting character.
     * 
     * @param in
     *            A Reader
     * @param delimiter
     *            the delimting character (typically a CR).
     */
    public TextReader(Reader in, int delimiter) {
        super(in);
        // BufferedReader keeps its own reader private, so this field holds it again; the
        // overridden methods below read straight from it and never use BufferedReader's buffer.
        this.in = in;
        this.delimiter = delimiter;
    }

    /**
     * Buffer the input. Lines in the stream are ended with the default delimiting
     * character (0).
     * 
     * @param in
     *            A Reader
     */
    public TextReader(Reader in) {
        // With the default delimiter 0, a line ends only at a NUL character or at the end of the
        // stream.
        this(in, 0);
    }

    /**
     * Buffer the input. Lines in the stream are ended with the specified
     * delimiting character.
     * 
     * @param in
     *            A InputStream
     * @param delimiter
     *            the delimting character (typically a CR).
     */
    public TextReader(InputStream in, int delimiter) {
        this(new InputStreamReader(in), delimiter);
    }

    /**
     * Buffer the input. Lines in the stream are ended with the default
     * delimiting character (0).
     * 
     * @param in
     *            A InputStream
     */
    public TextReader(InputStream in) {
        this(in, 0);
    }

    /**
     * Checks to make sure that the stream has not been closed
     */
    private void ensureOpen() throws IOException {
        if (in == null)
            throw new IOException("Stream closed");
    }

    /**
     * Read characters into a portion of an array.
     * 
     * @param cbuf
     *            Destination buffer
     * @param off
     *            Offset at which to start storing characters
     * @param len
     *            Maximum number of characters to read
     * @return The number of characters read, or -1 if the end of the stream has
     *         been reached
     * @exception IOException
     *                If an I/O error occurs
     */
    public int read(char cbuf[], int off, int len) throws IOException {
        synchronized (lock) {
            // The (off + len) < 0 test catches int overflow; for example off = 1 and len =
            // Integer.MAX_VALUE wraps to a negative sum.
            if ((off < 0) || (off > cbuf.length) || (len < 0)
                    || ((off + len) > cbuf.length) || ((off + len) < 0)) {
                throw new IndexOutOfBoundsException();
            } else if (len == 0) {
                return 0;
            }
            // Arguments are checked before the open check, so a zero-length read returns 0 even
            // after close().
            ensureOpen();
            return in.read(cbuf, off, len);
        }
    }

    /**
     * 
     * Gobble up a line of text from the stream, up to the delimiting character
     * or the end of the stream.
     * 
     * @return The line read (without the delimiter), or null if no characters
     *         were read
     * @exception IOException
     *                If an I/O error occurs
     */
    public String readLine() throws IOException {
        synchronized (lock) {
            ensureOpen();
            StringBuffer sb = new StringBuffer();
            // Reads one character at a time. The delimiter is consumed and not returned.
            int c = in.read();
            // A negative value is end of stream, so a last line with no delimiter is still
            // returned.
            while (c != delimiter && c >= 0) {
                sb.append((char) c);
                c = in.read();
            }
            // An empty line (delimiter read first) returns null, the same result as end of stream.
            if (sb.length() == 0) {
                return null;
            } else {
                return sb.toString();
            }
        }
    }

    /**
     * Read a single character straight from the underlying reader.
     * 
     * @return The character read, or -1 if the end of the stream has been
     *         reached
     * @exception IOException
     *                If an I/O error occurs
     */
    public int read() throws IOException {
        synchronized (lock) {
            ensureOpen();
            return in.read();
        }
    }

    /**
     * Tell whether this stream is ready to be read
     * 
     * @exception IOException
     *                If an I/O error occurs
     */
    public boolean ready() throws IOException {
        synchronized (lock) {
            ensureOpen();
            return in.ready();
        }
    }

    /**
     * Skip characters.
     * 
     * @param n
     *            The number of characters to skip
     * @exception IOException
     *                If an I/O error occurs
     * @exception IllegalArgumentException
     *                If <tt>n</tt> is negative
     */
    public long skip(long n) throws IOException {
        synchronized (lock) {
            ensureOpen();
            return in.skip(n);
        }
    }

    /**
     * Close the stream.
     * 
     * @exception IOException
     *                If an I/O error occurs
     */
    public void close() throws IOException {
        synchronized (lock) {
            // A second close() returns without touching the reader.
            if (in == null)
                return;
            in.close();
            in = null;
        }
    }

    /**
     * Set to null by close(); ensureOpen() depends on this.
     */
    protected Reader in;

    private int delimiter;
}
