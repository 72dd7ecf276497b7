package rentarel.ssi.core.comm;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * A type of <code>PipedInputStream</code> with a configurable buffer size.
 */
public class BufferedPipedInputStream extends PipedInputStream {
	/**
	 * Constructs a new <code>BufferedPipedInputStream</code> with the
	 * specified buffer size.
	 */
	public BufferedPipedInputStream(int bufferSize, PipedOutputStream source)
					throws IOException {
		super(source);
		// Replaces the buffer the superclass constructor allocated, so the pipe holds bufferSize
		// bytes instead of the default.
		buffer = new byte[bufferSize];
	}

	/**
	 * Constructs an unconnected <code>BufferedPipedInputStream</code> with
	 * the specified buffer size.
	 */
	public BufferedPipedInputStream(int bufferSize) {
		buffer = new byte[bufferSize];
	}
}
