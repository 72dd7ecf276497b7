package rentarel.ssi.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import rentarel.ssi.core.comm.TextReader;
import rentarel.ssi.core.comm.TextWriter;

/**
 * TclServerModule, as EmailModule.main loads it: each NUL-delimited message is a Tcl script, and
 * the reply is its result or Error = {...}.
 */
public class TclServerModuleTest {

	@Test(timeout = 20000)
	public void scriptsAreEvaluatedAndAnswered() throws Exception {
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		ModuleManager manager = new ModuleManager();
		manager.load(new TclServerModule(port));
		Socket socket = new Socket("127.0.0.1", port);
		try {
			TextWriter out = new TextWriter(socket.getOutputStream());
			TextReader in = new TextReader(socket.getInputStream());
			out.write("set z 6; expr {$z * 7}");
			assertEquals("42", in.readLine());
			out.write("nosuchcommand");
			assertEquals("Error = {invalid command name \"nosuchcommand\"}", in.readLine());
			// An empty result is answered with the delimiter alone, which TextReader reads as null.
			out.write("set empty {}");
			assertNull(in.readLine());
			out.write("expr {1 + 1}");
			assertEquals("2", in.readLine());
		} finally {
			socket.close();
			manager.unload(TclServerModule.class.getName());
		}
	}
}
