/*
 * Lays out a label and a value, or two values joined by a 4-wide strut, in one row: the label
 * right-aligned in column 1 and the value left-aligned in column 3 after an 8-wide gap. String
 * arguments are wrapped in JLabels and passed on to the component constructors.
 */
package rentarel.ssi.image.tools;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import rentarel.ssi.core.swing.TableLayout;

/**
 * Panel showing a label component next to one or two value components.
 */
public class JLabelValue extends JPanel {
	public JLabelValue(String label, String value) {
		this(new JLabel(label), new JLabel(value));
	}

	public JLabelValue(String label, JComponent value) {
		this(new JLabel(label), value);
	}

	public JLabelValue(JComponent label, JComponent value) {
		setLayout(new TableLayout(new double[][] {{2, 0.5, 8, 0.5, 2}, {2, TableLayout.FILL, 2}}));
		add(label, "1 1 r c");
		add(value, "3 1 l c");
	}

	public JLabelValue(String label, JComponent c1, JComponent c2) {
		this(new JLabel(label), c1, c2);
	}

	public JLabelValue(JComponent label, JComponent c1, JComponent c2) {
		// c1 and c2 share the single value cell inside this box.
		Box pairBox = Box.createHorizontalBox();
		pairBox.add(c1);
		pairBox.add(Box.createHorizontalStrut(4));
		pairBox.add(c2);

		setLayout(new TableLayout(new double[][] {{2, 0.5, 8, 0.5, 2}, {2, TableLayout.FILL, 2}}));
		add(label, "1 1 r c");
		add(pairBox, "3 1 l c");
	}
}
