package rentarel.ssi.core.comm;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import rentarel.ssi.core.tcl.TclParams;

/**
 * A TclServerThread whose service answers each request with two replies written at once from other
 * threads, as the director's PeerServer answers a sample with its status and its result: every
 * reply of every request arrives.
 */
public class TclServerThreadTest {

	@Test(timeout = 20000)
	public void repliesWrittenTogetherAllArrive() throws Exception {
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		final TclServerThread server = new TclServerThread(port, (byte) 0);
		server.addService("Peer", new Service() {
			public void handleConnect(Object connection) {
			}

			public void handleClose(Object connection) {
			}

			public void handleRead(final Object connection, TclParams in) {
				for (int i = 0; i < 2; i++) {
					new Thread() {
						public void run() {
							try {
								server.write(connection, "Peer Result = Success");
							} catch (IOException e) {
							}
						}
					}.start();
				}
			}
		});
		server.start();
		Socket socket = new Socket("127.0.0.1", port);
		try {
			TextWriter out = new TextWriter(socket.getOutputStream());
			TextReader in = new TextReader(socket.getInputStream());
			for (int i = 0; i < 100; i++) {
				out.write("Peer Action = ProcessSample");
				assertEquals("Peer Result = Success", in.readLine());
				assertEquals("Peer Result = Success", in.readLine());
			}
		} finally {
			socket.close();
			server.stopListening();
			server.stopServing();
		}
	}
}
