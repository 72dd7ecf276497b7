package rentarel.ssi.singlextal.sample;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.EventListener;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;

import rentarel.ssi.core.swing.JInputPane;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.core.util.ListenerList;

/**
 * A directory chooser which allows creation of new directories on the fly.
 * 
 */
public class JDirectoryChooser extends JPanel {

	/**
	 * Application-main method used for debugging
	 * 
	 * @param args the command line arguments
	 */
	static public void main(String[] args) {
		final JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().add(new JDirectoryChooser());
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}

	/**
	 * The tree of directories
	 */
	final private JDirectoryChooserTree tree;

	/**
	 * The text field containing the selected directory
	 */
	final private JTextField textField;

	/**
	 * The virtual directory, if any (one that does not exist yet)
	 */
	private File virtualDir = null;

	/**
	 * The label to associate with the "New Directory" option in the popup when right-clicking on a
	 * folder
	 */
	protected String newDirLabelString = "New Directory";

	/**
	 * The set of virtual references that are tracked
	 */
	private final ReferenceCounter virtualReferences = new ReferenceCounter();

	/**
	 * Whether we are notifying listeners of a state change, for deciding on the type of action to
	 * take to avoid cyclic behaviour
	 */
	private boolean inNotify = false;

	/**
	 * Container for all state-change listeners
	 */
	private final ListenerList listeners = new ListenerList();

	/**
	 * Create a directory chooser with a default directory chooser tree
	 */
	public JDirectoryChooser() {
		this(new JDirectoryChooserTree());
	}

	/**
	 * Create a directory chooser which uses the given directory chooser tree
	 * 
	 * @param chooserTree the directory chooser tree
	 */
	public JDirectoryChooser(JDirectoryChooserTree chooserTree) {
		this(chooserTree, "Directory:");
	}

	/**
	 * Create a directory chooser which uses the given directory chooser tree
	 * 
	 * @param chooserTree the directory chooser tree
	 * @param label the label of the text box
	 */
	public JDirectoryChooser(JDirectoryChooserTree chooserTree, String label) {
		tree = chooserTree;
		tree.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				treeChanged();
			}
		});
		tree.addTreeMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// The popup trigger fires on press on some platforms and on release on others, so
				// all three events are checked.
				if (e.isPopupTrigger()) {
					popup(e);
				}
			}

			@Override
			public void mousePressed(MouseEvent e) {
				if (e.isPopupTrigger()) {
					popup(e);
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger()) {
					popup(e);
				}
			}
		});
		textField = new JTextField();
		textField.getDocument().addDocumentListener(new DocumentListener() {
			public void changedUpdate(DocumentEvent e) {
				textChanged();
			}

			public void insertUpdate(DocumentEvent e) {
				textChanged();
			}

			public void removeUpdate(DocumentEvent e) {
				textChanged();
			}
		});

		setLayout(new TableLayout(new double[][] { { 0.0, TableLayout.FILL, 0.0 },
				{ 0.0, TableLayout.PREFERRED, 5.0, TableLayout.PREFERRED, 1.0, TableLayout.FILL, 0.0 } }));

		add(new JLabel(label), "1 1 l c");
		add(textField, "1 3 f c");
		add(tree, "1 5 f f");
	}

	/**
	 * Set the icon used for the current directory
	 * 
	 * @param curDirIcon the icon used for the current directory
	 */
	public void setCurDirIcon(final Icon curDirIcon) {
		tree.setCurDirIcon(curDirIcon);
	}

	/**
	 * Set the label associated with the "New Directory" option in the popup menu
	 * 
	 * @param newDirLabelString2 the label associated with the "New Directory" option in the popup
	 *          menu
	 * 
	 */
	public void setNewDirLabelString(String newDirLabelString2) {
		newDirLabelString = newDirLabelString2;
	}

	/**
	 * Display the popup menu at the given point
	 * 
	 * @param event the mouse event
	 */
	protected void popup(MouseEvent event) {
		// The popup appears only over a node. That node is selected first, so newDir creates under
		// it.
		final TreePath tp = tree.getPathForLocation(event.getPoint());
		if (tp != null) {
			tree.setSelectionPath(tp);
			final JMenuItem item = new JMenuItem(newDirLabelString + "...");
			item.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					newDir();
				}
			});

			final JPopupMenu popup = new JPopupMenu();
			popup.add(item);
			popup.show(tree.getTreeComponent(), event.getPoint().x, event.getPoint().y);
		}
	}

	/**
	 * Create a new directory by opening an input dialog
	 */
	private void newDir() {
		final File curDir = tree.getCurrentDirectory();
		assert (curDir != null);
		final JPanel innerPanel = new JPanel();
		final JTextField field = new JTextField();
		final int height = field.getPreferredSize().height;
		field.setPreferredSize(new Dimension(100, height));
		final JLabel label = new JLabel(curDir.toString() + File.separator);
		innerPanel.setLayout(
				new TableLayout(new double[][] { { 5, TableLayout.PREFERRED, 5, TableLayout.FILL, 5 },
						{ 5, TableLayout.PREFERRED, 5 } }));
		innerPanel.add(label, "1 1 l c");
		innerPanel.add(field, "3 1 f c");
		if (JInputPane.showInputDialog(this, innerPanel, newDirLabelString) == JInputPane.OK) {
			// Nothing is created on disk here. Setting the text triggers textChanged, which
			// inserts a virtual node if the path does not exist.
			textField.setText(new File(curDir, field.getText()).toString());
		}
	}

	/**
	 * Set the selected directory
	 * 
	 * @param dir the selected directory
	 */
	public void setDirectory(File dir) {
		// Like typing, this goes through textChanged, so the tree selection and listeners follow.
		textField.setText(dir.toString());
	}

	/**
	 * Get the selected directory
	 * 
	 * @return the selected directory, or null if none is given
	 */
	public File getDirectory() {
		final String dirName = textField.getText();
		// Empty text means no directory, and then no event is fired.
		if (dirName.length() > 0) {
			File dir;
			try {
				// The canonical form resolves relative text and "..". If it fails, null is
				// returned and listeners are not notified.
				dir = new File(dirName).getCanonicalFile();
				return dir;
			} catch (IOException e) {
				Logger.getLogger(getClass()).warn("", e); //$NON-NLS-1$
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Update the given directory
	 * 
	 * @param dir the directory to update
	 * @throws IOException
	 */
	public void update(File dir) throws IOException {
		// An existing directory is refreshed in the tree. A missing one is selected through the
		// text field, which makes it virtual.
		if (dir.exists()) {
			tree.update(dir);
		} else {
			setDirectory(dir);
		}
	}

	/**
	 * Create a virtual directory
	 * 
	 * @param dir the virtual directory
	 * @param object the owner reference
	 * @return the tree path of the virtual directory
	 * @throws IOException
	 */
	public TreePath createVirtualDir(File dir, Object object) throws IOException {
		final TreePath tp = tree.createVirtualDir(dir);
		// References are counted per owner, so the same virtual directory stays in the tree until
		// every owner has removed it.
		virtualReferences.addReference(dir, object);
		return tp;
	}

	/**
	 * Create a virtual directory and give it a particular icon
	 * 
	 * @param dir the virtual directory
	 * @param object the owner reference
	 * @param icon the icon
	 * @return the tree path of the virtual directory
	 * @throws IOException
	 */
	public TreePath createVirtualDir(File dir, Object object, Icon icon) throws IOException {
		final TreePath tp = createVirtualDir(dir, object);
		// Setting the default icon as well makes restoreDefaultIcon return to this icon.
		tree.setIcon(tp, icon);
		tree.setDefaultIcon(tp, icon);
		return tp;
	}

	/**
	 * Remove a virtual directory
	 * 
	 * @param dir the virtual directory
	 * @param object the reference
	 * @throws IOException
	 */
	public void removeVirtualDir(File dir, Object object) throws IOException {
		virtualReferences.removeReference(dir, object);
		if (!virtualReferences.hasReferences(dir)) {
			// Parents are removed recursively. Removing a/b/c, where a/b also does not exist and
			// is unreferenced, removes a/b too, and so on up to the first parent that exists or is
			// referenced.
			tree.removeVirtualDir(dir);

			// Remove any parent virtual directories that no longer exist and no longer are needed
			final File parent = dir.getParentFile();
			if (parent != null && !parent.exists() && !virtualReferences.hasReferences(parent)) {
				removeVirtualDir(parent, null);
			}
		}
	}

	/**
	 * Called from the text field when changed, updates the selected tree node to the name of the new
	 * directory. If the directory does not yet exist, a virtual directory is inserted into the tree and
	 * selected.
	 */
	private void textChanged() {
		final File newDir = getDirectory();
		if (newDir != null) {
			// Selecting a tree path calls treeChanged, which sets the text again. The flag breaks
			// that loop, and treeChanged's setText likewise skips this block.
			if (!inNotify) {
				inNotify = true;
				try {
					// The chooser's previous virtual node is dropped first, so it owns at most one
					// virtual directory at a time.
					if (virtualDir != null) {
						TreePath tp = tree.getPath(virtualDir);
						if (tp != null) {
							tree.restoreDefaultIcon(tp);
						}
						removeVirtualDir(virtualDir, this);
						virtualDir = null;
					}
					
					TreePath tp;
					if (!newDir.exists()) {
						virtualDir = newDir;
						tp = createVirtualDir(virtualDir, this);
					} else {
						tp = tree.getPath(newDir);
					}
					if (tp != null) {
						tree.setSelectionPath(tp);
					}
				} catch (IOException e) {
					Logger.getLogger(getClass()).warn("Unable to update", e); //$NON-NLS-1$
				}
				inNotify = false;
			}
			// This also fires when called back from treeChanged's setText, so listeners see
			// selections made in the tree.
			fireStateChanged();
		}
	}

	/**
	 * Called from the tree to notify that the tree selection changed
	 */
	private void treeChanged() {
		if (!inNotify) {
			inNotify = true;
			try {
				if (virtualDir != null) {
					TreePath tp = tree.getPath(virtualDir);
					removeVirtualDir(virtualDir, this);
					// Clearing the field keeps the next textChanged from removing the same node
					// again.
					virtualDir = null;
				}
			} catch (IOException e) {
				Logger.getLogger(getClass()).warn("Unable to remove virtual directory", e); //$NON-NLS-1$
			}
			File curDir = tree.getCurrentDirectory();
			if (curDir != null) {
				// Setting the text triggers textChanged with inNotify set, which only fires the
				// state change. Empty text fires nothing.
				textField.setText(curDir.getAbsolutePath());
			} else {
				textField.setText(""); //$NON-NLS-1$
			}
			inNotify = false;
		}
	}

	/**
	 * Register a change listener, notified when the selected directory changes
	 */
	public void addChangeListener(ChangeListener l) {
		listeners.add(l);
	}

	/**
	 * Remove a change listener
	 */
	public void removeChangeListener(ChangeListener l) {
		listeners.remove(l);
	}

	/**
	 * Fire a state changed event to all listeners
	 */
	protected void fireStateChanged() {
		final EventListener[] listeners2 = listeners.getListenerList();
		// The chooser itself is the event source, so listeners can call getDirectory on it.
		final ChangeEvent event = new ChangeEvent(this);
		for (int i = 0; i < listeners2.length; i++) {
			((ChangeListener) listeners2[i]).stateChanged(event);
		}
	}
}
