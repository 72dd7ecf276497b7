/*
 * Supplies AbstractConfigModel with the server configuration file name, no instrument chooser
 * screen and the fixed IMCA.configuration name. It also supplies a wizard made of one
 * ServerScreen. ServerScreen reads Host and Port from the given file at construction. It checks
 * the port text on every document change through its WarningSupport, and writes both values back
 * to the configuration in finish.
 */
package rentarel.ssi.imca;

import java.io.File;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import rentarel.ssi.core.swing.JIntegerField;
import rentarel.ssi.core.swing.JValidatingWizardScreen;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.core.swing.WarningSupport;
import rentarel.ssi.core.util.Configuration;
import rentarel.ssi.core.wizard.DefaultWizardModel;
import rentarel.ssi.core.wizard.WizardModel;
import rentarel.ssi.core.wizard.WizardScreen;
import rentarel.ssi.instrument.config.AbstractConfigModel;

/**
 * The wizard model of the IMCA plugin: imports the instrument server configuration file
 * (MSCServDetIMCA.configuration) with IMCA.configuration beside it, and edits the server's host
 * and port before both are copied into the configuration directory.
 */
public class ImcaConfigModel extends AbstractConfigModel {

	public ImcaConfigModel() {
		super("MSCServDetIMCA.configuration");
	}

	protected WizardScreen createSpecificInstrumentChooser(File serverConfig) {
		// Returns null, so no instrument-specific choice is offered; getInstrConfigFileName
		// ignores the screen argument.
		return null;
	}

	protected WizardModel createConfigModel(File serverFile, File instrumentSpecificFile) {
		// The instrument-specific file is not used here; the wizard has ServerScreen as its only
		// screen.
		return new DefaultWizardModel(new ServerScreen(serverFile));
	}

	protected String getInstrConfigFileName(WizardScreen specificInstrScreen) {
		return "IMCA.configuration";
	}

	/**
	 * Edits Host and Port of the (temporary copy of the) server configuration file.
	 */
	private static class ServerScreen extends JValidatingWizardScreen {
		/**
		 * Holds the port error, if any; the base screen reaches it through getWarningSupport.
		 */
		private final WarningSupport ws = new WarningSupport();
		private final JTextField host = new JTextField();
		private final JIntegerField port = new JIntegerField();
		private final Configuration config;

		ServerScreen(File serverFile) {
			config = Configuration.fromFile(serverFile);
			// The listener is added before setText below, so the initial port text fires document
			// events and is checked like typed text.
			port.getDocument().addDocumentListener(new DocumentListener() {
				public void insertUpdate(DocumentEvent e) { textChanged(); }
				public void removeUpdate(DocumentEvent e) { textChanged(); }
				public void changedUpdate(DocumentEvent e) { textChanged(); }
			});
			host.setText(config.get("Host", "127.0.0.1"));
			port.setText(String.valueOf(config.getInt("Port", 8086)));

			// Columns are margin, label, 5-pixel gap, stretching field and margin. Rows are two
			// preferred-height rows with a 5-pixel gap. Constraints read as column, row,
			// horizontal and vertical alignment.
			setLayout(new TableLayout(new double[][]{
				{0.0, TableLayout.PREFERRED, 5.0, TableLayout.FILL, 0.0},
				{0.0, TableLayout.PREFERRED, 5.0, TableLayout.PREFERRED, 0.0}
			}));
			add(new JLabel("Server host:"), "1 1 l c");
			add(host, "3 1 f c");
			add(new JLabel("Server port:"), "1 3 l c");
			add(port, "3 3 f c");
		}

		private void textChanged() {
			// Clears the previous error first, so a corrected value leaves no warning and at most
			// one error is held for the port.
			ws.remove(port);
			try {
				int n = port.intValue();
				// Valid ports are 1 to 65535; for example 0 or 70000 produce this error, while
				// 8086 passes.
				if (n <= 0 || n > 65535) {
					ws.putError(port, "Port number must be between 1 and 65535");
				}
			} catch (NumberFormatException ex) {
				// Text that is not a number reaches here from intValue.
				ws.putError(port, "Port must be a number");
			}
		}

		public String getTitle() { return "Instrument Server"; }

		public boolean isFillHorizontal() { return true; }

		public boolean isFillVertical() { return false; }

		protected WarningSupport getWarningSupport() { return ws; }

		/**
		 * Writes the trimmed host and the parsed port back into the configuration read in the
		 * constructor.
		 */
		protected void finish() {
			config.set("Host", host.getText().trim());
			config.setInt("Port", port.intValue());
		}
	}
}
