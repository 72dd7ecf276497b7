package rentarel.ssi.hardware.camera;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.Socket;

import org.apache.log4j.Logger;

import rentarel.ssi.core.comm.TextReader;
import rentarel.ssi.core.comm.TextWriter;

/**
 * A socket connection to the CameraMan, used both for text line requests and
 * for reading raw bytes.
 */
public class CameraManSocket {
	/**
	 * One socket carries both line-based text and raw byte reads.
	 */
	private final Socket socket;
    private final TextReader reader;
    private final TextWriter writer;
    private final BufferedInputStream byteReader;

    private final Logger logger = Logger.getLogger(CameraManSocket.class);


	/**
	 * Opens a socket to CameraMan at the given address and port for both text
	 * commands and binary reads.
	 */
	public CameraManSocket(InetAddress address, int port) throws IOException {
		socket = new Socket(address, port);

		try {
		    // read timeout of 30 seconds, long-running CameraMan commands must fit within it
            socket.setSoTimeout(1000 * 30);
		}
		catch (IOException ex) {
            // If the timeout cannot be set, the socket is still used, with no read timeout.
            logger.warn("Cannot set socket timout", ex);
		}

        writer = new TextWriter(socket.getOutputStream());
        byteReader = new BufferedInputStream(socket.getInputStream());
        // The text reader takes its characters one byte at a time from the byte stream, so it
        // reads nothing ahead and the bytes after a line are left for the byte reads.
        reader = new TextReader(new Reader() {
            public int read(char[] cbuf, int off, int len) throws IOException {
                int c = byteReader.read();
                if (c < 0) {
                    return -1;
                }
                cbuf[off] = (char) c;
                return 1;
            }

            public void close() throws IOException {
                byteReader.close();
            }
        });
        logger.info("Connected to " + address.toString() + " port " + port);
	}


	/**
	 * Returns true if there is an active connection between this module
     * and the CameraMan
	 */
	public boolean isConnected() {
		// Socket.isConnected stays true after a connect, so a peer that drops the connection is
		// not detected here.
		return socket.isConnected() && !socket.isClosed();
	}


    public void close() {
        try {
            socket.close();
            logger.debug("Closed connection to CameraMan");
        } catch (IOException ex) {
            logger.debug("Error closing connection to CameraMan", ex);
        }
    }


    public void write(String s) throws IOException {
        try {
            writer.write(s);
            logger.debug("Sent: " + s);
        } catch (IOException ex) {
            logger.error("Error writing to socket", ex);
            throw ex;
        }
    }


    public String read() throws IOException {
        try {
            String s = reader.readLine();
            logger.debug("Read: " + s);
            return s;
        } catch (IOException ex) {
            logger.error("Error reading from socket", ex);
            throw ex;
        }
    }


    public int read(byte[] buffer, int offset, int length) throws IOException {
        try {
            // May return fewer than length bytes, or -1 at the end of the stream.
            int read = byteReader.read(buffer, offset, length);
            logger.debug("Read " + read + " bytes");
            return read;
        } catch (IOException ex) {
            logger.error("Error reading from socket", ex);
            throw ex;
        }
    }
}
