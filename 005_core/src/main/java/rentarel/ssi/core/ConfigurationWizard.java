package rentarel.ssi.core;

import java.awt.Frame;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import rentarel.ssi.core.wizard.CompositeWizardModel;
import rentarel.ssi.core.wizard.JWizard;
import rentarel.ssi.core.wizard.WizardEvent;
import rentarel.ssi.core.wizard.WizardListener;
import rentarel.ssi.core.wizard.WizardModel;

/**
 * The module that -config loads: one wizard through the configure screens and wizard models of
 * every plugin that declares them. The program ends when the wizard is finished or cancelled.
 */
public class ConfigurationWizard extends Module {

	public void load(ModuleContext moduleContext) {
		super.load(moduleContext);
		WizardModel model = createWizardModel(moduleContext.getModuleManager());
		if (model.isEmpty()) {
			JOptionPane.showMessageDialog(null, "No plugin has anything to configure.", "Configuration Wizard",
					JOptionPane.INFORMATION_MESSAGE);
			System.exit(0);
		}

		final JDialog dialog = new JDialog((Frame) null, "Configuration Wizard");
		JWizard wizard = new JWizard(dialog, model);
		wizard.addWizardListener(new WizardListener() {
			public void wizardEvent(WizardEvent event) {
				dialog.dispose();
				System.exit(0);
			}
		});
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dialog.getContentPane().add(wizard);
		dialog.pack();
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
	}

	/**
	 * The wizard models of every plugin that declares configure screens or models, except the
	 * instrument plugins (those with an instrumentControlClass property): the instrument plugin's
	 * wizard lets the user choose one of them and walks only the chosen one's screens.
	 */
	WizardModel createWizardModel(ModuleManager moduleManager) {
		ConfigurationContext root = new ConfigurationContext(moduleManager);
		LinkedList models = new LinkedList();
		for (Iterator i = moduleManager.availablePluginNameSet().iterator(); i.hasNext();) {
			Plugin plugin = moduleManager.getPlugin((String) i.next());
			if (plugin.hasConfigure() && plugin.getProperty("instrumentControlClass") == null) {
				try {
					root.loadPlugin(plugin);
					models.add(plugin.createWizardModel(new ConfigurationContext(root, plugin),
							root.getClassLoader()));
				} catch (Exception e) {
					getLogger().error("Unable to configure plugin " + plugin.getName(), e);
				}
			}
		}
		return new CompositeWizardModel((WizardModel[]) models.toArray(new WizardModel[models.size()]));
	}
}
