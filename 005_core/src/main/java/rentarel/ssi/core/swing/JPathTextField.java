/*
 * Pairs an editable text field with a "..." button that opens a file chooser starting at the typed
 * path. An approved choice replaces the field text, and getPath and setPath convert between that
 * text and a File.
 */
package rentarel.ssi.core.swing;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

/** A simple component for selecting a file or directory path */
public class JPathTextField extends JPanel {
	public static final int DIRECTORIES_ONLY = JFileChooser.DIRECTORIES_ONLY;
	public static final int FILES_ONLY = JFileChooser.FILES_ONLY;
	public static final int FILES_AND_DIRECTORIES = JFileChooser.FILES_AND_DIRECTORIES;

	private final JTextField pathField = new JTextField(20);
	private final JButton browseButton = new JButton("...");
	private int selectionMode;

	public JPathTextField(int selectionMode) {
		super(new BorderLayout(5,5));
		this.selectionMode = selectionMode;
		browseButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
		browseButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				final JFileChooser fc = new JFileChooser(pathField.getText());
				// Uses the mode given to the constructor, one of the three constants above, so the
				// chooser limits picks to files, directories or both.
				fc.setFileSelectionMode(selectionMode);
				if (fc.showOpenDialog(getTopLevelAncestor()) == JFileChooser.APPROVE_OPTION) {
					final java.io.File f = fc.getSelectedFile();
					if (f == null)
						pathField.setText(null);
					else
						pathField.setText(f.getPath());
				}
			}
		});

		add(pathField, BorderLayout.CENTER);
		add(browseButton, BorderLayout.EAST);
	}

	public void setPath(java.io.File path) {
		// path must not be null, since toString is called on it directly.
		pathField.setText(path.toString());
	}

	public java.io.File getPath() {
		return new java.io.File(pathField.getText());
	}
}
