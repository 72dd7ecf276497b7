/*
 * Lets the user choose an ImageDisplayOrientation or use the image's own orientation, and loads
 * and stores that choice as the preferred orientation. restore copies the preference into the
 * check box and combo box, and save stores getSelected, where a selected "Use image default
 * orientation" box stands for null. The label, the combo box and the "?" button are enabled only
 * while that box is clear, and "?" opens a non-modal dialog listing every orientation with its
 * description.
 */
package rentarel.ssi.image.tools;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.image.ImageDisplayOrientation;

/**
 * Panel for choosing the image display orientation.
 */
public class JOrientation extends JPanel {
	private final JCheckBox useHeader;
	private final JLabel label;
	private final JComboBox<ImageDisplayOrientation> comboBox;
	private final JButton desc;

	public JOrientation() {
		useHeader = new JCheckBox("Use image default orientation");
		useHeader.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				updateEnabled();
			}
		});
		comboBox = new JComboBox<>(ImageDisplayOrientation.getAll());
		// Index 0 gives the combo box a selection even when restore leaves it alone for a null
		// preference.
		comboBox.setSelectedIndex(0);
		desc = new JButton("?");
		desc.setToolTipText("Show descriptions of the different orientation options");
		desc.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				showDesc();
			}
		});
		label = new JLabel("Orientation:");
		setLayout(new TableLayout(new double[][] {{0, TableLayout.PREFERRED, 20, TableLayout.PREFERRED, 5,
				TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 0},
				{0, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 0}}));
		add(useHeader, "1 1 7 1");
		add(label, "3 3 l c");
		add(comboBox, "5 3 f c");
		add(desc, "7 3 f c");
		// Called last, so the panel opens showing the stored preference with the enabled states to
		// match.
		restore();
	}

	/**
	 * Null means the image default, and save stores it as such.
	 */
	public ImageDisplayOrientation getSelected() {
		if (useHeader.isSelected())
			return null;
		else
			return (ImageDisplayOrientation) comboBox.getSelectedItem();
	}

	private void showDesc() {
		final JDialog dialog;
		// The dialog is owned by this panel's window: a Frame owner when the window is one,
		// otherwise the window is cast to Dialog.
		Window parent = SwingUtilities.getWindowAncestor(this);
		if (parent instanceof Frame) {
			dialog = new JDialog((Frame) parent, "Orientation Info", false);
		} else {
			dialog = new JDialog((Dialog) parent, "Orientation Info", false);
		}
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// The label text is HTML with one table row per orientation, its name in bold followed by
		// its description.
		StringBuffer b = new StringBuffer("<html>");
		for (ImageDisplayOrientation ido : ImageDisplayOrientation.getAll()) {
			b.append("<tr><td><b>" + ido.toString() + ":</td></b><td>" + ido.getDescription() + "</td></tr>");
		}
		b.append("</html>");
		JLabel descLabel = new JLabel(b.toString());
		JButton close = new JButton("Close");
		close.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				dialog.setVisible(false);
				dialog.dispose();
			}
		});
		JPanel bottomPanel = new JPanel();
		bottomPanel.add(close);
		JPanel content = new JPanel(new BorderLayout());
		content.add(descLabel, BorderLayout.CENTER);
		content.add(bottomPanel, BorderLayout.SOUTH);
		dialog.getContentPane().add(content);
		dialog.pack();
		// The dialog opens just right of the combo box on screen; getLocationOnScreen needs the
		// combo box to be showing, which holds when the button is clicked.
		Point comboPoint = comboBox.getLocationOnScreen();
		dialog.setLocation(new Point(comboPoint.x + comboBox.getSize().width, comboPoint.y));
		dialog.setVisible(true);
	}

	public void restore() {
		ImageDisplayOrientation ido = ImageDisplayOrientation.getPreferred();
		// A null preference checks the box and keeps the current combo selection.
		useHeader.setSelected(ido == null);
		if (ido != null)
			comboBox.setSelectedItem(ido);
		updateEnabled();
	}

	/**
	 * All three follow the check box, so they are disabled while the image default is chosen.
	 */
	private void updateEnabled() {
		label.setEnabled(!useHeader.isSelected());
		comboBox.setEnabled(!useHeader.isSelected());
		desc.setEnabled(!useHeader.isSelected());
	}

	public void save() {
		ImageDisplayOrientation.setPreferred(getSelected());
	}
	
}
