/*
 * Tests the Messages view and its appender. The first test logs below and above the view's default
 * threshold, then polls the view's component tree for the text, because the text arrives later on
 * the event thread. The second attaches a TextAreaAppender to a bare text area, logs from the test
 * thread, and uses the event queue to wait for the insert before checking both the text and the
 * thread that made it.
 */
package rentarel.ssi.core.swing.mainframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.prefs.Preferences;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Test;

/**
 * The Messages view shows log messages at or above its threshold (Information by default), once
 * the logger's level lets them through. A TextAreaAppender writes them into its text area on the
 * event thread.
 */
public class JMessagePanelTest {

	/**
	 * Gathers the text of every text component under c, depth first, so the test does not depend
	 * on how the message display nests its text area.
	 */
	private static String text(Component c) {
		if (c instanceof JTextComponent) {
			return ((JTextComponent) c).getText();
		}
		StringBuffer sb = new StringBuffer();
		if (c instanceof Container) {
			Component[] children = ((Container) c).getComponents();
			for (int i = 0; i < children.length; i++) {
				sb.append(text(children[i]));
			}
		}
		return sb.toString();
	}

	@Test
	public void showsMessagesAtItsThreshold() throws Exception {
		// The panel reads and stores its settings in this preferences node, which is removed at
		// the end so the next run starts from defaults.
		Preferences prefs = Preferences.userRoot().node("JMessagePanelTest");
		JMessagePanel panel = new JMessagePanel(prefs);
		Logger logger = Logger.getLogger("JMessagePanelTest");
		// With the logger at DEBUG, the debug line is filtered out by the panel's threshold and
		// not by the logger.
		logger.setLevel(Level.DEBUG);
		logger.debug("a debug line");
		logger.info("an info line");
		// Waits up to five seconds in 50 ms steps, since the appender updates the display
		// asynchronously.
		long end = System.currentTimeMillis() + 5000;
		while (text(panel.messageDisplay).indexOf("an info line") == -1 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		String shown = text(panel.messageDisplay);
		assertTrue(shown, shown.indexOf("an info line") != -1);
		// Checked only after the info line appeared, so an absent debug line means it was filtered
		// and not merely still on its way.
		assertFalse(shown, shown.indexOf("a debug line") != -1);
		prefs.removeNode();
	}

	@Test
	public void textAreaAppenderChangesTheTextOnTheEventThread() throws Exception {
		final JTextArea area = new JTextArea();
		// A one-element array lets the anonymous listener update a flag that the test thread reads
		// afterward; it stays true only while every insert happens on the event thread.
		final boolean[] onEventThread = { true };
		area.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				onEventThread[0] &= SwingUtilities.isEventDispatchThread();
			}
			public void removeUpdate(DocumentEvent e) {
			}
			public void changedUpdate(DocumentEvent e) {
			}
		});
		Logger logger = Logger.getLogger("TextAreaAppenderTest");
		logger.addAppender(new TextAreaAppender(area));
		logger.error("from a background thread");
		// An empty invokeAndWait returns only after every event queued before it has run, so any
		// update the appender posted is finished before the text is read.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
		assertEquals("from a background thread\n", area.getText());
		assertTrue(onEventThread[0]);
	}
}
