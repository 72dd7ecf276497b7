/*
 * Points the recipe directory preference at a new temporary directory and writes a demo .rcp file
 * under plugins, then checks that finishing the configure screen copies that file into the recipe
 * directory. setUp and tearDown run around each test, so the preference, the plugin file and both
 * directories are removed afterwards.
 */
package rentarel.ssi.corex.recipe.swing;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.prefs.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import rentarel.ssi.core.PrefProfile;
import rentarel.ssi.corex.recipe.RecipeModule;

/**
 * The "Import recipes" configure screen copies the recipes found under ./plugins.
 */
public class RecipeConfigScreenTest {
	private final Preferences prefs = PrefProfile.root().node("common/directories");
	private final File pluginDir = new File("plugins/demo_1.0.0");
	private File recipeDir;

	@Before
	public void setUp() throws Exception {
		recipeDir = Files.createTempDirectory("recipes").toFile();
		// The first assertion checks that RecipeModule.getRecipeDirectory returns this directory,
		// so the copied file lands where the test looks for it.
		prefs.put("recipeDir", recipeDir.getPath());
		pluginDir.mkdirs();
		FileWriter w = new FileWriter(new File(pluginDir, "demo.rcp"));
		w.write("<java/>");
		w.close();
	}

	@After
	public void tearDown() {
		prefs.remove("recipeDir");
		new File(pluginDir, "demo.rcp").delete();
		pluginDir.delete();
		// File.delete does not remove a directory that still has entries, so plugins is removed
		// only if nothing else was left in it.
		new File("plugins").delete();
		new File(recipeDir, "demo.rcp").delete();
		recipeDir.delete();
	}

	@Test
	public void importsRecipesFromPlugins() {
		assertTrue(RecipeModule.getRecipeDirectory().equals(recipeDir));
		new RecipeConfigScreen().finish();
		assertTrue(new File(recipeDir, "demo.rcp").exists());
	}
}
