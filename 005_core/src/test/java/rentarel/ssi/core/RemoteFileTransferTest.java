/*
 * Sends a 100000-byte random file with RemoteFileTransfer.sendFile on a free port from one thread
 * and receives it with receiveFile in the test thread. The receiver retries on ConnectException
 * every 50 ms, up to 100 times, because the sender opens the port on its own thread. The two files
 * are then compared byte for byte.
 */
package rentarel.ssi.core;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;

/**
 * RemoteFileTransfer: one side sends a file on a port, the other receives it byte for byte.
 */
public class RemoteFileTransferTest {

	@Test(timeout = 20000)
	public void fileArrivesWhole() throws Exception {
		final File sent = File.createTempFile("sent", ".img");
		File received = File.createTempFile("received", ".img");
		try {
			byte[] data = new byte[100000];
			new Random(5).nextBytes(data);
			FileOutputStream out = new FileOutputStream(sent);
			out.write(data);
			out.close();
			ServerSocket free = new ServerSocket(0);
			final int port = free.getLocalPort();
			free.close();
			Thread sender = new Thread() {
				public void run() {
					try {
						new RemoteFileTransfer().sendFile(port, sent.getPath());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			sender.start();
			for (int i = 0; ; i++) {
				try {
					new RemoteFileTransfer().receiveFile("127.0.0.1", port, received.getPath());
					break;
				} catch (ConnectException e) {
					if (i == 100) throw e;
					Thread.sleep(50);
				}
			}
			// Joined before comparing so the sender has finished writing; any exception it hit was
			// only printed.
			sender.join();
			assertArrayEquals(data, Files.readAllBytes(received.toPath()));
		} finally {
			sent.delete();
			received.delete();
		}
	}
}
