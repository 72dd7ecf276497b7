/*
 * Panel that edits a Crystal through a unit cell editor, a space group editor and three
 * orientation angle fields. The angles are stored in the crystal under Orientation.PROPERTY_NAME.
 * A property change copies them into the fields, and typing in a field puts back a new Orientation
 * with that one angle replaced. The two flags stop each direction from feeding the other, and
 * setCrystal moves the listener from the old crystal to the new one.
 */
package rentarel.ssi.jdtrektools.swing;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;

import rentarel.ssi.core.swing.JDoubleField;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.core.swing.TextListener;
import rentarel.ssi.corex.crystal.Crystal;
import rentarel.ssi.corex.crystal.JSpaceGroup;
import rentarel.ssi.corex.crystal.JUnitCell;
import rentarel.ssi.jdtrektools.Orientation;

/**
 * Editor of a crystal: its unit cell, space group and orientation angles.
 */
public class JCrystal extends JPanel implements PropertyChangeListener {

	private final JUnitCell cell;
	private final JSpaceGroup spaceGroup;
	private final JDoubleField[] orientFields = new JDoubleField[3];
	private final JPanel orientPanel;

	private Crystal crystal;

	/**
	 * Set while the crystal's angles are copied into the fields, so the edits are not written back.
	 */
	private boolean stateChanged = false;
	/**
	 * Set while a typed angle is written to the crystal, so the field being typed in is kept.
	 */
	private boolean textChanged = false;

	public JCrystal() {
		this(new Crystal());
	}

	public JCrystal(Crystal crystal) {
		this.crystal = crystal;
		cell = new JUnitCell(crystal);
		cell.setBorder(BorderFactory.createTitledBorder("Unit cell"));
		spaceGroup = new JSpaceGroup(crystal);
		spaceGroup.setBorder(BorderFactory.createTitledBorder("Space group"));
		// Three equal columns between 5-pixel gaps, with a label row above a field row; angle i
		// goes in column 1 + 2i, so columns 1, 3 and 5.
		orientPanel = new JPanel(new TableLayout(new double[][] {
				{5, 0.33, 5, 0.33, 5, 0.33, 5}, {5, TableLayout.PREFERRED, 3, TableLayout.PREFERRED, 5}}));
		orientPanel.setBorder(BorderFactory.createTitledBorder("Orientation"));
		for (int i = 0; i < 3; i++) {
			orientFields[i] = new JDoubleField();
			final int i1 = i;
			orientFields[i].getDocument().addDocumentListener(new TextListener() {
				protected void textChanged(DocumentEvent e) {
					JCrystal.this.textChanged(i1);
				}
			});
			orientPanel.add(new JLabel(Orientation.getName(i)), (1 + 2 * i) + " 1 c c");
			orientPanel.add(orientFields[i], (1 + 2 * i) + " 3 f c");
		}
		setLayout(new TableLayout(new double[][] {{5, TableLayout.FILL, 5},
				{5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.FILL, 5}}));
		add(cell, "1 1 f f");
		add(orientPanel, "1 3 f f");
		add(spaceGroup, "1 5 f f");
		// The listener is added before stateChanged fills the fields with the current angles.
		crystal.addPropertyChangeListener(Orientation.PROPERTY_NAME, this);
		stateChanged();
	}

	public void setCrystal(Crystal newCrystal) {
		// A null crystal is replaced by an empty one, so the listener calls and the editors always
		// have a crystal.
		if (newCrystal == null) newCrystal = new Crystal();
		crystal.removePropertyChangeListener(Orientation.PROPERTY_NAME, this);
		crystal = newCrystal;
		crystal.addPropertyChangeListener(Orientation.PROPERTY_NAME, this);
		cell.setCrystal(newCrystal);
		spaceGroup.setCrystal(newCrystal);
		stateChanged();
	}

	public void setEditable(boolean editable) {
		cell.setEditable(editable);
		spaceGroup.setEditable(editable);
		for (int i = 0; i < 3; i++)
			orientFields[i].setEditable(editable);
	}

	public void setEnabled(boolean enable) {
		super.setEnabled(enable);
		// The unit cell editor's children are enabled one by one.
		Component[] comps = cell.getComponents();
		for (int i = 0; i < comps.length; i++)
			comps[i].setEnabled(enable);
		spaceGroup.setEnabled(enable);
		for (int i = 0; i < 3; i++)
			orientFields[i].setEnabled(enable);
	}

	public void propertyChange(PropertyChangeEvent e) {
		stateChanged();
	}

	private Orientation getOrientation() {
		Object o = crystal.get(Orientation.PROPERTY_NAME);
		// A missing value, or one that is not an Orientation, reads as a new Orientation.
		return o instanceof Orientation ? (Orientation) o : new Orientation();
	}

	private void stateChanged() {
		stateChanged = true;
		// When this runs inside a put made by textChanged, the fields are left alone, so the text
		// being typed stays as typed.
		if (!textChanged) {
			Orientation orient = getOrientation();
			for (int i = 0; i < 3; i++)
				orientFields[i].setText(String.valueOf(orient.get(i)));
		}
		stateChanged = false;
	}

	private void textChanged(int i) {
		textChanged = true;
		// Each setText in stateChanged fires document events that arrive here; the flag makes them
		// return without touching the crystal.
		if (!stateChanged) {
			try {
				double value = orientFields[i].doubleValue();
				// derive gives an Orientation with angle i set to the typed value, and that
				// Orientation is put back into the crystal.
				crystal.put(Orientation.PROPERTY_NAME, getOrientation().derive(i, value));
			} catch (NumberFormatException e) {
				// keep the crystal's angle until the text is a number
			}
		}
		textChanged = false;
	}
}
