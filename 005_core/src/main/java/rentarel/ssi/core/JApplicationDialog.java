/*
 * Runs a modal launcher dialog that lists application definitions and lets the user pick one to
 * run or mark as default, or create, edit and delete definitions. AppListModel keeps the
 * definitions sorted by file and shows only the first of each group sharing a file. The buttons
 * act on the selected row, and updateButtonState works out again what is enabled after each
 * change. New and Edit go through one reused JApplicationDefinitionDialog. Because list indices
 * shift on insert and delete, the default row is saved as a file and looked up again afterward.
 * After disposal the caller reads getApplication, isDefaultApplication and isExiting.
 */
package rentarel.ssi.core;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * JApplicationDialog shows the applications that the user can launch (run).  It allows the user to start, edit, create,
 * and delete definitions.  JApplicationDialog creates a JApplicationDefinitionDialog to create and edit Applications.
 */
class JApplicationDialog extends JDialog implements ActionListener, ListSelectionListener {
	private final ModuleManager mm;

	private final AppListModel list = new AppListModel();
	private final JList moduleList;
	private final JButton okButton = new JButton("    Run    ");
	private final JButton cancelButton = new JButton("Exit");
	private final JButton newButton = new JButton("New");
	private final JButton editButton = new JButton("Edit");
	private final JButton deleteButton = new JButton("Delete");
	private final JCheckBox defaultCheck = new JCheckBox("Use this as default and do not ask again");
	private final boolean defaultEnabled;

	/**
	 * Row in the shown list of the default application, or -1 when there is none.
	 */
	private int defaultIndex;
	/**
	 * Set only by exit(); start() disposes without it, which is how the caller tells Run apart
	 * from Exit or closing the window.
	 */
	private boolean exit = false;
	/**
	 * Created on first use by showSubDialog and reused afterward.
	 */
	private JApplicationDefinitionDialog subDialog = null;

	JApplicationDialog(ModuleManager mm, LinkedList apps, String defaultApp, boolean defaultEnabled) {
		super((Frame) null, "Orbit Launcher", true);
		this.mm = mm;
		this.defaultEnabled = defaultEnabled;

		Iterator i = apps.iterator();
		while (i.hasNext())
			list.addApplication((Application) i.next());

		defaultIndex = -1;
		// The default is matched by file name only, and its row starts out selected; -1 leaves the
		// list unselected.
		for (int j = 0; j < list.getSize(); j++) {
			File file = ((Application) list.getElementAt(j)).getFile();
			if (file != null && file.getName().equals(defaultApp)) {
				defaultIndex = j;
				break;
			}
		}

		// Closing the window is routed through exit() so it counts the same as the Exit button.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				exit();
			}
		});

		moduleList = new JList(list);
		moduleList.setCellRenderer(new ApplicationCellRenderer());
		moduleList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		moduleList.setSelectedIndex(defaultIndex);
		moduleList.addListSelectionListener(this);
		moduleList.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// A left double-click runs the clicked application just like the Run button.
				if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2)
					start();
			}
		});

		okButton.setDefaultCapable(true);
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		newButton.addActionListener(this);
		editButton.addActionListener(this);
		deleteButton.addActionListener(this);
		defaultCheck.addActionListener(this);

		JPanel listPanel = new JPanel(new BorderLayout(2, 2));
		JScrollPane scrollPane = new JScrollPane(moduleList);
		scrollPane.setPreferredSize(new Dimension(100, 100));
		listPanel.add(scrollPane);
		listPanel.add(defaultCheck, BorderLayout.SOUTH);

		JPanel listButtonPanel = new JPanel(new GridLayout(0, 1, 5, 5));
		listButtonPanel.add(newButton);
		listButtonPanel.add(editButton);
		listButtonPanel.add(deleteButton);

		JPanel eastPanel = new JPanel(new BorderLayout());
		eastPanel.add(listButtonPanel, BorderLayout.NORTH);

		JPanel buttonPanel = new JPanel(new GridLayout(1, 0, 5, 5));
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);

		JPanel southPanel = new JPanel(new BorderLayout(5, 5));
		southPanel.add(buttonPanel, BorderLayout.EAST);
		southPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

		JPanel topPanel = new JPanel(new BorderLayout(5, 5));
		topPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		topPanel.add(new JLabel("<html>"
				+ "Orbit Launcher" + " uses application definition files (XML) to" + "<br>"
				+ "decide which set of modules to load." + "<br><br>" + "Select an application:"),
				BorderLayout.NORTH);
		topPanel.add(listPanel);
		topPanel.add(eastPanel, BorderLayout.EAST);

		getContentPane().setLayout(new BorderLayout(5, 5));
		getContentPane().add(topPanel);
		getContentPane().add(southPanel, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(okButton);
		updateButtonState();
	}

	public boolean isExiting() {
		return exit;
	}

	public void valueChanged(ListSelectionEvent e) {
		updateButtonState();
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == okButton) {
			start();
		}
		else if (e.getSource() == cancelButton) {
			exit();
		}
		else if (e.getSource() == newButton) {
			newApp();
		}
		else if (e.getSource() == editButton) {
			editApp();
		}
		else if (e.getSource() == deleteButton) {
			deleteApp();
		}
		else if (e.getSource() == defaultCheck) {
			assert defaultIndex != -2;
			// Ticking the box makes the selected row the default and unticking clears it; a row is
			// selected here because updateButtonState disables the box when nothing is selected.
			if (defaultCheck.isSelected())
				defaultIndex = moduleList.getSelectedIndex();
			else
				defaultIndex = -1;
		}
	}

	/**
	 * Get the currently selected application.
	 */
	Application getApplication() {
		return (Application) moduleList.getSelectedValue();
	}

	/**
	 * Return whether or not the currently selected application should be the default.
	 */
	boolean isDefaultApplication() {
		return defaultCheck.isSelected();
	}

	/**
	 * Run needs a selection; Edit and Delete also need a file that is not a system definition and
	 * is writable if it exists. The default box is enabled only when the launcher allows defaults,
	 * and it shows ticked exactly when the selected row is the default one.
	 */
	private void updateButtonState() {
		int index = moduleList.getSelectedIndex();
		Application app = getApplication();

		if (app == null) {
			okButton.setEnabled(false);
			editButton.setEnabled(false);
			deleteButton.setEnabled(false);
			defaultCheck.setEnabled(false);
		}
		else {
			File f = app.getFile();
			boolean disable = app.isSystem() || f == null || (f.exists() && !f.canWrite());

			okButton.setEnabled(true);
			editButton.setEnabled(!disable);
			deleteButton.setEnabled(!disable);
			defaultCheck.setEnabled(defaultEnabled);
			defaultCheck.setSelected(index == defaultIndex);
		}
	}

	/**
	 * Starts a new definition from a copy of the selected one, or with all modules ticked when
	 * nothing is selected; a null result means the sub-dialog was cancelled.
	 */
	private void newApp() {
		Application src = getApplication();
		Application app;
		if (src != null)
			app = showSubDialog(src.createCopy());
		else
			app = showSubDialog(null);
		if (app != null) {
			// The default is remembered by file before the insert shifts row indices, then its new
			// row is found.
			File def = defaultFile();
			list.addApplication(app);
			restoreDefault(def);
			updateButtonState();
		}
	}

	private void editApp() {
		int index = moduleList.getSelectedIndex();
		if (index != -1) {
			Application src = getApplication();
			assert src != null;
			// The sub-dialog edits src in place, so the list entry only needs re-sorting in case
			// its file changed.
			Application app = showSubDialog(src);
			assert src == app;
			list.updateApplication(index);
		}
	}

	private void deleteApp() {
		int index = moduleList.getSelectedIndex();
		if (index != -1) {
			Application app = getApplication();
			if (JOptionPane.showConfirmDialog(this,
					"Are you sure you want to delete the application definition " + app.getName() + " ",
					"Confirm Delete", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)
					== JOptionPane.YES_OPTION) {
				// The file is deleted first and the list entry removed only if that succeeds, so a
				// failed delete leaves the list unchanged.
				if (!app.getFile().delete())
					JOptionPane.showMessageDialog(this,
							"Unabled to delete " + app.getFile().getAbsolutePath(),
							"Error", JOptionPane.ERROR_MESSAGE);
				else {
					File def = defaultFile();
					list.removeApplication(index);
					restoreDefault(def);
					// Removing the last row leaves the index past the end, so the selection is
					// cleared.
					if (index >= list.getSize())
						moduleList.clearSelection();
					updateButtonState();
				}
			}
		}
	}

	/**
	 * Null when no default is set.
	 */
	private File defaultFile() {
		return defaultIndex < 0 ? null : ((Application) list.getElementAt(defaultIndex)).getFile();
	}

	private void restoreDefault(File file) {
		defaultIndex = -1;
		for (int j = 0; file != null && j < list.getSize(); j++) {
			if (file.equals(((Application) list.getElementAt(j)).getFile())) {
				defaultIndex = j;
				break;
			}
		}
	}

	/**
	 * Loads app into the shared sub-dialog and blocks while it is shown, since it is modal;
	 * returns the edited Application, or null after Cancel.
	 */
	private Application showSubDialog(Application app) {
		if (subDialog == null) {
			subDialog = new JApplicationDefinitionDialog(this, mm);
			subDialog.setLocationRelativeTo(this);
			subDialog.setModal(true);
			subDialog.pack();
		}

		subDialog.setApplication(app);
		subDialog.setVisible(true);
		return subDialog.getApplication();
	}

	/**
	 * Disposing returns control to whoever showed this modal dialog, with exit left false so the
	 * selection is run.
	 */
	private void start() {
		dispose();
	}

	private void exit() {
		exit = true;
		dispose();
	}

	private static class ApplicationCellRenderer extends DefaultListCellRenderer {
		public Component getListCellRendererComponent(JList list, Object obj,
				int index, boolean isSelected, boolean hasFocus) {
			// The label keeps the default renderer's text, while the tooltip lists the definition
			// file name followed by one line per module, using HTML line breaks.
			Component c = super.getListCellRendererComponent(list, obj, index, isSelected, hasFocus);
			Application app = (Application) obj;
			StringBuffer buffer = new StringBuffer();
			buffer.append("<html>");
			buffer.append(app.getFile().getName());
			for (int i = 0; i < app.getModuleCount(); i++) {
				buffer.append("<br>- ");
				buffer.append(app.getModule(i));
			}
			setToolTipText(buffer.toString());
			return c;
		}
	}

	/**
	 * Keeps two lists: full holds every Application sorted by File.compareTo of its file, and show
	 * holds the indices into full of the rows actually displayed. show is rebuilt lazily on the
	 * next getSize or getElementAt after any change marks it invalid.
	 */
	private class AppListModel extends AbstractListModel {
		private final ArrayList full = new ArrayList();
		private final ArrayList show = new ArrayList();
		private boolean showListInvalid = true;

		// AbstractListModel methods
		public int getSize() {
			buildShowList();
			return show.size();
		}

		public Object getElementAt(int index) {
			buildShowList();
			return full.get(((Integer) show.get(index)).intValue());
		}

		// Public methods
		public void addApplication(Application app) {
			int i = 0;
			// The new entry goes before the first one that is not smaller, so it precedes any
			// entry with the same file and becomes the one shown; for example adding a second
			// a.xml inserts it at index 0, ahead of the existing a.xml.
			while (i < full.size() && compare(app, (Application) full.get(i)) > 0)
				i++;
			full.add(i, app);

			showListInvalid = true;
			// The event names no particular interval, since show is recomputed lazily on the next
			// read.
			fireContentsChanged(this, -1, -1);
		}

		public void removeApplication(int showIndex) {
			// showIndex is a displayed row, so it is translated to its position in full before
			// removing.
			int fullIndex = ((Integer) show.get(showIndex)).intValue();
			full.remove(fullIndex);

			showListInvalid = true;
			fireContentsChanged(this, -1, -1);
		}

		/**
		 * Restores sort order after one entry's file changed by moving it up while its predecessor
		 * compares greater, then down while its successor compares smaller. For example, files [b,
		 * c, d] with b renamed to e end as [c, d, e].
		 */
		public void updateApplication(int showIndex) {
			// move the element up while it sorts before its predecessor
			int fullIndex = ((Integer) show.get(showIndex)).intValue();
			Application app = (Application) full.get(fullIndex);
			while (fullIndex > 0) {
				Application app2 = (Application) full.get(fullIndex - 1);
				if (compare(app2, app) <= 0)
					break;
				full.set(fullIndex - 1, app);
				full.set(fullIndex, app2);
				fullIndex--;
			}

			// move the element down while it sorts after its successor
			while (fullIndex < full.size() - 1) {
				Application app2 = (Application) full.get(fullIndex + 1);
				if (compare(app, app2) <= 0)
					break;
				full.set(fullIndex, app2);
				full.set(fullIndex + 1, app);
				fullIndex++;
			}

			showListInvalid = true;
			fireContentsChanged(this, -1, -1);
		}

		// Private methods
		private void buildShowList() {
			if (showListInvalid) {
				show.clear();
				if (full.size() > 0) {
					int showRow = 0;
					show.add(new Integer(showRow));
					// Because full is sorted, entries with equal files are adjacent. Each row is
					// compared with the last shown row and listed only when its file differs, so
					// only the first of each run appears.
					for (int fullRow = 1; fullRow < full.size(); fullRow++) {
						if (!hide((Application) full.get(showRow), (Application) full.get(fullRow))) {
							showRow = fullRow;
							show.add(new Integer(showRow));
						}
					}
				}
				showListInvalid = false;
			}
		}

		private boolean hide(Application a1, Application a2) {
			return a1.getFile().equals(a2.getFile());
		}

		private int compare(Application a1, Application a2) {
			return a1.getFile().compareTo(a2.getFile());
		}
	}
}
