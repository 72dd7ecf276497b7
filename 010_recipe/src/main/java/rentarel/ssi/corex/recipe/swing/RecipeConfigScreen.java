/*
 * Wizard screen that offers to copy recipe files found under the plugins folder into the module's
 * recipe directory. The constructor lists only recipes whose file name does not yet exist in that
 * directory and shows them in a check list with every entry checked; if none are left, it shows a
 * message that the recipes are up to date instead. finish copies each checked file into the recipe
 * directory, logs any failure and goes on with the next file. FileWrapper lets the list show bare
 * file names while keeping the full File.
 */
package rentarel.ssi.corex.recipe.swing;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.log4j.Logger;

import rentarel.ssi.core.swing.JCheckList;
import rentarel.ssi.core.util.FileUtils;
import rentarel.ssi.core.wizard.WizardScreen;
import rentarel.ssi.corex.recipe.RecipeModule;
import rentarel.ssi.corex.recipe.Utilities;

public class RecipeConfigScreen extends WizardScreen {
	private static final Logger LOGGER = Logger.getLogger(RecipeConfigScreen.class);

	/**
	 * Resolved once when the screen is built; the constructor compares candidate recipes against
	 * it.
	 */
	private final File recipeDir = RecipeModule.getRecipeDirectory().getAbsoluteFile();
	private final JCheckList checkList;

	public RecipeConfigScreen() {
		List<File> allRecipes = Utilities.search(new File("plugins"));
		List<Object> availableRecipes = new LinkedList<Object>();

		for (File f : allRecipes) {
			// Files are matched by name only, so a plugin recipe that shares a name with an
			// installed one is never offered, even if its contents differ.
			if (!new File(recipeDir, f.getName()).exists()) {
				availableRecipes.add(new FileWrapper(f));
			}
		}

		// Fallback label text; if the canonical path cannot be resolved, the IOException is
		// swallowed and this text remains, so the screen still builds.
		String text = "<html>Select the recipes you would like to import into the installation recipe directory:</html>";

		try {
			text = "<html>Select the recipes you would like to import into " +
					RecipeModule.getRecipeDirectory().getCanonicalPath() +
					":</html>";
		}
		catch (IOException e) {}

		JLabel label = new JLabel(text);

		JButton button = new JButton("Browse...");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {

			}
		});

		new JPanel(new FlowLayout(FlowLayout.RIGHT)).add(button);

		JList list = new JList(availableRecipes.toArray());
		checkList = new JCheckList(list);
		// Every entry starts checked, so finishing without changes imports every listed recipe.
		checkList.setAllChecked();

		// Clears any components already in the panel before switching it to BorderLayout.
		this.removeAll();
		this.setLayout(new BorderLayout());

		if (availableRecipes.isEmpty()) {
			add(new JLabel("Your recipes are up-to-date"), BorderLayout.NORTH);
		}
		else {
			add(label, BorderLayout.NORTH);
			add(new JScrollPane(checkList));
		}
	}

	@Override public String getTitle() {
		return "Import recipes";
	}

	@Override public boolean isFillHorizontal() {
		return true;
	}

	@Override public boolean isFillVertical() {
		return true;
	}

	@Override public void activated() {
		super.activated();
	}

	@Override protected void finish() {
		File destDir = RecipeModule.getRecipeDirectory();
		Object[] selected = checkList.getCheckedValues();

		for (int i=0; i < selected.length; i++) {
			File f = ((FileWrapper) selected[i]).file;

			try {
				// Each file keeps its own name in destDir. A failed copy logs the message at warn
				// and the stack trace at debug, and the loop moves on.
				FileUtils.copyFile(f, new File(destDir, f.getName()), false, true);
			}
			catch (IOException e) {
				LOGGER.warn("Unable to copy " + f + ": " + e.getMessage());
				LOGGER.debug("Unable to copy " + f, e);
			}
		}
	}

	private void search(List<File> results) {
		List<File> search = Utilities.search(new File("."));

		for (File f : search) {
			try {
				results.add(f.getCanonicalFile());
			}
			catch (IOException e) {
				LOGGER.warn("Unable to get canonical file for " + f + ": " + e.getMessage());
				LOGGER.debug("Unable to get canonical file for " + f, e);
			}
		}
	}

	/**
	 * List entry that displays only the file name while finish still reaches the full File through
	 * the file field.
	 */
	private static class FileWrapper {
		private final File file;

		public FileWrapper(File f) {
			file = f;
		}

		@Override public String toString() {
			return file.getName();
		}
	}
}
