package rentarel.ssi.panicserv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

import rentarel.ssi.core.Application;
import rentarel.ssi.core.ModuleManager;

/**
 * Runs the panic server in this process, as PanicServerModule does with -panicserv, and presses
 * its stop button. The clients stay connected, since the server ends its process once the last
 * one leaves.
 */
public class PanicServerTest {
	private int stops = 0;
	private int resets = 0;

	@Test
	public void stopAndConfirmedResetReachTheClients() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		ModuleManager manager = new ModuleManager();
		manager.setApplication(new Application("Panic"));
		manager.setCommandLine(new String[] { "-panicserv" });
		manager.load(new PanicServerModule());

		assertTrue(PanicClient.addPanicListener(new PanicListener() {
			public synchronized void panicSignaled() {
				stops++;
			}

			public synchronized void panicReset() {
				resets++;
			}
		}));
		final JToggleButton stop = (JToggleButton) find(JToggleButton.class, null);
		assertNotNull(stop);

		click(stop);
		waitFor(1, 0);

		// Declining the reset keeps the emergency stop; the next press asks again.
		click(stop);
		click((AbstractButton) find(AbstractButton.class, "No"));
		assertTrue(stop.isSelected());
		click(stop);
		click((AbstractButton) find(AbstractButton.class, "Yes"));
		waitFor(1, 1);
		assertTrue(!stop.isSelected());
	}

	private synchronized void waitFor(int s, int r) throws Exception {
		for (int i = 0; i < 100 && (stops != s || resets != r); i++) wait(50);
		assertEquals(s, stops);
		assertEquals(r, resets);
	}

	private static void click(final AbstractButton button) throws Exception {
		assertNotNull(button);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				button.doClick();
			}
		});
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}

	/** Waits for a showing button of the type, with the text if one is given. */
	private static Component find(Class type, String text) throws Exception {
		for (int n = 0; n < 100; n++) {
			Window[] windows = Window.getWindows();
			for (int i = 0; i < windows.length; i++) {
				if (windows[i].isShowing()) {
					Component c = find(windows[i], type, text);
					if (c != null) return c;
				}
			}
			Thread.sleep(50);
		}
		return null;
	}

	private static Component find(Container c, Class type, String text) {
		Component[] children = c.getComponents();
		for (int i = 0; i < children.length; i++) {
			if (type.isInstance(children[i]) && (text == null || text.equals(((AbstractButton) children[i]).getText()))) {
				return children[i];
			}
			if (children[i] instanceof Container) {
				Component f = find((Container) children[i], type, text);
				if (f != null) return f;
			}
		}
		return null;
	}
}
