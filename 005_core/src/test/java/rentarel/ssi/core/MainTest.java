/*
 * Starts the whole program through Main.main with three modules, then finds its main window and
 * checks the modules' menu items. It then closes the window while a hook refuses the exit.
 * findFrame polls the open frames for a showing JMainFrame, and items walks the menus to collect
 * item texts. The hook is added to the shared ExitHookManager and removed in finally, and the
 * frame is disposed so neither outlives the test.
 */
package rentarel.ssi.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowEvent;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

import rentarel.ssi.core.swing.JMainFrame;

/**
 * The start: the main window opens with the modules' menus, and closing it asks the exit hooks,
 * of which one refusing keeps the program running. Needs a display.
 */
public class MainTest {

	/**
	 * Depth-first walk that collects the text of each menu item; a JMenu is itself a JMenuItem, so
	 * submenu titles are collected as well.
	 */
	private static void items(Component c, List names) {
		if (c instanceof JMenuItem) {
			names.add(((JMenuItem) c).getText());
		}
		if (c instanceof JMenu) {
			Component[] children = ((JMenu) c).getMenuComponents();
			for (int i = 0; i < children.length; i++) {
				items(children[i], names);
			}
		}
	}

	/**
	 * Polls every 100 ms for up to 30 s and returns null on timeout, which the caller's
	 * assertNotNull reports as a missing window.
	 */
	private static JMainFrame findFrame() throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			Frame[] frames = Frame.getFrames();
			for (int i = 0; i < frames.length; i++) {
				if (frames[i] instanceof JMainFrame && frames[i].isShowing()) {
					return (JMainFrame) frames[i];
				}
			}
			Thread.sleep(100);
		}
		return null;
	}

	@Test
	public void mainWindowOpensAndExitHookCanRefuse() throws Exception {
		// Without a display the test is skipped rather than failed.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		Main.main(new String[] { "-modules",
				"rentarel.ssi.core.TaskModule,rentarel.ssi.core.WorkingDirectoryModule,rentarel.ssi.core.TclThreadModule",
				"-appname", "MainTest" });
		final JMainFrame frame = findFrame();
		assertNotNull("no main window", frame);
		List names = new LinkedList();
		for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) {
			items(frame.getJMenuBar().getMenu(i), names);
		}
		assertTrue(names.toString(), names.containsAll(java.util.Arrays.asList(new String[] {
				"Change Working Directory...", "Evaluate TCL Script...", "New Task...", "Exit" })));

		final List asked = new LinkedList();
		SwingExitHook refuse = new SwingExitHook() {
			public boolean exit(ExitHookContext context) {
				asked.add(context.getAppName());
				// Refuses only when asked about this frame, so other windows are not held open;
				// the recorded app name should be the -appname value.
				return context.getParentWindow() != frame;
			}
		};
		ExitHookManager.INSTANCE.addSwingHook(refuse);
		try {
			// The close event is dispatched on the event thread, and invokeAndWait returns only
			// after the handler has run, so asked is filled before the assertions.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
				}
			});
			assertEquals("[MainTest]", asked.toString());
			// A frame that is still displayable shows the refusal kept the window from being
			// disposed.
			assertTrue(frame.isDisplayable());
		} finally {
			ExitHookManager.INSTANCE.removeSwingHook(refuse);
			frame.dispose();
		}
	}
}
