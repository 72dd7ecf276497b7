/*
 * Checks the configuration wizard that is built from plugin.xml files. Screens declared under
 * configure are walked in order and finished, while an instrument plugin's screens stay out of the
 * walk. The tests write plugin.xml into temp directories whose names end in a version, then parse
 * them with PluginXMLParser. The plugins are wired into a ModuleManager with a JarClassLoader over
 * the test's own loader, so the screen classes below can be named in the XML. Each finished screen
 * records itself in the shared finished list, which the walk test reads after finish.
 */
package rentarel.ssi.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;

import rentarel.ssi.core.util.JarClassLoader;
import rentarel.ssi.core.wizard.CompositeWizardModel;
import rentarel.ssi.core.wizard.DefaultWizardModel;
import rentarel.ssi.core.wizard.WizardModel;
import rentarel.ssi.core.wizard.WizardScreen;

/**
 * -config: the wizard walks the configure screens a plugin declares and finishes each; an
 * instrument plugin's screens are left to the instrument plugin's chooser.
 */
public class ConfigurationWizardTest {
	/**
	 * Static and never cleared, so the exact contents asserted in the walk test hold only while no
	 * other test finishes these screens.
	 */
	static final List finished = new LinkedList();

	/**
	 * A configure screen whose finish records its simple class name and the name of the plugin
	 * directory taken from its ConfigurationContext.
	 */
	public static class FirstScreen extends WizardScreen {
		protected void finish() {
			finished.add(getClass().getSimpleName() + " " + ((ConfigurationContext) getContext()).getPluginDirectory().getName());
		}
	}

	/**
	 * A separate class with the same finish, so the walk can be told apart by screen class and the
	 * records differ only in the class name.
	 */
	public static class SecondScreen extends FirstScreen {
	}

	@Test
	public void instrumentPluginScreensAreNotWalkedTwice() throws Exception {
		File plain = new File(System.getProperty("java.io.tmpdir"), "cfgplain_1.0.0");
		File instrument = new File(System.getProperty("java.io.tmpdir"), "cfginstrument_1.0.0");
		HashMap plugins = new HashMap();
		try {
			Plugin plugin = writePlugin(plain, "<plugin><configure><screen classname=\"" + FirstScreen.class.getName()
					+ "\"/></configure></plugin>");
			plugins.put(plugin.getName(), plugin);
			// Only the instrumentControlClass property sets this plugin apart from the plain one;
			// its SecondScreen must not show up in the wizard's model.
			plugin = writePlugin(instrument, "<plugin><configure><screen classname=\"" + SecondScreen.class.getName()
					+ "\"/></configure><properties><property name=\"instrumentControlClass\" value=\"Instr\"/>"
					+ "</properties></plugin>");
			plugins.put(plugin.getName(), plugin);
			ModuleManager moduleManager = new ModuleManager(plugins, new HashMap(), new JarClassLoader(getClass().getClassLoader()));

			// The composed model is expected to start at the plain plugin's FirstScreen with
			// nothing after it, which means the instrument plugin contributed no screen.
			WizardModel model = new ConfigurationWizard().createWizardModel(moduleManager);
			model.reset();
			assertSame(FirstScreen.class, model.getCurrentScreen().getClass());
			assertFalse(model.hasNext());
		} finally {
			new File(plain, "plugin.xml").delete();
			plain.delete();
			new File(instrument, "plugin.xml").delete();
			instrument.delete();
		}
	}

	@Test
	public void compositeHandsItsContextToItsModels() {
		WizardScreen screen = new WizardScreen();
		WizardModel model = new CompositeWizardModel(new WizardModel[] { new DefaultWizardModel(screen) });
		Object context = new Object();
		// The context set on the composite must reach the screen inside the wrapped
		// DefaultWizardModel.
		model.setContext(context);
		assertSame(context, screen.getContext());
	}

	private static Plugin writePlugin(File dir, String xml) throws Exception {
		dir.mkdirs();
		File file = new File(dir, "plugin.xml");
		FileWriter out = new FileWriter(file);
		out.write(xml);
		out.close();
		return PluginXMLParser.fromXml(file);
	}

	@Test
	public void wizardWalksAndFinishesThePluginScreens() throws Exception {
		// The directory name, version suffix included, is what each finished screen records as its
		// plugin directory.
		File dir = new File(System.getProperty("java.io.tmpdir"), "cfgtest_1.0.0");
		dir.mkdirs();
		File xml = new File(dir, "plugin.xml");
		try {
			FileWriter out = new FileWriter(xml);
			out.write("<plugin><configure><screen classname=\"" + FirstScreen.class.getName() + "\"/>"
					+ "<screen classname=\"" + SecondScreen.class.getName() + "\"/></configure></plugin>");
			out.close();
			Plugin plugin = PluginXMLParser.fromXml(xml);
			HashMap plugins = new HashMap();
			plugins.put(plugin.getName(), plugin);
			ModuleManager moduleManager = new ModuleManager(plugins, new HashMap(), new JarClassLoader(getClass().getClassLoader()));

			// The per-plugin context is a child of a root context built on the manager, and the
			// model loads screens through the root's class loader.
			ConfigurationContext root = new ConfigurationContext(moduleManager);
			WizardModel model = plugin.createWizardModel(new ConfigurationContext(root, plugin), root.getClassLoader());
			model.reset();
			assertTrue(model.getCurrentScreen() instanceof FirstScreen);
			assertFalse(model.hasPrev());
			model.next();
			assertTrue(model.getCurrentScreen() instanceof SecondScreen);
			assertFalse(model.hasNext());
			model.prev();
			assertSame(FirstScreen.class, model.getCurrentScreen().getClass());
			// After stepping back to the first screen, finish still finishes both screens in
			// declaration order, not just the current one.
			model.finish();
			assertEquals("[FirstScreen cfgtest_1.0.0, SecondScreen cfgtest_1.0.0]", finished.toString());
		} finally {
			xml.delete();
			dir.delete();
		}
	}
}
