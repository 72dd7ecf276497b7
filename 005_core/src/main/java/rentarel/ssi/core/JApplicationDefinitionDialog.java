/*
 * Builds a dialog in which the user names an application definition file and ticks the modules it
 * loads, keeping ticks consistent with module dependencies. The constructor walks each available
 * module's manifest through createModuleRecord. That records, per class name, the modules it
 * depends on (parents) and those depending on it (children). After sorting by description, each
 * record gets the row of its check box. setApplication fills the form from an Application,
 * setCheck propagates ticks along the graph and checkInput enables Save. Save writes the
 * Application to disk and hides the dialog, leaving getApplication to report the result.
 */
package rentarel.ssi.core;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class JApplicationDefinitionDialog extends JDialog implements ActionListener, DocumentListener {
	/**
	 * Manifests of the listed modules, sorted by description in the constructor, so position i
	 * matches checkBoxArray[i].
	 */
	private final ArrayList moduleList = new ArrayList();
	/**
	 * Maps a module class name to its ModuleRecord, for every module reached through
	 * createModuleRecord, including dependencies found only through another manifest.
	 */
	private final HashMap moduleMap = new HashMap();
	
	private JTextField appName = new JTextField(30);
	private JTextField fileName = new JTextField(30);
	
	/**
	 * One box per entry of moduleList, in the same order; ModuleRecord.row indexes into this
	 * array.
	 */
	private JCheckBox[] checkBoxArray;
	
	private JButton okButton = new JButton("Save");
	private JButton cancelButton = new JButton("Cancel");
	
	/**
	 * The Application being edited; Cancel sets it to null so the caller can tell the dialog was
	 * dismissed.
	 */
	private Application app = null;
	private File originalFile = null;
	
	public JApplicationDefinitionDialog(Dialog owner, ModuleManager mm) {
		super(owner, "Application Definition");
		
		mm.getClassLoader();
		Iterator moduleNames = mm.availableModuleNameSet().iterator();
		while (moduleNames.hasNext()) {
			String moduleName = moduleNames.next().toString();
			
			// The configuration wizard itself is not offered as a selectable module.
			if (moduleName.equals(ConfigurationWizard.class.getName()))
				continue;
			
			ModuleManifest manifest = mm.getModuleManifest(moduleName);
			if (manifest != null) {
				// Passing null marks this module as the root of the walk, so no child is recorded
				// for it.
				createModuleRecord(mm, manifest, null);
				moduleList.add(manifest);
			}
		}
		
		// Ordering by description fixes the row of every check box, and the rows are assigned
		// right after, so the sort must come first.
		Collections.sort(moduleList, new Comparator() {
			public int compare(Object o1, Object o2) {
				ModuleManifest m1 = (ModuleManifest) o1;
				ModuleManifest m2 = (ModuleManifest) o2;
				String s1 = m1.getDescription();
				String s2 = m2.getDescription();
				
				return s1.compareTo(s2);
			}
		});
		
		for (int i = 0; i < moduleList.size(); i++) {
			ModuleManifest manifest = (ModuleManifest) moduleList.get(i);
			ModuleRecord rec = (ModuleRecord) moduleMap.get(manifest.getClassname());
			rec.row = i;
		}
		
		fileName.getDocument().addDocumentListener(this);
		appName.getDocument().addDocumentListener(this);
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		
		JPanel labelPanel = new JPanel(new GridLayout(0, 1));
		labelPanel.add(new JLabel("Definition File:"));
		labelPanel.add(new JLabel("Application Name:"));
		
		JPanel fieldPanel = new JPanel(new GridLayout(0, 1, 5, 5));
		fieldPanel.add(fileName);
		fieldPanel.add(appName);
		
		JPanel formPanel = new JPanel(new BorderLayout(2, 2));
		formPanel.add(labelPanel, BorderLayout.WEST);
		formPanel.add(fieldPanel);
		
		mm.moduleNameSet();
		checkBoxArray = new JCheckBox[moduleList.size()];
		JPanel checkPanel = new JPanel(new GridLayout(0, 1, 0, 0));
		for (int i = 0; i < checkBoxArray.length; i++) {
			ModuleManifest manifest = (ModuleManifest) moduleList.get(i);
			checkBoxArray[i] = new JCheckBox(manifest.getDescription());
			checkBoxArray[i].setMargin(new Insets(0, 0, 0, 0));
			checkBoxArray[i].setToolTipText(manifest.getClassname());
			checkBoxArray[i].setActionCommand(manifest.getClassname());
			checkBoxArray[i].addActionListener(this);
			checkPanel.add(checkBoxArray[i]);
		}
		
		JPanel northPanel = new JPanel(new BorderLayout(0, 0));
		// Placing the boxes at NORTH of a wrapper keeps them at their preferred height instead of
		// stretching to fill the scroll view.
		northPanel.add(checkPanel, BorderLayout.NORTH);
		JScrollPane scrollPane = new JScrollPane(northPanel);
		Dimension checkPanelSize = checkPanel.getPreferredSize();
		// Sizes the scroll area to the check boxes plus 10 pixels, capped at 150 by 200; for
		// example a 120 by 400 panel gives a 130 by 200 view that scrolls vertically.
		scrollPane.setPreferredSize(new Dimension(Math.min(checkPanelSize.width + 10, 150), 
				Math.min(checkPanelSize.height + 10, 200)));
		
		JPanel checkScrollPanel = new JPanel(new BorderLayout(5, 5));
		checkScrollPanel.add(new JLabel("Select the modules that will be loaded for this application:"), 
				BorderLayout.NORTH);
		checkScrollPanel.add(scrollPane);
		JLabel heightAdjustment = new JLabel();
		heightAdjustment.setPreferredSize(new Dimension(10, 10));
		checkScrollPanel.add(heightAdjustment, BorderLayout.SOUTH);
		
		JPanel buttonPanel = new JPanel(new GridLayout(1, 0, 5, 5));
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		
		JPanel southPanel = new JPanel(new BorderLayout(5, 5));
		southPanel.add(buttonPanel, BorderLayout.EAST);
		
		JPanel content = new JPanel(new BorderLayout(10, 10));
		content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		content.add(formPanel, BorderLayout.NORTH);
		content.add(checkScrollPanel);
		content.add(southPanel, BorderLayout.SOUTH);
		setContentPane(content);
		
		// Save starts disabled because both text fields are still empty.
		checkInput();
	}
	
	public Application getApplication() {
		return app;
	}
	
	/**
	 * Loads the form from app. A null app means a new definition: every module is ticked, and an
	 * Application with an empty name becomes the one Save will fill. Otherwise all ticks are
	 * cleared and each module the app lists is ticked, which through setCheck also ticks its
	 * dependencies.
	 */
	public void setApplication(Application app) {
		this.app = app;
		if (app == null) {
			setAllChecks(true);
			this.app = app = new Application("");
		}
		else {
			setAllChecks(false);
			for (int i = 0; i < app.getModuleCount(); i++)
				setCheck(app.getModule(i), true);
		}
		appName.setText(app.getName());
		fileName.setText((app.getFile() == null) ? "" : app.getFile().getName());
		originalFile = app.getFile();
	}
	
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == okButton) {
			try {
				app.setName(appName.getText());
				// A name without a dot gets an .xml suffix, so demo becomes demo.xml; checkInput
				// tests the same resolved file.
				if (fileName.getText().indexOf('.') == -1)
					fileName.setText(fileName.getText() + ".xml");
				app.setFile(Application.getFileForApplicationName(fileName.getText()));
				app.setModules(getCheckedModules());
				// The dialog hides only after the write succeeds; on IOException it stays open and
				// shows the error.
				app.writeToDisk();
				setVisible(false);
			}
			catch (IOException e0) {
				JOptionPane.showMessageDialog(this, 
						"<html>Unable to write application definition." + 
						"<br><br>" + e0.getMessage(), 
						"Error", JOptionPane.ERROR_MESSAGE);
			}
		}
		else if (e.getSource() == cancelButton) {
			// The caller reads this null from getApplication as a cancelled edit.
			app = null;
			setVisible(false);
		}
		else {
			// Any other source is one of the module check boxes, whose action command is the
			// module class name.
			JCheckBox source = (JCheckBox) e.getSource();
			setCheck(e.getActionCommand(), source.isSelected());
		}
	}
	
	/**
	 * Sets one module's box and keeps the dependency graph consistent: ticking a module first
	 * ticks everything it depends on, and unticking it then unticks everything that depends on it.
	 * For example, if A depends on B, ticking A also ticks B, and unticking B also unticks A.
	 * Names with no record are ignored.
	 */
	private void setCheck(String moduleName, boolean checked) {
		ModuleRecord rec = (ModuleRecord) moduleMap.get(moduleName);
		if (rec == null)
			return;
		if (checked) {
			Iterator i = rec.parentIterator();
			while (i.hasNext())
				setCheck(i.next().toString(), true);
		}
		// The box is touched only when its state differs; setSelected does not fire action events,
		// so this does not re-enter actionPerformed.
		if (checkBoxArray[rec.row].isSelected() != checked)
			checkBoxArray[rec.row].setSelected(checked);
		if (!checked) {
			Iterator i = rec.childIterator();
			while (i.hasNext())
				setCheck(i.next().toString(), false);
		}
	}
	
	private void setAllChecks(boolean checked) {
		for (int i = 0; i < moduleList.size(); i++)
			setCheck(((ModuleManifest) moduleList.get(i)).getClassname(), checked);
	}
	
	/**
	 * Collects the class names of ticked modules by scanning moduleMap, so the order follows the
	 * map's iteration rather than the on-screen rows.
	 */
	private String[] getCheckedModules() {
		LinkedList checked = new LinkedList();
		Iterator i = moduleMap.keySet().iterator();
		while (i.hasNext()) {
			ModuleRecord rec = (ModuleRecord) moduleMap.get(i.next());
			if (checkBoxArray[rec.row].isSelected())
				checked.add(rec.manifest.getClassname());
		}
		return (String[]) checked.toArray(new String[checked.size()]);
	}
	
	public void changedUpdate(DocumentEvent e) {
		checkInput();
	}
	
	public void insertUpdate(DocumentEvent e) {
		checkInput();
	}
	
	public void removeUpdate(DocumentEvent e) {
		checkInput();
	}
	
	/**
	 * Enables Save only when both fields are non-blank and the file entry is a bare name, not a
	 * path or directory. The resolved definition file must also either not exist yet, or be
	 * writable and be the file this application already uses. The one-pass do-while lets each
	 * failed test break straight to the final setEnabled.
	 */
	private void checkInput() {
		boolean okay = false;
		
		String name = appName.getText().trim();
		String file = fileName.getText().trim();
		
		do {
			if (name.length() == 0 || file.length() == 0)
				break;
			
			File f = new File(file);
			// A name with a parent component such as dir/app.xml is refused; only a plain file
			// name passes.
			if (f.isDirectory() || f.getParent() != null)
				break;
			
			// Save appends ".xml" to a name without a dot, so the same target is checked here.
			f = Application.getFileForApplicationName((file.indexOf('.') == -1) ? file + ".xml" : file);
			// Overwriting is allowed only for the application's own writable file, so an edit
			// cannot replace another existing definition.
			if (f.canWrite() && f.equals(app.getFile()))
				okay = true;
			else if (!f.exists())
				okay = true;
		} while (false);
		
		okButton.setEnabled(okay);
	}
	
	/**
	 * Registers manifest under its class name and records name (the module that depends on it, or
	 * null at the root) as its child. It then recurses into each module dependency that has a
	 * manifest, adding it as a parent. A module reached several times keeps one record, and
	 * addParent and addChild skip duplicates.
	 */
	private void createModuleRecord(ModuleManager mm, ModuleManifest manifest, String name) {
		String key = manifest.getClassname();
		ModuleRecord rec = (ModuleRecord) moduleMap.get(key);
		if (rec == null) {
			rec = new ModuleRecord(manifest);
			moduleMap.put(key, rec);
		}
		
		if (name != null)
			rec.addChild(name);
		
		Dependency[] dep = manifest.getDependencies();
		for (int i = 0; i < dep.length; i++) {
			if (dep[i].isModuleDependency()) {
				ModuleManifest manifest2 = mm.getModuleManifest(dep[i].getModuleClassname());
				if (manifest2 != null) {
					rec.addParent(manifest2.getClassname());
					createModuleRecord(mm, manifest2, key);
				}
			}
		}
	}
	
	/**
	 * Node of the dependency graph: parents are class names this module needs, children are those
	 * that need it, and row stays -1 until the constructor assigns the check-box row.
	 */
	private class ModuleRecord {
		public final ModuleManifest manifest;
		public final LinkedList parents = new LinkedList();
		public final LinkedList children = new LinkedList();
		public int row = -1;
		
		public ModuleRecord(ModuleManifest manifest) {
			this.manifest = manifest;
		}
		
		public void addParent(String name) {
			if (!parents.contains(name))
				parents.add(name);
		}
		
		public void addChild(String name) {
			if (!children.contains(name))
				children.add(name);
		}
		
		public Iterator parentIterator() {
			return parents.iterator();
		}
		
		public Iterator childIterator() {
			return children.iterator();
		}
	}
}
