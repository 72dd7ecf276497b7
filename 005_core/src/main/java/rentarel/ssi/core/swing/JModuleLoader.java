package rentarel.ssi.core.swing;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import rentarel.ssi.core.Module;
import rentarel.ssi.core.ModuleLoadException;
import rentarel.ssi.core.ModuleManager;
import rentarel.ssi.core.ModuleManifest;
import rentarel.ssi.core.Visual;
import rentarel.ssi.core.Visualization;

/**
 * This panel lists the available modules with a check box each, and on
 * apply loads the checked modules and unloads the unchecked ones.
 */
public class JModuleLoader extends JPanel implements ActionListener
{
	private final ModuleManager moduleManager;
	private final Visualization visualization;
	/**
	 * Holds one JCheckBox per module manifest; apply reads each box's "module" client property.
	 */
	private final LinkedList checkBoxes;
	private final JTextField text = new JTextField();
	private final JButton ok = new JButton("OK"), cancel = new JButton("Cancel");

	/**
	 * show a new JModuleLoader in the context of the module manager and the
	 * visualization.
	 * @param moduleManager	the current manager
	 * @param visualization	the containing visualization
	 */
	public static void showDialog(ModuleManager moduleManager, Visualization visualization) {
		// The dialog is modal, so setVisible blocks until OK or Cancel disposes it.
		final JDialog dlg = new JDialog(visualization.getParentFrame(), "Load/Unload Modules", true);
		final JModuleLoader modules = new JModuleLoader(moduleManager, visualization);
		dlg.getContentPane().add(modules);
		dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		modules.ok.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent event) {
				// The dialog is disposed before apply, so load failure messages appear over the
				// parent frame alone.
				dlg.dispose();
				modules.apply();
			}
		});
		modules.cancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				dlg.dispose();
			}
		});
		dlg.pack();
		dlg.setLocationRelativeTo(visualization.getParentFrame());
		dlg.setVisible(true);
	}

	/**
	 * Create a new instance of the module loader object
	 * @param moduleManager
	 * @param visualization
	 */
	public JModuleLoader(ModuleManager moduleManager, Visualization visualization) {
		super();
		this.moduleManager = moduleManager;
		this.visualization = visualization;
		// OK stays disabled until a box is toggled; toggling it back does not disable OK again.
		ok.setEnabled(false);
		Set pluginNames = moduleManager.availablePluginNameSet();
		checkBoxes = new LinkedList();
		JPanel checkBoxPanel = new JPanel(new GridLayout(0, 1));
		for (Iterator i = pluginNames.iterator(); i.hasNext(); ) {
			ModuleManifest[] modules = moduleManager.getPlugin(i.next().toString()).getModuleManifests();
			for (int j = 0; j < modules.length; j++) {
				JCheckBox checkBox = new JCheckBox(modules[j].toString());
				checkBox.putClientProperty("module", modules[j]);
				checkBox.addActionListener(this);
				// Each box starts in the module's current load state, so apply acts only on boxes
				// the user changed.
				checkBox.setSelected(moduleManager.isModuleLoaded(modules[j].getClassname()));
				checkBoxes.add(checkBox);
				checkBoxPanel.add(checkBox);
			}
		}

		JPanel buttonsPanel = new JPanel(new GridLayout(1, 0, 5, 0));
		buttonsPanel.add(ok);
		buttonsPanel.add(cancel);
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(buttonsPanel);

		setLayout(new BorderLayout());
		add(checkBoxPanel);
		add(buttonPanel, BorderLayout.SOUTH);
	}

	/**
	 * Might show a custom dialog where you can enter text to create a class
	 * from
	 */
	private void showCustom() {
		double
			column[] = { 5.0, TableLayout.FILL, 5.0, TableLayout.PREFERRED, 5.0 },
			row[] = { 5.0, TableLayout.PREFERRED, 5.0 };
		TableLayout layout = new TableLayout(new double [][] { column, row} );
		setLayout(layout);
		add(text, "1 1 f f");
		JButton loadButton = new JButton("Load");
		loadButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				Object obj = moduleManager.loadModule(text.getText());
				if (obj instanceof Visual) {
				}
			}
		});
		add(loadButton, "3 1 f c");
	}

	/**
	 * Implement the apply functionality
	 */
	public void apply() {
		// Loads checked modules that are not loaded, giving Visual ones the visualization. Unloads
		// unchecked modules that are loaded.
		for (Iterator i = checkBoxes.iterator(); i.hasNext(); ) {
			final JCheckBox box = ((JCheckBox)i.next());
			final String classname = ((ModuleManifest)box.getClientProperty("module")).getClassname();
			if (box.isSelected()) {
				if (!moduleManager.isModuleLoaded(classname)) {
					try {
						Module module = moduleManager.loadModule(classname);
						if (module instanceof Visual) {
							((Visual)module).visualize(visualization);
						}
					} catch (ModuleLoadException e) {
						// A failed load is reported, and the remaining boxes are still processed.
						JOptionPane.showMessageDialog(visualization.getParentFrame(), "Failed to load module " + classname + ": " + e.getMessage(), "Module Load Failure", JOptionPane.ERROR_MESSAGE);
					}
				}
			} else {
				if (moduleManager.isModuleLoaded(classname)) {
					moduleManager.unload(classname);
				}
			}
		}
	}

	/**
	 * Catch the action event, and pass the resulting checkBox ActionListener,
	 * and activate the OK button.
	 * @param event
	 */
	public void actionPerformed(ActionEvent event) {
		ok.setEnabled(true);
	}
}
