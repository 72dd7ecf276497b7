/*
 * A wizard screen for the instrument server's listening port. It loads the stored port into an
 * integer field and re-checks the text on every edit, putting errors and warnings into a
 * WarningSupport. finish writes the value back to the same configuration file under the same key.
 */
package rentarel.ssi.instrument.config;

import javax.swing.JLabel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import rentarel.ssi.core.swing.JIntegerField;
import rentarel.ssi.core.swing.JValidatingWizardScreen;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.core.swing.WarningSupport;
import rentarel.ssi.core.util.Configuration;

/**
 * Allows a user to edit the port number that the instrument server listens on.
 */
public class ServerPortConfigScreen extends JValidatingWizardScreen {
	private final WarningSupport ws = new WarningSupport();
	private final JIntegerField port = new JIntegerField();
	private final Configuration config = Configuration.fromFile("InstrumentModule.configuration");
	
	/**
	 * Creates a new ServerPortConfigScreen.
	 */
	public ServerPortConfigScreen() {
		// The listener is registered before the setText call below, so the loaded value is also
		// checked when the screen is built.
		port.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) { textChanged(); }
			public void removeUpdate(DocumentEvent e) { textChanged(); }
			public void changedUpdate(DocumentEvent e) { textChanged(); }
		});
		port.setText(String.valueOf(config.getInt("InstrumentServerPort", 8050)));
		
		setLayout(new TableLayout(new double[][]{
			{0.0, TableLayout.PREFERRED, 5.0, TableLayout.FILL, 0.0},
			{0.0, TableLayout.PREFERRED, 0.0}
		}));
		add(new JLabel("Server port:"), "1 1 l c");
		add(port, "3 1 f c");
	}
	/**
	 * Clears the field's earlier messages and then checks it again, so a fixed value loses its old
	 * error. The checks are not exclusive, so one value can collect several messages. For example,
	 * 0 gets the "greater than zero" error and the "greater than 1024" warning, 80 gets only that
	 * warning, and 70000 gets only the upper-bound error.
	 */
	private void textChanged() {
		ws.remove(port);
		try {
			int n = port.intValue();
			if (n <= 0) {
				ws.putError(port, "Port number must be greater than zero");
			}
			if (n > 65535) {
				ws.putError(port, "Port number must be less than 65536");
			}
			if (n == 12345) {
				// this port is used by popular trojan back-door programs
				ws.putWarning(port, "12345 is not a recommended port number (it is used by popular trojan back-door programs)");
			}
			if (n == 37337) {
				// also used by a popular trojan back-door program
				ws.putWarning(port, "37337 is not a recommended port number (it is used by popular trojan back-door programs)");
			}
			if (n <= 1024) {
				// low port numbers are commonly reserved for well-known services
				ws.putWarning(port, "Port number should be greater than 1024");
			}
		} catch (NumberFormatException ex) {
			ws.putError(port, "Port must be a number");
		}
	}
	
	public String getTitle() { return "Server Port"; }

	public boolean isFillHorizontal() { return true; }

	public boolean isFillVertical() { return false; }

	/**
	 * Returns the same WarningSupport that textChanged fills.
	 */
	protected WarningSupport getWarningSupport() { return ws; }

	protected void finish() {
		// Parses the raw field text with Integer.parseInt, which throws NumberFormatException if
		// the text is not a whole number.
		config.setInt("InstrumentServerPort", Integer.parseInt(port.getText()));
	}
}
