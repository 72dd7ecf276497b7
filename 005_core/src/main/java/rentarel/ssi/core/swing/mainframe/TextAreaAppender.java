package rentarel.ssi.core.swing.mainframe;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * A log4j appender that simply appends logging info to a JTextArea. A
 * JTextArea is passed in, and logging events are appended to it. After each
 * append the text area is scrolled to the bottom.
 *
 * <P>
 * The text is clipped off at the top once it grows beyond
 * {@link #DEFAULT_MAX_CHARACTERS} characters.
 */
public class TextAreaAppender extends AppenderSkeleton {

	/**
	 * The default pattern to use for entries to the Log, in this case, being the
	 * simple %m%n, which is the message, newline.
	 */
	public static final String DEFAULT_PATTERN = "%m%n";

	/**
	 * The number of characters that we will let the buffer grow to. After this
	 * limit is surpassed, the data is simply clipped off at the top.
	 */
	public static final int DEFAULT_MAX_CHARACTERS = 100000;

	/**
	 * The text area we use for output
	 */
	protected JTextArea textArea = null;

	/**
	 * The maximum number of characters that the buffer can expand to. At which
	 * point lines are clipped off the top.
	 */
	private final int maxChars = DEFAULT_MAX_CHARACTERS;

	/**
	 * Constructor. Initialise me to this JTextArea with the
	 * {@link #DEFAULT_PATTERN}
	 *
	 * @param textArea
	 *          The JTextArea to append to
	 */
	public TextAreaAppender(JTextArea textArea) {
		this(textArea, new PatternLayout(DEFAULT_PATTERN));
	}

	/**
	 * Constructor. Initialise me to this JTextArea, specifying a Layout
	 *
	 * @param textArea
	 *          The JTextArea to append to
	 * @param layout
	 *          The layout used to format the logging events.
	 */
	public TextAreaAppender(JTextArea textArea, Layout layout) {
		super();

		this.name = "TextAreaAppender";
		this.layout = layout;

		// A null text area is rejected here, not on the first append.
		if (textArea == null)
			throw new IllegalArgumentException("textArea cannot be null");
		this.textArea = textArea;
	}

	/**
	 * Clear up and shut down. No external resources to destroy.
	 */
	public void close() {
	}

	/**
	 * Does this appender need a layout? Seeing we have one, return true
	 *
	 * @return Whether or not we need a layout.
	 */
	public boolean requiresLayout() {
		// append always formats through layout. The one-argument constructor supplies the %m%n
		// pattern.
		return true;
	}

	/**
	 * Implementation of abstract method, this actually does the appending of log
	 * text to our JTextArea
	 *
	 * @param loggingEvent
	 *          The LoggingEvent to append
	 */
	protected void append(LoggingEvent loggingEvent) {

		// Just append it to the Text area
		final String logMessage = layout.format(loggingEvent);

		// The text area is changed on the event thread only, as Swing requires; the message is
		// formatted here, on the logging thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// First off, add it to the text area
				textArea.append(logMessage);

				// Now we need to make sure that we are not using too many
				// characters. We clip line by line from the top to get below maxChars.
				Document doc = textArea.getDocument();

				// Any exception ends the clipping silently and can leave the text above maxChars.
				try {
					// Each pass removes the whole first line, including its line break, so clipping stops
					// only at a line boundary. With the limit of 100000, an append that brings the text to
					// 100050 characters drops top lines until at most 100000 remain.
					while (doc.getLength() > maxChars)
						doc.remove(0, textArea.getLineEndOffset(0));
				}
				catch (Exception e) {
					// Don't care
				}
				// Moving the caret to the end makes the text area scroll to the last line.
				scrollToBottom();
			}
		});
	}

	/**
	 * Scroll to the bottom, to be called after a `append()`
	 */
	protected void scrollToBottom() {
		textArea.setCaretPosition(textArea.getText().length());
	}

}
