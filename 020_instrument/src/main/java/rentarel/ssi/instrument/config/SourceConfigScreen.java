/*
 * A wizard screen for choosing the x-ray source, either as an element from a combo box or as a
 * typed wavelength, using two radio buttons in one group. The starting state comes from
 * SourceConfig. The combo box keeps a label showing the chosen element's wavelength, and the
 * wavelength field is re-checked on each edit. finish saves only the value for the selected mode.
 */
package rentarel.ssi.instrument.config;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import rentarel.ssi.core.swing.JDoubleField;
import rentarel.ssi.core.swing.JValidatingWizardScreen;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.core.swing.WarningSupport;
import rentarel.ssi.corex.instr.Element;

/**
 * Allows the user to specify the element of the x-ray source used in the attached instrument.  The user
 * can choose an element from a list of common elements, or a wavelength can be specified.
 */
public class SourceConfigScreen extends JValidatingWizardScreen {
	private final WarningSupport ws = new WarningSupport();
	private final JComboBox comboBox = new JComboBox(Element.all());
	private final JDoubleField wavelength = new JDoubleField();
	private final JLabel elementWavelength = new JLabel();
	private final JRadioButton useElement = new JRadioButton("Element:");
	private final JRadioButton useWavelength = new JRadioButton("Wavelength:");
	
	/**
	 * Creates a new source configuration screen.  
	 */
	public SourceConfigScreen() {
		// Both calls read Source.configuration. A stored number such as 1.54 gives a wavelength
		// but no element, while a stored element name gives both.
		Element element = SourceConfig.getElement();
		Double d = SourceConfig.getWavelength(); 
		
		// try to keep track of whether the user was using wavelength or element
		boolean useElementLikelyMode = (d == null ? true : (element != null));	


		// Nothing stored means element mode. A stored element means element mode. A stored value
		// that is a wavelength but not an element means wavelength mode.
		ButtonGroup bg = new ButtonGroup();
		bg.add(useElement);
		bg.add(useWavelength);
		useElement.setSelected(useElementLikelyMode);
		useWavelength.setSelected(!useElementLikelyMode);
		useElement.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateEnabled();
			}
		});
		useWavelength.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateEnabled();
			}
		});
		
		// With copper as the fallback, the combo box, the label and the field below (when no
		// wavelength is stored) all start from copper's wavelength.
		if (element == null) {
			element = Element.COPPER;	// default value
		} 
		comboBox.setSelectedItem(element);
		elementWavelength.setText(String.valueOf(element.getWavelength()));
		comboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Element element = (Element)comboBox.getSelectedItem();
				if (element != null) {
					elementWavelength.setText(String.valueOf(element.getWavelength()));
				}
			}
		});
		
		// If no wavelength is stored, the field starts at the element's wavelength, so switching
		// modes starts from a matching value.
		if (d != null) {
			wavelength.setText(d.toString());
		} else {
			wavelength.setText(String.valueOf(element.getWavelength()));
		}
		// The listener is added after the field's first setText, so the starting text is only
		// checked after the first edit.
		wavelength.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) { textChanged(); }
			public void removeUpdate(DocumentEvent e) { textChanged(); }
			public void changedUpdate(DocumentEvent e) { textChanged(); }
		});
		
		setLayout(new TableLayout(new double[][]{
			{0.0, TableLayout.PREFERRED, 5.0, TableLayout.PREFERRED, 5.0, TableLayout.FILL, 0.0},
			{0.0, TableLayout.PREFERRED, 5.0, TableLayout.PREFERRED, 0.0}
		}));
		add(useElement, "1 1 l c");
		add(comboBox, "3 1 f c");
		add(elementWavelength, "5 1 f c");
		add(useWavelength, "1 3 l c");
		add(wavelength, "3 3 5 3");
		
		// Needed because setSelected does not fire action events, so the radio listeners have not
		// run yet.
		updateEnabled();
	}
	private void updateEnabled() {
		comboBox.setEnabled(useElement.isSelected());
		elementWavelength.setEnabled(useElement.isSelected());
		wavelength.setEnabled(useWavelength.isSelected());
	}
	
	/**
	 * Only the wavelength field is checked, even in element mode. For example, "0" gives the
	 * "greater than zero" error and "abc" gives the "must be a number" error.
	 */
	private void textChanged() {
		ws.remove(wavelength);
		try {
			double n = wavelength.doubleValue();
			if (n <= 0) {
				ws.putError(wavelength, "Wavelength must be greater than zero");
			}
		} catch (NumberFormatException ex) {
			ws.putError(wavelength, "Wavelength must be a number");
		}
	}
	
	public String getTitle() { return "X-ray Source"; }

	public boolean isFillHorizontal() { return false; }

	public boolean isFillVertical() { return false; }

	/**
	 * In element mode the element's name is stored. In wavelength mode doubleValue is read again,
	 * and it can throw NumberFormatException on text that is not a number.
	 */
	protected void finish() {
		if (useElement.isSelected()) {
			SourceConfig.setElement((Element)comboBox.getSelectedItem());
		} else {
			SourceConfig.setWavelength(wavelength.doubleValue());
		}
	}
	
	/**
	 * Returns the WarningSupport filled by textChanged.
	 */
	protected WarningSupport getWarningSupport() {
		return ws;
	}
}
