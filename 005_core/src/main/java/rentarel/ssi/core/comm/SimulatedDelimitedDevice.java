package rentarel.ssi.core.comm;

/**
 * A type of <code>SimulatedDevice</code> which reads messages delimited
 * by a particular byte (usually newline).
 * 
 * <p><b>NOTE:</b> This implementation only considers messages which
 * end in one byte to be exact matches.
 */
public abstract class SimulatedDelimitedDevice extends SimulatedDevice {

	/**
	 * The delimiter that signifies the end of a message.
	 */
	private final int delimiter;
	
	/**
	 * Constructs a new <code>SimulatedDelimitedDevice</code> with
	 * a 256 byte buffer.
	 * 
	 * @param delimiter specifies the delimiter byte
	 */
	public SimulatedDelimitedDevice(int delimiter) {
		this(delimiter, 256);
	}
	
	/**
	 * Constructs a new <code>SimulatedDelimitedDevice</code> with
	 * the specified buffer size.
	 * 
	 * @param delimiter specifies the delimiter byte
	 * @param bufferSize specifies how many bytes to buffer
	 */	
	public SimulatedDelimitedDevice(int delimiter, int bufferSize) {
		super(bufferSize);
		this.delimiter = delimiter;
	}

	// Overrides parent class method.
	protected int findMessageEnd(byte[] buffer, int bytes) {
		// A delimiter alone never ends a message. The returned length excludes the delimiter:
		// "abc\n" gives 4 bytes and returns 3. The byte is sign-extended, so only delimiters 0 to
		// 127 can match.
		if(bytes > 1 && buffer[bytes-1] == delimiter) {
			return bytes - 1;
		} else {
			return -1;
		}
	}

}
