/*
 * Runs a RemoteFileSystemViewServer on a daemon thread and drives it from a client on the loopback
 * address. One test uses RemoteFileChooser's dialog and the other uses RemoteFileSystemModel
 * directly. The server listens on three ports (command, data and file transfer), each chosen by
 * freePort before serve, and the client is given the same three numbers. Each serve call runs one
 * session, and the tests take the serving thread's end as the sign that the client closed its
 * session. Clients wait or retry until the server listens, because serve runs on another thread.
 */
package rentarel.ssi.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Random;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;

import org.junit.Test;

/**
 * RemoteFileSystemViewServer and its client, RemoteFileSystemModel as RemoteFileChooser drives it:
 * a directory is listed and a file downloaded whole.
 */
public class RemoteFileSystemViewServerTest {

	/**
	 * Binding port 0 lets the operating system pick a free port; closing the socket releases it so
	 * the server can bind that number.
	 */
	private static int freePort() throws Exception {
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		return port;
	}

	/** Serves one session on free ports in a daemon thread. */
	private static Thread serve(final RemoteFileSystemViewServer server) throws Exception {
		server.setCommandPort(freePort());
		server.setDataPort(freePort());
		server.setFileTransferPort(freePort());
		// serve blocks for the whole session, so it runs on its own thread; its exceptions are
		// only printed, and the test notices them as a hung thread or a failing client.
		Thread serving = new Thread() {
			public void run() {
				try {
					server.serve();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		// Daemon, so a server that never finishes does not keep the JVM running.
		serving.setDaemon(true);
		serving.start();
		return serving;
	}

	/** Serves one session for the chooser; returns once the command port listens. */
	private static Thread serve(RemoteFileChooser chooser) throws Exception {
		RemoteFileSystemViewServer server = new RemoteFileSystemViewServer();
		Thread serving = serve(server);
		// Probes the command port by binding it: a BindException means the server already holds
		// it. The probe gives up after 100 tries, 50 ms apart.
		for (int i = 0; ; i++) {
			try {
				new ServerSocket(server.getCommandPort()).close();
			} catch (BindException listening) {
				break;
			}
			if (i == 100) throw new AssertionError("server does not listen");
			Thread.sleep(50);
		}
		chooser.setHost("127.0.0.1");
		chooser.setCommandPort(server.getCommandPort());
		chooser.setDataPort(server.getDataPort());
		chooser.setFileTransferPort(server.getFileTransferPort());
		return serving;
	}

	/**
	 * Reads a private field of the chooser by reflection to reach its list, button and dialog.
	 */
	private static Object field(RemoteFileChooser chooser, String name) throws Exception {
		Field field = RemoteFileChooser.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(chooser);
	}

	/** The chooser ends its session, so the one-client server finishes, whether a file is opened or the window closed. */
	@Test(timeout = 20000)
	public void chooserEndsItsSessionOnOpenAndOnWindowClose() throws Exception {
		File dir = Files.createTempDirectory("remote").toFile();
		File file = new File(dir, "frame.img");
		RemoteFileChooser chooser = new RemoteFileChooser();
		try {
			// An empty file is enough, since only its path is checked.
			new FileOutputStream(file).close();
			chooser.setStartDirectory(dir.getPath());
			Thread serving = serve(chooser);
			chooser.showDialog(null, "Remote", false);
			((JList) field(chooser, "fileList")).setSelectedIndex(0);
			((JButton) field(chooser, "openBtn")).doClick();
			// Opening the selected entry is expected to yield the file's full path on the server
			// side, which here is the temp file itself.
			assertEquals(file.getPath(), chooser.getRemoteFilePath());
			serving.join(5000);
			// The serving thread ends only if the chooser closed its session when the file was
			// opened.
			assertFalse(serving.isAlive());
			serving = serve(chooser);
			chooser.showDialog(null, "Remote", false);
			JDialog dialog = (JDialog) field(chooser, "dialog");
			// Closing the window without opening a file must also end the session.
			dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
			serving.join(5000);
			assertFalse(serving.isAlive());
		} finally {
			file.delete();
			dir.delete();
		}
	}

	@Test(timeout = 20000)
	public void listsADirectoryAndDownloadsAFile() throws Exception {
		File dir = Files.createTempDirectory("remote").toFile();
		File file = new File(dir, "frame.img");
		File local = new File(dir, "copy.img");
		final RemoteFileSystemViewServer server = new RemoteFileSystemViewServer();
		Thread serving = serve(server);
		RemoteFileSystemModel model = new RemoteFileSystemModel();
		try {
			byte[] data = new byte[50000];
			// A fixed seed gives the same 50000 bytes on every run.
			new Random(3).nextBytes(data);
			FileOutputStream out = new FileOutputStream(file);
			out.write(data);
			out.close();
			model.setHost("127.0.0.1");
			model.setCommandPort(server.getCommandPort());
			model.setDataPort(server.getDataPort());
			model.setFileTransferPort(server.getFileTransferPort());
			// open throws ConnectException until the server thread listens; it is retried every 50
			// ms and rethrown after 100 tries.
			for (int i = 0; ; i++) {
				try {
					model.open();
					break;
				} catch (ConnectException e) {
					if (i == 100) throw e;
					Thread.sleep(50);
				}
			}
			// Up from a root there is no parent, and the server goes on to list and send.
			assertNull(model.getParentDirectory(model.createFileObject(File.listRoots()[0].getPath())));
			// At this point the directory holds only frame.img, because copy.img is created by the
			// download below.
			RemoteFile[] files = model.getFiles(model.createFileObject(dir.getPath()));
			assertEquals(1, files.length);
			assertEquals("frame.img", files[0].getName());
			model.download(files[0], local.getPath());
			assertArrayEquals(data, Files.readAllBytes(local.toPath()));
		} finally {
			model.close();
			// close ends the session so serve returns; the join has no timeout, which leaves the
			// test's 20 s timeout as the bound.
			serving.join();
			file.delete();
			local.delete();
			dir.delete();
		}
	}
}
