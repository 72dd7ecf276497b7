package rentarel.ssi.jdtrektools.swing;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;

import rentarel.ssi.core.swing.JDoubleField;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.core.swing.TextListener;
import rentarel.ssi.jdtrektools.Source;

/**
 * Editor of the nominal wavelength of a Source. Edits go to its Wavelength, which writes them
 * into the header.
 */
public class JSource extends JPanel {

	private final JLabel label = new JLabel("Wavelength (\u00C5)");
	private final JDoubleField wavelength = new JDoubleField();

	private Source source;

	/**
	 * Set while the source's value is copied into the field.
	 */
	private boolean stateChanged = false;

	public JSource() {
		setBorder(BorderFactory.createTitledBorder("Source"));
		setLayout(new TableLayout(new double[][] {{5, TableLayout.PREFERRED, 5, TableLayout.FILL, 5},
				{5, TableLayout.PREFERRED, 5}}));
		add(label, "1 1 r c");
		add(wavelength, "3 1 f c");
		wavelength.getDocument().addDocumentListener(new TextListener() {
			protected void textChanged(DocumentEvent e) {
				JSource.this.textChanged();
			}
		});
	}

	public void setSource(Source source) {
		this.source = source;
		stateChanged = true;
		wavelength.setText(String.valueOf((float) source.getWavelength().getNominal()));
		stateChanged = false;
	}

	public void setEnabled(boolean enable) {
		super.setEnabled(enable);
		label.setEnabled(enable);
		wavelength.setEnabled(enable);
	}

	private void textChanged() {
		if (stateChanged || source == null) return;
		try {
			source.getWavelength().setNominal(wavelength.doubleValue());
		} catch (NumberFormatException e) {
			// keep the header's wavelength until the text is a number
		}
	}
}
