package rentarel.ssi.corex.recipe;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import rentarel.ssi.core.Module;
import rentarel.ssi.core.ModuleContext;
import rentarel.ssi.core.PrefProfile;
import rentarel.ssi.core.Visual;
import rentarel.ssi.core.Visualization;
import rentarel.ssi.core.swing.OptionSet;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.core.util.FileUtils;
import rentarel.ssi.corex.recipe.example.Add;
import rentarel.ssi.corex.recipe.example.Print;
import rentarel.ssi.corex.recipe.example.Wait;
import rentarel.ssi.corex.recipe.steps.ExecStep;
import rentarel.ssi.corex.recipe.steps.Pause;
import rentarel.ssi.corex.recipe.steps.UserTclStep;
import rentarel.ssi.corex.recipe.swing.JRecipeView;
import rentarel.ssi.corex.recipe.swing.NewRecipeAction;
import rentarel.ssi.corex.recipe.swing.OpenRecipeAction;
import rentarel.ssi.corex.recipe.swing.SaveRecipeAction;

/**
 * The Recipe module.
 */
public class RecipeModule extends Module implements Visual {
	// --------------------------------------------------------------------
	// Static Data Section
	// --------------------------------------------------------------------

	/**
	 * The directories profile's preferences node.
	 */
	private static final String PREF_PROFILE_NODE_DIRECTORIES = "common/directories";

	/**
	 * The recipe directory preference key.
	 */
	private static final String RECIPE_DIRECTORY_KEY = "recipeDir";

	/**
	 * The preferences node for this object.
	 */
	private static final Preferences PREFS = PrefProfile.root().node(
			PREF_PROFILE_NODE_DIRECTORIES);

	/**
	 * The view which shows recipes.
	 */
	private static JRecipeView view = null;

	// --------------------------------------------------------------------
	// Static Methods Section
	// --------------------------------------------------------------------

	/**
	 * Loads the recipe editor with the given file and returns the recipe in
	 * edit.
	 */
	public static StepWrapper loadRecipeInDefaultView(File recipe)
			throws FileNotFoundException, IOException {
		// Must be in event thread
		assert SwingUtilities.isEventDispatchThread();

		// View must have been created
		if (view == null) {
			// view is static and set by visualize, so the first visualize on any instance enables
			// this method.
			throw new IllegalStateException(
					"The recipe module has not been visualized");
		}

		// Load the recipe with the manager
		RecipeManager recipeManager = RecipeManager.defaultInstance();
		// Replaces the current recipe without calling promptModified.
		recipeManager.setRecipe(recipe);

		// Return loaded recipe
		return recipeManager.getRecipe();
	}

	/**
	 * Brings the view to the front.
	 */
	public static void bringViewToFront() {
		if (view != null) {
			RecipeManager recipeManager = RecipeManager.defaultInstance();

			if (recipeManager.getVisualization() != null)
				recipeManager.getVisualization().bringViewToFront(view);
		}
	}

	/**
	 * Returns the file directory used for recipes.
	 */
	public static File getRecipeDirectory() {
		// An empty preference means the default "recipes" directory, relative to the working
		// directory. A configured path that is missing and cannot be created falls back to that
		// default, and the default itself is not created here.
		String path = PREFS.get(RECIPE_DIRECTORY_KEY, "");
		File dir = new File("recipes");

		if (path.length() > 0) {

			dir = new File(path);

			if (!dir.exists() && !dir.mkdirs())
				dir = new File("recipes");
		}

		return dir;
	}

	/**
	 * Sets the recipe directory.
	 */
	private static void setRecipeDirectory(File dir) {
		PREFS.put(RECIPE_DIRECTORY_KEY, dir.toString());
	}

	/**
	 * @return Whether the recipe editor runs in offline mode.
	 */
	public static boolean isRecipeEditorOfflineMode() {
		// Offline mode is on when the property is set to any value.
		return System.getProperty("rentarel.ssi.recipe.offline.editor") != null;
	}

	// --------------------------------------------------------------------
	// Constructor Section
	// --------------------------------------------------------------------

	/**
	 * Creates a new recipe module.
	 */
	public RecipeModule() {
		super("recipe");
	}

	// --------------------------------------------------------------------
	// Module Method Overrides Section
	// --------------------------------------------------------------------

	/**
	 * Loads the module.
	 */
	public void load(ModuleContext ctx) {
		super.load(ctx);
	}

	// --------------------------------------------------------------------
	// Visual Implementation Section
	// --------------------------------------------------------------------

	/**
	 * Visualize the module.
	 */
	public void visualize(Visualization viz) {
		// Set visualization in recipe manager
		RecipeManager recipeManager = RecipeManager.defaultInstance();
		recipeManager.setVisualization(viz);

		// Register real steps
		RegisteredSteps reg = RegisteredSteps.instance();
		// Steps are registered in visualize rather than load, so they become available only once
		// the module is shown.
		reg.registerStep(DefaultRecipe.class);
		reg.registerStep(UserTclStep.class);
		reg.registerStep(ExecStep.class);
		reg.registerStep(Pause.class);

		// Register sample steps
		reg.registerStep(Wait.class, "Examples");
		reg.registerStep(Print.class, "Examples");
		reg.registerStep(Add.class, "Examples");

		// Create and register the view
		view = new JRecipeView();
		// Each visualize call replaces the static view, and loadRecipeInDefaultView and
		// bringViewToFront use the latest one.
		viz.registerView(view);

		// New Menu Item
		viz.add(new JMenuItem(new NewRecipeAction(recipeManager)),
				"/File.aaNew/New.alpha");

		// Open Menu Item
		viz.add(new JMenuItem(new OpenRecipeAction(recipeManager)),
				"/File.abOpen/Open.alpha");

		// Save Menu Item
		viz.add(new JMenuItem(SaveRecipeAction.createSaveAction(recipeManager)),
				"/File.acSave/Save.alpha");

		// Register options
		viz.addOptions(new Options());
	}

	// --------------------------------------------------------------------
	// Inner Class Section
	// --------------------------------------------------------------------

	/**
	 * The options set for the recipe module.
	 */
	private static class Options extends JPanel implements OptionSet {
		// ----------------------------------------------------------------
		// Data Section
		// ----------------------------------------------------------------

		/**
		 * The checkbox to use default directory.
		 */
		private final JCheckBox checkBox = new JCheckBox("Use default ("
				+ new File("recipes").getAbsolutePath() + ")");

		/**
		 * The text field showing the recipe directory.
		 */
		private final JTextField textField = new JTextField();

		/**
		 * The label with recipe directory.
		 */
		private final JLabel label;

		/**
		 * The copy files checkbox.
		 */
		private final JCheckBox copy;

		/**
		 * Original path.
		 */
		private String original;

		// ----------------------------------------------------------------
		// Constructor Section
		// ----------------------------------------------------------------

		/**
		 * Creates a new options object.
		 */
		public Options() {
			// Listen to major changes in the text field
			textField.getDocument().addDocumentListener(new DocumentListener() {
				// These listeners are attached before label and copy exist. Nothing fires them
				// until restore sets the text, which happens after both are created.
				public void insertUpdate(DocumentEvent e) {
					updateEnabled();
				}

				public void removeUpdate(DocumentEvent e) {
					updateEnabled();
				}

				public void changedUpdate(DocumentEvent e) {
					updateEnabled();
				}
			});

			// Listen to changes in the checkbox
			checkBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					updateEnabled();
				}
			});

			// Create the recipe directory label
			label = new JLabel("Recipe directory:");

			// Create the copy checkbox
			copy = new JCheckBox(
					"Copy files from existing recipe directory to new recipe directory");

			// 7 cols, 7 rows
			setLayout(new TableLayout(new double[][] {
					{ 5, 20, 0, TableLayout.PREFERRED, 5,
							TableLayout.FILL, 5 },
					{ 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5,
							TableLayout.PREFERRED, 5 } }));

			// Layout checkbox
			add(checkBox, "1 1 5 1");

			// Layout directory displays
			add(label, "3 3 l c");
			add(textField, "5 3 f c");

			// Layout copy
			add(copy, "3 5 5 5");

			// Perform an initial restore
			restore();
		}

		// ----------------------------------------------------------------
		// Methods Section
		// ----------------------------------------------------------------

		/**
		 * Called when changes occur to update enabled.
		 */
		private void updateEnabled() {
			// The field, its label and the copy option are disabled while the default is chosen.
			// Copy is enabled only when the typed path differs from the saved one, so there is a
			// different directory to copy into.
			textField.setEnabled(!checkBox.isSelected());
			label.setEnabled(!checkBox.isSelected());
			copy
					.setEnabled(!checkBox.isSelected()
							&& !textField.getText().equals(original));
		}

		// ----------------------------------------------------------------
		// OptionSet Implementation Section
		// ----------------------------------------------------------------

		/**
		 * Returns the name of this option set.
		 */
		public String getName() {
			return "Recipe";
		}

		/**
		 * Saves the options.
		 */
		public void save() throws Exception {
			// If checkbox is selected, we just set an empty string
			if (checkBox.isSelected()) {
				// The empty string stands for the default directory, and getRecipeDirectory and
				// restore both read it that way.
				PREFS.put(RECIPE_DIRECTORY_KEY, "");
			} else {
				// Get entered path
				String path = textField.getText();

				// Save path
				PREFS.put(RECIPE_DIRECTORY_KEY, path);

				// Create new recipe directory
				File newDir = new File(path);
				// A failed mkdirs is ignored here. getRecipeDirectory later falls back to the
				// default if the directory still does not exist.
				if (!newDir.exists())
					newDir.mkdirs();

				// Copy files as needed
				if (copy.isSelected()) {
					// Copies from the previously saved preference, not from whatever
					// getRecipeDirectory would resolve. An empty one is the default directory.
					File oldDir = new File(original.length() > 0 ? original : "recipes");

					// List of all old files excluding directories
					File[] files = oldDir.listFiles(new FileFilter() {
						public boolean accept(File f) {
							// Only plain files are copied. Subdirectories are skipped, not
							// recursed into.
							return !f.isDirectory();
						}
					});

					// Copy if needed
					if (files != null) {
						// listFiles returns null when the old directory does not exist or cannot
						// be read, and then nothing is copied.
						for (int i = 0; i < files.length; i++) {
							File old = files[i];
							File newFile = new File(newDir, old.getName());

							// TODO: ok to overwrite and not prompt?
							FileUtils.copyFile(old, newFile, false, true);
						}
					}
				}
			}

			// Update original
			original = PREFS.get(RECIPE_DIRECTORY_KEY, "");
		}

		/**
		 * Restores the options.
		 */
		public void restore() {
			// Read path
			original = PREFS.get(RECIPE_DIRECTORY_KEY, "");

			// Update checkbox and text field
			checkBox.setSelected(original.length() == 0);

			// If checkbox selected, text field is empty string
			textField.setText(original);

			// Update enabled flags
			updateEnabled();
		}

		/**
		 * @return The component.
		 */
		public JComponent getComponent() {
			return this;
		}
	}
}
