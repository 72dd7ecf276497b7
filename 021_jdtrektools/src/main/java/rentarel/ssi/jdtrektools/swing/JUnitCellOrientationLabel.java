/*
 * Shows a crystal's six unit cell values and, when the crystal holds one, its three orientation
 * angles as centred HTML text that updateInfo rebuilds on every property change the crystal fires.
 * setCrystal moves the single shared listener from the previous crystal to the new one, so only
 * the current crystal drives the label; both constructors go through it.
 */
package rentarel.ssi.jdtrektools.swing;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;

import javax.swing.JLabel;
import javax.swing.JPanel;

import rentarel.ssi.corex.crystal.Crystal;
import rentarel.ssi.corex.crystal.UnitCell;
import rentarel.ssi.jdtrektools.Orientation;

/**
 * Read-only display of a crystal's unit cell and orientation angles, following the crystal's
 * changes.
 */
public class JUnitCellOrientationLabel extends JPanel {

	private final JLabel info = new JLabel("", JLabel.CENTER);

	/**
	 * Kept as one instance so that setCrystal removes exactly the listener it added to the
	 * previous crystal.
	 */
	private final PropertyChangeListener pcl = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent e) {
			updateInfo();
		}
	};

	private Crystal crystal;

	public JUnitCellOrientationLabel() {
		this(new Crystal());
	}

	public JUnitCellOrientationLabel(Crystal crystal) {
		super(new BorderLayout());
		add(info);
		setCrystal(crystal);
	}

	/**
	 * A null falls back to a fresh default crystal.
	 */
	public void setCrystal(Crystal newCrystal) {
		if (newCrystal == null) newCrystal = new Crystal();
		// Without this removal the old crystal would keep rewriting the label with its own values.
		if (crystal != null)
			crystal.removePropertyChangeListener(pcl);
		crystal = newCrystal;
		crystal.addPropertyChangeListener(pcl);
		// Refreshes at once rather than waiting for the new crystal's next property change.
		updateInfo();
	}

	private void updateInfo() {
		// The default locale number format, capped at four fraction digits; trailing zeros are
		// dropped, so 90.0 shows as 90.
		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setMaximumFractionDigits(4);
		UnitCell cell = crystal.getUnitCell();
		StringBuffer sb = new StringBuffer("<html>");
		for (int i = 0; i < 6; i++) {
			sb.append(UnitCell.getName(i)).append(": ").append(nf.format(cell.get(i)));
			// A break after index 2 and after index 5 puts the first three cell values on one line
			// and the last three on the next; the other entries are spaced by two non-breaking
			// spaces.
			sb.append(i == 2 || i == 5 ? "<br>" : "&nbsp;&nbsp;");
		}
		Object o = crystal.get(Orientation.PROPERTY_NAME);
		// Angles appear only when the stored property is an Orientation; otherwise the text ends
		// after the two cell lines.
		if (o instanceof Orientation) {
			Orientation orient = (Orientation) o;
			for (int i = 0; i < 3; i++) {
				sb.append(Orientation.getName(i)).append(": ").append(nf.format(orient.get(i)));
				if (i < 2) sb.append("&nbsp;&nbsp;");
			}
		}
		sb.append("</html>");
		info.setText(sb.toString());
	}
}
