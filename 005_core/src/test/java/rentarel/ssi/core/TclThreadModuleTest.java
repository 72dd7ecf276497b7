/*
 * Loads TclThreadModule and captures its TCL Shell view through a proxy Visualization. It then
 * evaluates a script from a JEvalDialog on the default TclThread and waits until the shell's text
 * area shows the result. The dialog's parts are reached by their position in its content pane, so
 * the test depends on that layout.
 */
package rentarel.ssi.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.swing.AbstractButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

import rentarel.ssi.core.swing.JView;
import rentarel.ssi.core.tcl.JEvalDialog;
import rentarel.ssi.core.tcl.JTclShell;
import rentarel.ssi.core.tcl.TclThread;

/**
 * Tools > Evaluate TCL Script: the dialog's script runs in the default TclThread and the TCL Shell
 * view shows it with its result. Needs a display.
 */
public class TclThreadModuleTest {

	@Test
	public void evalDialogResultShowsInTheShellView() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		final JView[] view = new JView[1];
		Visualization visualization = (Visualization) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { Visualization.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						if (method.getName().equals("registerView")) view[0] = (JView) args[0];
						return null;
					}
				});
		((Visual) new ModuleManager().load(new TclThreadModule())).visualize(visualization);
		assertEquals("TCL Shell", view[0].getName());
		// textArea is read directly from the JTclShell, which is the view's first child.
		JTextArea shell = ((JTclShell) view[0].getComponent(0)).textArea;

		JEvalDialog dialog = new JEvalDialog(null, TclThread.getDefaultInstance());
		try {
			Component[] parts = dialog.getContentPane().getComponents();
			// The script area is the view of the scroll pane in the second slot; the buttons sit
			// in the first child of the third slot, with Evaluate first.
			JTextArea script = (JTextArea) ((JScrollPane) parts[1]).getViewport().getView();
			script.setText("lsort {c a b}");
			Container buttons = (Container) ((Container) parts[2]).getComponent(0);
			AbstractButton evaluate = (AbstractButton) buttons.getComponent(0);
			assertEquals("Evaluate", evaluate.getText());
			evaluate.doClick();
			long end = System.currentTimeMillis() + 10000;
			// Polls for up to 10 s; the empty invokeAndWait lets queued event-thread updates to
			// the shell run before the next check.
			while (shell.getText().indexOf("\na b c\n") < 0 && System.currentTimeMillis() < end) {
				Thread.sleep(50);
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
					}
				});
			}
			// The shell is expected to show an eval line with the script and its result, followed
			// by the result on a line of its own.
			assertTrue(shell.getText(), shell.getText().indexOf("eval lsort {c a b} | a b c\na b c\n") >= 0);
		} finally {
			dialog.dispose();
		}
	}
}
