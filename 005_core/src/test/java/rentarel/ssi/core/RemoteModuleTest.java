/*
 * Loads RemoteServerModule and RemoteClientModule through one ModuleManager and clicks buttons in
 * their views. It sends text messages to the modules' ports and reads results back by evaluating
 * Tcl in the named TclThreads. show captures the view a module registers, and find and click
 * locate components by type and text. await and listening poll, because servers and Tcl threads
 * act on their own threads. serverView is shared with the @After method, which stops the server
 * and checks that the ports are closed, so every test must set it.
 */
package rentarel.ssi.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.Socket;

import javax.swing.AbstractButton;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Test;

import rentarel.ssi.core.comm.TextWriter;
import rentarel.ssi.core.swing.JView;
import rentarel.ssi.core.tcl.TclEvalEvent;
import rentarel.ssi.core.tcl.TclThread;

/**
 * Remote Server Control: Start, Stop and Start again listen on 11001, 11002 and 11003 (the code's
 * fixed ports), the Command of whose NUL-delimited messages is evaluated in the named TclThreads.
 * Remote Client Control connects to them and sends a command.
 */
public class RemoteModuleTest {

	/**
	 * JUnit creates a new instance for each test, so each test gets its own manager, and modules
	 * loaded through it are unloaded in stopServers.
	 */
	private final ModuleManager manager = new ModuleManager();
	private JView serverView;

	/** Loads the module and returns the view it registers, as the main frame would show it. */
	private JView show(Module module) {
		final JView[] view = new JView[1];
		// A proxy Visualization that keeps the argument of registerView and returns null for every
		// call, so a module can visualize without a main frame.
		Visualization visualization = (Visualization) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { Visualization.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						if (method.getName().equals("registerView")) view[0] = (JView) args[0];
						return null;
					}
				});
		((Visual) manager.load(module)).visualize(visualization);
		return view[0];
	}

	/**
	 * Depth-first search for the first component of the given type; when text is non-null it must
	 * also match the button text, which is read through AbstractButton.
	 */
	private static Component find(Container c, Class type, String text) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) {
				return child;
			}
			Component found = child instanceof Container ? find((Container) child, type, text) : null;
			if (found != null) return found;
		}
		return null;
	}

	private static void click(JView view, String text) {
		((AbstractButton) find(view, AbstractButton.class, text)).doClick();
	}

	/**
	 * TextWriter frames the message for the server, and each message uses its own connection,
	 * closed right after writing.
	 */
	private static void send(int port, String message) throws IOException {
		Socket socket = new Socket("127.0.0.1", port);
		new TextWriter(socket.getOutputStream()).write(message);
		socket.close();
	}

	/** Evaluates the script in the named TclThread until it gives the expected result. */
	private static String await(String thread, String script, String expected) throws Exception {
		// Polls up to 100 times, 50 ms apart, and returns the last result whether or not it
		// matched, so assertEquals shows what the thread actually held.
		String result = null;
		for (int i = 0; i < 100 && !expected.equals(result); i++) {
			Thread.sleep(50);
			TclEvalEvent event = new TclEvalEvent(TclThread.getInstance(thread), null, script);
			TclThread.getInstance(thread).queueEventAndWait(event);
			result = event.getResultString();
		}
		return result;
	}

	/** Polls for a while, since a stopped server gives up its port on its own thread. */
	private static boolean listening(int port, boolean expected) throws Exception {
		// Starts at the opposite of expected so the loop runs at least once; it stops as soon as a
		// connect attempt matches, or after 40 tries.
		boolean result = !expected;
		for (int i = 0; i < 40 && result != expected; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				result = true;
			} catch (ConnectException e) {
				result = false;
				Thread.sleep(50);
			}
		}
		return result;
	}

	@After
	public void stopServers() throws Exception {
		click(serverView, "Stop");
		manager.unload(RemoteServerModule.class.getName());
		for (int port = RemoteModule.INSTRUMENT_PORT; port <= RemoteModule.VIEWER_PORT; port++) {
			// Any port in the range that still accepts a connection after Stop fails the test.
			if (listening(port, false)) fail("port " + port + " still open");
		}
	}

	@Test(timeout = 20000)
	public void serversStartStopStartAndEvaluate() throws Exception {
		serverView = show(new RemoteServerModule());
		assertEquals("Remote Server Control", serverView.getName());
		click(serverView, "Start");
		click(serverView, "Stop");
		// Stop must release the port; listening polls because the stopped server releases it on
		// its own thread.
		assertEquals(false, listening(RemoteModule.INSTRUMENT_PORT, false));
		click(serverView, "Start");
		// The first word names the TclThread, and the braced Command value is the script that
		// thread is expected to evaluate.
		send(RemoteModule.INSTRUMENT_PORT, "RemoteInstrument Action = RemoteServer Command = {set x 42}");
		assertEquals("42", await("RemoteInstrument", "info exists x; set x", "42"));
		send(RemoteModule.PROCESS_PORT, "RemoteProcess Command = {set got [expr 6*7]}");
		assertEquals("42", await("RemoteProcess", "info exists got; set got", "42"));
		send(RemoteModule.VIEWER_PORT, "RemoteViewer Command = {set seen 7}");
		assertEquals("7", await("RemoteViewer", "info exists seen; set seen", "7"));
	}

	@Test(timeout = 20000)
	public void clientConnectsAndSends() throws Exception {
		serverView = show(new RemoteServerModule());
		click(serverView, "Start");
		JView clientView = show(new RemoteClientModule());
		assertEquals("Remote Client Control", clientView.getName());
		((JTextField) find(clientView, JTextField.class, null)).setText("localhost");
		click(clientView, "Connect");
		// Connect is expected to set RemoteModule's static state to client and connected, with the
		// host taken from the first text field.
		assertTrue(RemoteModule.isClient() && RemoteModule.isConnected());
		assertEquals("localhost", RemoteModule.getHost());
		// The send field is the text field in the Send button's own container, not the view's
		// first field, which holds the host.
		JTextField sendField = (JTextField) find(find(clientView, AbstractButton.class, "Send").getParent(),
				JTextField.class, null);
		sendField.setText("set y 7");
		click(clientView, "Send");
		assertEquals("7", await("RemoteInstrument", "info exists y; set y", "7"));
		click(clientView, "Disconnect");
		assertTrue(RemoteModule.isDisconnected());
		manager.unload(RemoteClientModule.class.getName());
	}

	@Test(timeout = 20000)
	public void processClientStaysDisconnected() throws Exception {
		serverView = show(new RemoteServerModule());
		click(serverView, "Start");
		RemoteProcessClient client = new RemoteProcessClient("127.0.0.1", RemoteModule.PROCESS_PORT);
		client.connectToServer();
		// Waits up to 5 s for the client thread to connect before disconnecting.
		for (int i = 0; i < 100 && !client.isConnected(); i++) Thread.sleep(50);
		client.disconnectFromServer();
		// Left on, auto-connect would have the client thread connect again at once.
		Thread.sleep(500);
		assertEquals(false, client.isConnected());
	}
}
