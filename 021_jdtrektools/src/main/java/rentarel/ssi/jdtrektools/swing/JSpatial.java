package rentarel.ssi.jdtrektools.swing;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;

import rentarel.ssi.core.swing.JDoubleField;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.core.swing.TextListener;
import rentarel.ssi.jdtrektools.Spatial;

/**
 * Editor of the beam position (pixels) of a Spatial. Edits go to the Spatial, which writes them
 * into its header.
 */
public class JSpatial extends JPanel {

	private final JDoubleField[] beamFields = new JDoubleField[2];
	private final JLabel[] labels = { new JLabel("X (px)"), new JLabel("Y (px)") };

	private Spatial spatial;

	/**
	 * Set while the spatial's values are copied into the fields.
	 */
	private boolean stateChanged = false;

	public JSpatial() {
		setBorder(BorderFactory.createTitledBorder("Beam position"));
		setLayout(new TableLayout(new double[][] {{5, TableLayout.PREFERRED, 5, TableLayout.FILL, 5},
				{5, TableLayout.PREFERRED, 3, TableLayout.PREFERRED, 5}}));
		for (int i = 0; i < 2; i++) {
			beamFields[i] = new JDoubleField();
			beamFields[i].getDocument().addDocumentListener(new TextListener() {
				protected void textChanged(DocumentEvent e) {
					JSpatial.this.textChanged();
				}
			});
			add(labels[i], "1 " + (1 + 2 * i) + " r c");
			add(beamFields[i], "3 " + (1 + 2 * i) + " f c");
		}
	}

	public void setSpatial(Spatial spatial) {
		this.spatial = spatial;
		stateChanged = true;
		double[] beam = spatial.getBeamPos();
		for (int i = 0; i < 2; i++)
			beamFields[i].setText(String.valueOf(beam[i]));
		stateChanged = false;
	}

	public void setEnabled(boolean enable) {
		super.setEnabled(enable);
		for (int i = 0; i < 2; i++) {
			labels[i].setEnabled(enable);
			beamFields[i].setEnabled(enable);
		}
	}

	private void textChanged() {
		if (stateChanged || spatial == null) return;
		try {
			spatial.setBeamPos(new double[] {
					beamFields[0].doubleValue(), beamFields[1].doubleValue() });
		} catch (NumberFormatException e) {
			// keep the header's position until both fields are numbers
		}
	}
}
