package rentarel.ssi.core.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * A TeeStreamFactory provides createTeeStream() which returns an InputStream 
 * suitable for reading all the data read from the input stream provided in the 
 * constructor.  The data returned will be from the start of the data read by 
 * the original input stream at the time the input stream was created.  Data in
 * each stream is buffered.
 */
public class TeeStreamFactory {

	private static final int BUF_SIZE = 20000;

	private static final Logger LOGGER = Logger.getLogger(TeeStreamFactory.class);

	private InputStream inputStream;
	private final String name;
	private final byte[] buffer = new byte[BUF_SIZE];
	private int bufferIdx = 0;
	private final LinkedList pipedStreams = new LinkedList();
	private Thread readThread = null;
	private Object lock = this;

	/**
	 * Constructs for the specified input stream.
	 */
	public TeeStreamFactory(final InputStream inputStream) {
		this(inputStream, null);
	}

	/**
	 * Constructs for the specified input stream with a name used in the
	 * reader thread name and in log messages.
	 */
	public TeeStreamFactory(final InputStream inputStream, final String name) {
		this.inputStream = inputStream;
		this.name = name;
	}

	/**
	 * Starts the reading thread.  The reading thread requires a separate thread 
	 * because blocking read are used to simplify the buffered piped input streams.
	 */
	public void startReading() {
		String threadName = "TeeStreamFactory reader";
		if (name != null) {
			threadName += ": " + name;
		}
		readThread = new Thread(threadName) {
			public void run() {
				readAndPipe();
			}
		};
		readThread.start();
	}

	/**
	 * Returns a piped input stream that duplicates all the bytes read by the original 
	 * input stream.
	 */
	public InputStream createTeeStream() {
		if (inputStream == null) {
			return null;
		}
		BufferedPipedInputStream bufferedInputStream = null;
		synchronized (lock) {
			if (inputStream == null) {
				return null;
			}
			try {
				bufferedInputStream = new BufferedPipedInputStream(1024);
				OutputStream os = new PipedOutputStream(bufferedInputStream);
				if (bufferIdx > BUF_SIZE - 1) {
					os.write(buffer, bufferIdx % BUF_SIZE, BUF_SIZE - bufferIdx % BUF_SIZE);
				}
				os.write(buffer, 0, bufferIdx % BUF_SIZE);
				pipedStreams.add(os);
			} catch (IOException e) {
				if (name != null) {
					LOGGER.warn("Error creating tee stream " + name, e);
				} else {
					LOGGER.warn("Error creating tee stream", e);
				}
			}
		}
		return bufferedInputStream;
	}

	private void readAndPipe() {
		try {
			int c = inputStream.read();
			while (c != -1) {
				synchronized (lock) {
					for (int i = 0; i < pipedStreams.size(); i++) {
						OutputStream os = (OutputStream) pipedStreams.get(i);
						try {
							os.write(c);
						} catch (IOException e) {
							if (name != null) {
								LOGGER.warn("TeeStreamFactory encountered an " +
										"error writing to the output stream (" + name + ")", e);
							} else {
								LOGGER.warn("TeeStreamFactory encountered an " +
										"error writing to the output stream", e);
							}
							os.close();
							pipedStreams.remove(i);
							i--;
						}
					}
					buffer[bufferIdx % BUF_SIZE] = (byte) c;
					bufferIdx++;
				}
				c = inputStream.read();
			}
		} catch (IOException e) {
			if (name != null) {
				LOGGER.warn("TeeStreamFactory encountered an error reading from " +
					"the input stream (" + name + ")", e);
			} else {
				LOGGER.warn("TeeStreamFactory encountered an error reading from " +
					"the input stream", e);
			}
		}
		try {
			inputStream.close();
		} catch (IOException e) {
			if (name != null) {
				LOGGER.warn("TeeStreamFactory encountered an error closing " +
					"the input stream (" + name + ")", e);
			} else {
				LOGGER.warn("TeeStreamFactory encountered an error closing " +
					"the input stream", e);
			}
		}
		synchronized (lock) {
			inputStream = null;
			for (int i = 0; i < pipedStreams.size(); i++) {
				try {
					((OutputStream) pipedStreams.get(i)).close();
				} catch (IOException e) {
					if (name != null) {
						LOGGER.warn("TeeStreamFactory encountered an error closing " +
							"the output streams (" + name + ")", e);
					} else {
						LOGGER.warn("TeeStreamFactory encountered an error closing " +
							"the output streams", e);
					}
				}
			}
			pipedStreams.clear();
		}
	}
}
