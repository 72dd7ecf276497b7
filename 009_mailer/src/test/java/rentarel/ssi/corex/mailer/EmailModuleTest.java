/*
 * Starts a GreenMail SMTP server on a free loopback port before each test and points the module's
 * configuration directory at a new temporary directory. Options are saved the way the E-mail tab
 * saves them, and an EmailModule built afterwards reads them. Each test then checks delivered
 * alerts, reported configuration errors, or the replies of the Tcl command server that main
 * starts. tearDown stops the server, releases the configuration file and empties the directory, so
 * no test sees options saved by another.
 */
package rentarel.ssi.corex.mailer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import rentarel.ssi.core.util.Configuration;

/**
 * Sends mail through the module to an SMTP server on loopback.
 */
public class EmailModuleTest {
	private GreenMail smtp;
	private File dir;

	/**
	 * Binding port 0 lets the operating system pick an unused port; the socket is closed so
	 * GreenMail or the command server can bind that port.
	 */
	private static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	@Before
	public void setUp() throws Exception {
		dir = Files.createTempDirectory("mailer").toFile();
		// The config.dir property is set before any option set or module reads configuration, so
		// CONFIG_FILE resolves inside the temporary directory, as the existence check in
		// alertWithAttachmentArrives confirms.
		System.setProperty("config.dir", dir.getPath());
		int port = freePort();
		System.setProperty("mail.smtp.port", String.valueOf(port));
		smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
	}

	@After
	public void tearDown() {
		smtp.stop();
		Configuration.release(new File(dir, EmailModule.CONFIG_FILE));
		File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++) files[i].delete();
		dir.delete();
	}

	/** The options as the E-mail tab saves them. */
	private void saveOptions(String server) throws Exception {
		EmailOptionSet options = new EmailOptionSet(Configuration.fromFile(EmailModule.CONFIG_FILE));
		JEmailOptions panel = (JEmailOptions) options.getComponent();
		panel.setOutgoingServer(server);
		panel.setReplyToAddress("robot@lab.example");
		panel.setAlarmsToggle(true);
		panel.setAlarmsList("staff@lab.example");
		options.save();
	}

	@Test
	public void alertWithAttachmentArrives() throws Exception {
		saveOptions("127.0.0.1");
		assertTrue(new File(dir, EmailModule.CONFIG_FILE).exists());
		File log = new File(dir, "run.log");
		FileWriter w = new FileWriter(log);
		w.write("line one\nline two\n");
		w.close();

		EmailModule module = new EmailModule();
		// The log file's path goes in as an attachment, and its text, such as line two, is
		// expected in the body read back below.
		assertTrue(module.sendAlert(EmailModule.HARDWARE_ALERT, "Goniometer", "It stopped",
				new String[] { log.getPath() }));
		// Delivery may still be in progress when sendAlert returns, so this waits up to 5000 ms
		// for one message.
		assertTrue(smtp.waitForIncomingEmail(5000, 1));
		MimeMessage msg = smtp.getReceivedMessages()[0];
		assertEquals("Goniometer", msg.getSubject());
		assertEquals("staff@lab.example", msg.getAllRecipients()[0].toString());
		assertEquals("robot@lab.example", msg.getFrom()[0].toString());
		String body = GreenMailUtil.getBody(msg);
		assertTrue(body, body.contains("It stopped"));
		assertTrue(body, body.contains("line two"));
		// Completion alerts are off, so nothing is sent for them.
		assertTrue(!module.sendAlert(EmailModule.COMPLETION_ALERT, "Done", "All done"));
	}

	@Test
	public void badConfigurationIsReported() throws Exception {
		try {
			// Save refuses an empty server, so no configuration file is written and the module
			// below finds no server.
			saveOptions("");
			fail("a missing server is not saved");
		} catch (Exception e) {
			assertEquals("Outgoing mail server is a required field", e.getMessage());
		}
		EmailModule module = new EmailModule();
		try {
			module.send("staff@lab.example", "Subject", "Body");
			fail();
		} catch (BadEmailConfigurationException e) {
			assertEquals("Missing outgoing mail server", e.getMessage());
		}
		saveOptions("127.0.0.1");
		// With a server saved but nothing listening, the failed connection is also reported as
		// BadEmailConfigurationException.
		smtp.stop();
		try {
			module.send("staff@lab.example", "Subject", "Body");
			fail("no server answers");
		} catch (BadEmailConfigurationException e) {
		}
		try {
			// The blank-body error is expected while no server is running, so the body is checked
			// before any connection is tried.
			module.send("staff@lab.example", "Subject", " ");
			fail();
		} catch (EmailException e) {
			assertEquals("Message body cannot be left blank", e.getMessage());
		}
	}

	@Test
	public void emailServerAnswersTclCommand() throws Exception {
		saveOptions("127.0.0.1");
		int port = freePort();
		// main with -p starts the command server on that port and returns while it keeps
		// listening.
		EmailModule.main(new String[] { "-p", String.valueOf(port) });
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
		socket.setSoTimeout(10000);
		try {
			OutputStream out = socket.getOutputStream();
			// Each command ends with a NUL byte; the second names an unknown type and gets an
			// error reply instead of sending mail.
			out.write("Email To = staff@lab.example Subject = {Job done} Message = {All samples done}\0".getBytes());
			out.write("Email Type = Painting Subject = S Message = M\0".getBytes());
			out.flush();
			InputStream in = socket.getInputStream();
			assertEquals("EmailCommandComplete Command = Email Result = Success", read(in));
			assertEquals("EmailCommandComplete Command = Email Result = Error Message = {Unknown type Painting}", read(in));
		} finally {
			socket.close();
		}
		assertTrue(smtp.waitForIncomingEmail(5000, 1));
		assertEquals("Job done", smtp.getReceivedMessages()[0].getSubject());
	}

	/**
	 * Replies end with a NUL byte. The c > 0 test stops at that byte or at end of stream (-1), and
	 * each byte becomes one char.
	 */
	private static String read(InputStream in) throws Exception {
		StringBuffer b = new StringBuffer();
		for (int c = in.read(); c > 0; c = in.read()) b.append((char) c);
		return b.toString();
	}
}
