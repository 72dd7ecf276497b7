/*
 * Drives the recipe editor classes on the Swing event thread the way the recipe view does. One
 * test builds a recipe in a step tree, edits step properties through the customizer text fields,
 * saves it, and reopens it through RecipeManager to check what persisted. Other tests cover the
 * custom combo editor, a cancelled Save As, the modified-recipe prompt, the Spawn and Concurrent
 * editors, reopening the step chooser and the variables table model. The helpers find components
 * by type or text, imitate typing by firing focus-lost, and wait from the test thread for dialogs
 * opened with invokeLater.
 */
package rentarel.ssi.corex.recipe.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowEvent;
import java.beans.PropertyEditor;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import rentarel.ssi.core.swing.WarningSupport;
import rentarel.ssi.corex.recipe.Recipe;
import rentarel.ssi.corex.recipe.RecipeContext;
import rentarel.ssi.corex.recipe.RecipeManager;
import rentarel.ssi.corex.recipe.RecipeVariables;
import rentarel.ssi.corex.recipe.RegisteredSteps;
import rentarel.ssi.corex.recipe.StepClassWrapper;
import rentarel.ssi.corex.recipe.StepWrapper;
import rentarel.ssi.corex.recipe.Utilities;
import rentarel.ssi.corex.recipe.example.Add;
import rentarel.ssi.corex.recipe.example.Print;
import rentarel.ssi.corex.recipe.example.PrintFilename;
import rentarel.ssi.corex.recipe.example.Quotes;
import rentarel.ssi.corex.recipe.example.Wait;
import rentarel.ssi.corex.recipe.steps.Concurrent;
import rentarel.ssi.corex.recipe.steps.ExecStep;
import rentarel.ssi.corex.recipe.steps.JConcurrent;
import rentarel.ssi.corex.recipe.steps.JSpawn;
import rentarel.ssi.corex.recipe.steps.Spawn;
import rentarel.ssi.corex.recipe.swing.steptree.JStepTree;

/**
 * Edits a recipe as the recipe view does, saves it as .rcp and opens it again.
 */
public class RecipeEditorTest {
	private File dir;

	@Before
	public void setUp() throws Exception {
		// Each test gets its own temporary directory, and tearDown deletes only the files directly
		// inside it before removing the directory itself.
		dir = Files.createTempDirectory("recipe").toFile();
	}

	@After
	public void tearDown() {
		File[] files = dir.listFiles();
		// Only entries one level deep are deleted, so if a subdirectory were left behind,
		// dir.delete would fail without reporting it.
		for (int i = 0; i < files.length; i++) files[i].delete();
		dir.delete();
	}

	/**
	 * Like Runnable, except that it may throw a checked exception, which onEdt carries back to the
	 * calling thread.
	 */
	private interface Job {
		void run() throws Exception;
	}

	/**
	 * invokeAndWait blocks the caller until the job has finished. The anonymous Runnable cannot
	 * throw a checked exception, so the exception is stored in the one-element array and rethrown
	 * here. invokeAndWait throws an Error if it is called from the event thread itself.
	 */
	private static void onEdt(final Job job) throws Exception {
		final Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					job.run();
				} catch (Exception e) {
					failure[0] = e;
				}
			}
		});
		// Errors such as failed assertions are not Exceptions, so they escape through
		// invokeAndWait wrapped in an InvocationTargetException rather than through this array.
		if (failure[0] != null) throw failure[0];
	}

	/** The text field of the editor the customizers build for a property. */
	static JTextField field(String property, Object step, WarningSupport ws) {
		// The editor's value is the step itself, so edits in the text field go into that step's
		// property. The tests pass null for ws wherever they do not check warnings.
		PropertyEditor editor = StepPropertyEditorFactory.createComponent(property, ws);
		editor.setValue(step);
		// The result of getCustomEditor is cast to Container, so the customizer for every property
		// used here must return one.
		return find((Container) editor.getCustomEditor());
	}

	/**
	 * Searches depth first and returns the first JTextField in component order, or null; for a
	 * customizer with several fields, only the first is reached.
	 */
	private static JTextField find(Container c) {
		Component[] children = c.getComponents();
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof JTextField) return (JTextField) children[i];
			// Every Swing component is a Container, so the search descends into panels and into
			// any other nested component.
			if (children[i] instanceof Container) {
				JTextField f = find((Container) children[i]);
				if (f != null) return f;
			}
		}
		return null;
	}

	/** Types the text and leaves the field. */
	static void type(JTextField field, String text) {
		// The value is committed by calling each registered focusLost directly, so no real focus
		// change or visible window is needed.
		field.setText(text);
		FocusListener[] l = field.getFocusListeners();
		for (int i = 0; i < l.length; i++) l[i].focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
	}

	@Test
	public void editSaveAndOpen() throws Exception {
		// The name is given without an extension; the check after the first job expects mine.rcp,
		// which matches what save returns, since that must equal Utilities.resolveFilename(file).
		final File file = new File(dir, "mine");
		onEdt(new Job() {
			public void run() throws Exception {
				StepWrapper recipe = Utilities.newRecipe(null);
				JStepTree tree = new JStepTree(null);
				tree.setRootStep(recipe);
				RecipeContext ctx = recipe.getRecipeContext();
				// Five steps are inserted in this order. Removing ExecStep and moving
				// PrintFilename up leaves Wait, Print, PrintFilename, Add, which is the order the
				// reopen job checks by index 0 to 3.
				Class[] chosen = { Wait.class, Print.class, Add.class, PrintFilename.class, ExecStep.class };
				StepWrapper[] s = new StepWrapper[chosen.length];
				for (int i = 0; i < chosen.length; i++) {
					s[i] = new StepWrapper(StepClassWrapper.valueOf(chosen[i]), ctx);
					StepChooser.insert(s[i], tree);
				}
				// Each action works on the selected step, so the selection is set just before the
				// action. actionPerformed is called with null because no real event is needed.
				tree.setSelectedStep(s[4]);
				new RemoveStepAction(tree).actionPerformed(null);
				tree.setSelectedStep(s[3]);
				new MoveStepUpAction(tree).actionPerformed(null);

				// The time typed as "7" is read back as getTime() 7 after reopening. The message
				// keeps the literal ${greeting}, which comes back as a step override, not as a
				// resolved value.
				type(field("time", s[0].getStep(), null), "7");
				type(field("message", s[1].getStep(), null), "${greeting}");
				WarningSupport ws = new WarningSupport();
				// A WarningSupport is passed only for arg1, so the test can see "x" flagged as an
				// error and then cleared once "2.5" is typed into the same field.
				JTextField arg1 = field("arg1", s[2].getStep(), ws);
				type(arg1, "x");
				assertTrue(ws.hasErrors());
				type(arg1, "2.5");
				assertFalse(ws.hasErrors());
				type(field("file", s[3].getStep(), null), "${dir}/out.txt");
				// The variable is put on the recipe here and read back through the Print step
				// after reopening.
				recipe.getRecipeVariables().put("${greeting}", "Hello");
				s[1].getStepContext().setPreTask("Recipe");
				s[1].getStepContext().setPostViews(new String[] { "Recipe" });

				// With false as the last argument, the file is written directly, with no Save As
				// dialog; the cancelled Save As test passes true to get that dialog.
				assertEquals(Utilities.resolveFilename(file), SaveRecipeAction.save(null, recipe, file, false));
			}
		});
		assertTrue(new File(dir, "mine.rcp").exists());

		onEdt(new Job() {
			public void run() throws Exception {
				RecipeManager rm = RecipeManager.defaultInstance();
				// The shared default RecipeManager is also used by
				// editedRecipeAsksBeforeItIsReplaced, so it keeps whichever recipe a test opened
				// last.
				rm.setRecipe(new File(dir, "mine.rcp"));
				Recipe r = rm.getRecipe().getStepAsRecipe();
				assertEquals(4, r.getSize());
				assertEquals(7, ((Wait) r.getStepWrapper(0).getStep()).getTime());
				StepWrapper print = r.getStepWrapper(1);
				assertEquals("${greeting}", print.getStepOverrides().get("message"));
				assertEquals("Hello", print.getRecipeVariables().get("${greeting}"));
				assertEquals("Recipe", print.getStepContext().getPreTask());
				assertEquals("Recipe", print.getStepContext().getPostViews()[0]);
				assertTrue(r.getStepWrapper(2).getStep() instanceof PrintFilename);
				assertEquals("${dir}/out.txt", r.getStepWrapper(2).getStepOverrides().get("file"));
				// ${dir} was never put explicitly; it appears only in the file override typed
				// above, yet it must be present after reopening.
				assertTrue(print.getRecipeVariables().containsKey("${dir}"));
				assertEquals(2.5, ((Add) r.getStepWrapper(3).getStep()).getArg1(), 0);
				assertFalse(rm.getRecipe().getRecipeContext().isRecipeModified());
			}
		});
	}

	@Test
	public void customEditorWritesTheStep() throws Exception {
		Quotes quotes = new Quotes();
		PropertyEditor editor = StepPropertyEditorFactory.createComponent("author");
		editor.setValue(quotes);
		// The combo is reached by position, as the first child of the custom editor's first child,
		// so a layout change in the author editor breaks these casts.
		JComboBox combo = (JComboBox) ((Container) ((Container) editor.getCustomEditor()).getComponent(0)).getComponent(0);
		// Selecting an item writes through to the Quotes instance given to setValue, with no
		// separate commit step.
		combo.setSelectedItem(Quotes.Author.valueOf("Mark Twain"));
		assertEquals("Mark Twain", quotes.getAuthor().getName());
	}

	@Test
	public void cancelledSaveAsWritesNothing() throws Exception {
		// Skipped when no display exists, because the save dialog has to be showing for
		// clickShowing to find its Cancel button.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		final File file = new File(dir, "old.rcp");
		Files.write(file.toPath(), "old".getBytes());
		// The array starts out holding the file, so a save that never ran cannot pass assertNull;
		// only a completed save returning null passes.
		final File[] saved = { file };
		// invokeLater is used instead of onEdt because the save blocks on its dialog, and this
		// thread has to stay free to poll for and click Cancel.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				saved[0] = SaveRecipeAction.save(null, Utilities.newRecipe(null), file, true);
			}
		});
		clickShowing("Cancel");
		// This empty job is queued behind the save runnable, so it returns only after save has
		// finished and saved[0] holds its result.
		onEdt(new Job() {
			public void run() {
			}
		});
		assertNull(saved[0]);
		assertEquals("old", new String(Files.readAllBytes(file.toPath())));
	}

	@Test
	public void editedRecipeAsksBeforeItIsReplaced() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		final File file = new File(dir, "edited.rcp");
		final RecipeManager rm = RecipeManager.defaultInstance();
		onEdt(new Job() {
			public void run() throws Exception {
				// Saves an empty recipe and opens it, then adds a Print step so that the recipe
				// context reports a modification.
				SaveRecipeAction.save(null, Utilities.newRecipe(null), file, false);
				rm.setRecipe(file);
				rm.getRecipe().getStepAsRecipe().add(
						new StepWrapper(StepClassWrapper.valueOf(Print.class), rm.getRecipe().getRecipeContext()));
			}
		});
		final boolean[] proceed = { true };
		// promptModified waits for an answer, so it runs via invokeLater while this thread clicks
		// Cancel. proceed starts as true, so only a completed call that returns false passes.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				proceed[0] = rm.promptModified();
			}
		});
		clickShowing("Cancel");
		onEdt(new Job() {
			public void run() {
				// Runs after the prompt's runnable has returned, so proceed[0] is set by then;
				// saving the edited recipe must leave it unmodified.
				SaveRecipeAction.save(null, rm.getRecipe(), file, false);
			}
		});
		assertFalse(proceed[0]);
		assertFalse(rm.getRecipe().getRecipeContext().isRecipeModified());
	}

	/** The Spawn and Concurrent editors select their steps' class, so choosing that class keeps the configured step. */
	@Test
	public void spawnAndConcurrentEditorsKeepTheirSteps() throws Exception {
		onEdt(new Job() {
			public void run() throws Exception {
				// Registers Print so that the step class tree shown by the editors contains its
				// class.
				RegisteredSteps.instance().registerStep(Print.class, "Examples");
				RecipeContext ctx = Utilities.newRecipe(null).getRecipeContext();
				Spawn spawn = (Spawn) new StepWrapper(StepClassWrapper.valueOf(Spawn.class), ctx).getStep();
				StepWrapper print = new StepWrapper(StepClassWrapper.valueOf(Print.class), ctx);
				spawn.setStep(print);
				JSpawn editor = new JSpawn();
				editor.setObject(spawn);
				// The class tree is found by position: the editor's first child is a scroll pane
				// whose view is the tree.
				JStepClassTree tree = (JStepClassTree) ((JScrollPane) editor.getComponent(0)).getViewport().getView();
				assertEquals(StepClassWrapper.valueOf(Print.class), tree.getSelectedStep());
				// Selecting the class that is already shown must keep the configured instance;
				// assertSame fails if a new wrapper replaced it.
				tree.setSelectedStep(StepClassWrapper.valueOf(Print.class));
				assertSame(print, spawn.getStep());

				Concurrent concurrent = (Concurrent) new StepWrapper(StepClassWrapper.valueOf(Concurrent.class), ctx).getStep();
				concurrent.add(print);
				JConcurrent concurrentEditor = new JConcurrent();
				concurrentEditor.setObject(concurrent);
				tree = (JStepClassTree) ((JScrollPane) concurrentEditor.getComponent(0)).getViewport().getView();
				assertEquals(StepClassWrapper.valueOf(Print.class), tree.getSelectedStep());
				tree.setSelectedStep(StepClassWrapper.valueOf(Print.class));
				assertSame(print, concurrent.getStepWrapper(0));
			}
		});
	}

	/** Closing the step chooser with the window's close control lets Insert step open it again. */
	@Test
	public void stepChooserOpensAgainAfterWindowClose() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		onEdt(new Job() {
			public void run() {
				JFrame frame = new JFrame();
				StepWrapper recipe = Utilities.newRecipe(null);
				JStepTree tree = new JStepTree(null);
				tree.setRootStep(recipe);
				// choose must return with the Steps dialog already showing, because the next line
				// looks for that dialog within the same job.
				StepChooser.choose(frame, recipe.getRecipeContext(), tree);
				Window steps = showing("Steps");
				// Dispatching WINDOW_CLOSING imitates the close control in the title bar. The
				// dialog must then be gone, and a second call to choose must show it again.
				steps.dispatchEvent(new WindowEvent(steps, WindowEvent.WINDOW_CLOSING));
				assertNull(showing("Steps"));
				StepChooser.choose(frame, recipe.getRecipeContext(), tree);
				assertNotNull(showing("Steps"));
				// Closing the dialog and disposing the frame leaves no window from this test that
				// a later clickShowing could match.
				button(showing("Steps"), "Close").doClick();
				frame.dispose();
			}
		});
	}

	@Test
	public void addedVariableIsOneRow() throws Exception {
		final int[] inserted = { 0 };
		onEdt(new Job() {
			public void run() {
				// Each INSERT event adds one to the counter, so adding a single variable must
				// produce exactly one insert event.
				RecipeVariablesTableModel model = new RecipeVariablesTableModel(new RecipeVariables());
				model.addTableModelListener(new TableModelListener() {
					public void tableChanged(TableModelEvent e) {
						if (e.getType() == TableModelEvent.INSERT) inserted[0]++;
					}
				});
				model.addRow(new Object[] { "${a}", "1" });
			}
		});
		assertEquals(1, inserted[0]);
	}

	/**
	 * Polls up to 100 times at 50 ms intervals, about five seconds, because the dialog opens later
	 * on the event thread. Only the click itself runs on that thread.
	 */
	private static void clickShowing(String text) throws Exception {
		AbstractButton found = null;
		for (int i = 0; i < 100 && found == null; i++) {
			Thread.sleep(50);
			Window[] windows = Window.getWindows();
			for (int j = 0; j < windows.length && found == null; j++) {
				// Window.getWindows can also return windows that are not visible, so only the ones
				// showing are searched.
				if (windows[j].isShowing()) found = button(windows[j], text);
			}
		}
		assertNotNull(found);
		final AbstractButton button = found;
		onEdt(new Job() {
			public void run() {
				button.doClick();
			}
		});
	}

	/**
	 * Returns the first showing dialog whose title equals the given text, or null; frames are
	 * never matched.
	 */
	private static Window showing(String title) {
		Window[] windows = Window.getWindows();
		for (int i = 0; i < windows.length; i++) {
			if (windows[i].isShowing() && windows[i] instanceof Dialog && title.equals(((Dialog) windows[i]).getTitle())) return windows[i];
		}
		return null;
	}

	/**
	 * Depth-first search for a button whose text equals the given text exactly; returns the first
	 * match in component order, or null.
	 */
	private static AbstractButton button(Container c, String text) {
		Component[] children = c.getComponents();
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof AbstractButton && text.equals(((AbstractButton) children[i]).getText())) {
				return (AbstractButton) children[i];
			}
			if (children[i] instanceof Container) {
				AbstractButton b = button((Container) children[i], text);
				if (b != null) return b;
			}
		}
		return null;
	}
}
