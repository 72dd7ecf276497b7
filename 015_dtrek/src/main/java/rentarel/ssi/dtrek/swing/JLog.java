/*
 * Shows a d*TREK log as streamed text, taken either from a log file picked in a non-modal dialog
 * that holds a JFileList or from a running process's output. Picking a file reads it into a new
 * JTextStreamPanel. processStarted swaps in the process stream and clears the file selection. The
 * toolbar's drop button shows a menu rebuilt from whichever text panel is current.
 */
package rentarel.ssi.dtrek.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import rentarel.ssi.core.swing.DropButtonFactory;
import rentarel.ssi.core.swing.JHeadingPanel;
import rentarel.ssi.core.swing.JTextStreamPanel;
import rentarel.ssi.core.swing.JView;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.core.util.MutableDirectory;
import rentarel.ssi.core.util.MutableFile;
import rentarel.ssi.dtrek.DtrekEvent;
import rentarel.ssi.dtrek.DtrekListener;

public class JLog extends JView implements DtrekListener {
	private static final URL url = JLog.class.getResource("/images/Messages16.gif");
	/**
	 * Font settings for the text panels are kept in this package's user preferences node.
	 */
	static final Preferences PREFS = Preferences.userNodeForPackage(JLog.class);
	private final MutableFile file;
	private final JPanel textPanel;
	private final JFileList fileList;
	private final JLabel label = new JLabel("");
	private final JButton ops = new JButton("Load...");
	private final JButton closeDlg = new JButton("Close");
	/**
	 * Built on first use in showOptions and afterwards only hidden and shown again.
	 */
	private JDialog dialog = null;
	private JTextStreamPanel tsp = null;
	private final JPopupMenu popupMenu = new JPopupMenu();

	public JLog(MutableDirectory workingDir) {
		super("d*TREK Log File Viewer");
		setIcon(new ImageIcon(url));
		this.file = new MutableFile();
		this.fileList = JFileList.createLog(file, workingDir);
		file.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent ce) {
				File absolute = file.getAbsolute(workingDir.get());
				// A null result leaves the current text in place.
				if (absolute != null) {
					try {
						JLog.this.setText(new FileInputStream(absolute));
						label.setText(file.get().toString());
					}
					catch (FileNotFoundException ex) {
						// The label keeps naming the text still shown when loading fails.
						ex.printStackTrace();
						JOptionPane.showMessageDialog(JLog.this, "Could not open log file " + absolute,
								"Log File", JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		});
		ops.setToolTipText("Load a new log file...");
		ops.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showOptions(ops, ops.getWidth(), 0);
			}
		});
		closeDlg.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				dialog.setVisible(false);
			}
		});
		textPanel = new JPanel(new BorderLayout());
		
		setLayout(new TableLayout(new double[][] {
				{ 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.FILL, 5 },
				{ 5, TableLayout.PREFERRED, 5, TableLayout.FILL, 5 }
		}));
		add(new JLabel("File: "), "1 1 l c");		
		add(label, "3 1 l c");
		add(ops, "5 1 l c");
		add(textPanel, "1 3 5 3");

		// Set up the popups for the selected views
		popupMenu.addPopupMenuListener(new PopupMenuListener() {
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				// Rebuilt on every opening so that its entries act on the text panel shown now,
				// not on one that has been replaced.
				popupMenu.removeAll();
				if (tsp != null)
					tsp.addDefaultsToMenu(popupMenu);
			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				// Nothing to do
			}

			public void popupMenuCanceled(PopupMenuEvent e) {
				// Nothing to do
			}
		});
		setToolBar(DropButtonFactory.createAction(popupMenu));
	}
	protected void showOptions(Component src, int x, int y) {
		// The owner window must be a Frame or a Dialog; any other window type fails the cast.
		if (dialog == null) {
			Window parent = SwingUtilities.windowForComponent(this);
			if (parent instanceof Frame)
				dialog = new JDialog((Frame)parent, "Log File", false);
			else
				dialog = new JDialog((Dialog)parent, "Log File", false);

			dialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			JPanel bp = new JPanel();
			bp.add(closeDlg);
			JPanel p = new JPanel(new BorderLayout());
			p.add(new JHeadingPanel("Select a file to load it"), "North");
			p.add(fileList);
			p.add(bp, "South");
			dialog.getContentPane().add(p);
			dialog.pack();
			dialog.setLocationRelativeTo(parent);
		}
		if (!dialog.isVisible()) {
			// The list is refreshed each time the dialog reopens, so new log files show up; an
			// already visible dialog is left untouched.
			fileList.refresh();
			dialog.setVisible(true);
		}
	}

	public void processStarted(DtrekEvent e) {
		label.setText("Current " + e.getExe() + " run");
		// The label is set first; clearing the shared file then drops the old file selection
		// before the process's tee stream replaces the text.
		file.set(null);
		setText(e.getInputStreamFactory().createTeeStream());
	}

	/**
	 * Each call discards the previous panel and builds a new one with the stored font preferences;
	 * revalidate lays out the replacement.
	 */
	private void setText(InputStream inputStream) {
		tsp = new JTextStreamPanel(inputStream, "Monospaced");
		tsp.setFontPreferences(PREFS);
		textPanel.removeAll();
		textPanel.add(tsp);
		this.revalidate();
	}

	public void processFinished(DtrekEvent e) {
		label.setText("Last " + e.getExe() + " run");
	}
	public JPopupMenu createMenu() {
		// With no text shown yet, an empty menu is returned rather than null.
		if (tsp != null)
			return tsp.createDefaultPopupMenu();
		else
			return new JPopupMenu();
	}
}
