/*
 * Builds a fresh recipe for each test, appends example and built-in steps through StepWrapper, and
 * runs the recipe either directly or on a separate thread, as the run buttons do. A status
 * listener collects every dispatched message and a step listener keeps the first step failure.
 * Before assertions read the collected messages, flush drains pending events on the event thread.
 * The tests cover variable overrides, a failing command, removing the running step, Stop, Pause
 * and Run all; the Pause and Run all tests are skipped when no display is available.
 */
package rentarel.ssi.corex.recipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

import rentarel.ssi.core.Status;
import rentarel.ssi.core.event.StatusAdapter;
import rentarel.ssi.core.event.StatusListener;
import rentarel.ssi.core.swing.JMainFrame;
import rentarel.ssi.corex.recipe.event.StepEvent;
import rentarel.ssi.corex.recipe.event.StepListener;
import rentarel.ssi.corex.recipe.example.Add;
import rentarel.ssi.corex.recipe.example.Print;
import rentarel.ssi.corex.recipe.example.Wait;
import rentarel.ssi.corex.recipe.steps.ExecStep;
import rentarel.ssi.corex.recipe.steps.UserTclStep;
import rentarel.ssi.corex.recipe.swing.JRecipe;
import rentarel.ssi.corex.recipe.swing.PauseAction;
import rentarel.ssi.corex.recipe.swing.RunToEndAction;
import rentarel.ssi.corex.recipe.swing.StopAction;
import rentarel.ssi.corex.recipe.swing.steptree.JStepTree;

/**
 * Runs recipes as the run buttons do, on a thread other than the event thread.
 */
public class RecipeRunTest {
	private File dir;
	private StepWrapper recipe;
	/** The first step failure reported to the recipe's step listeners. */
	private Exception failure;
	/**
	 * Synchronized because the status listener and the run thread in start both add to it while
	 * the test thread reads it.
	 */
	private final List messages = Collections.synchronizedList(new LinkedList());
	private final StatusListener status = new StatusAdapter() {
		public void messageDispatched(String type, String message) {
			messages.add(message);
		}
	};

	@Before
	public void setUp() throws Exception {
		dir = Files.createTempDirectory("recipe").toFile();
		recipe = Utilities.newRecipe(null);
		// Only the first exception is kept, so failure holds the failing step's error and not any
		// later one.
		recipe.getRecipeContext().addStepListener(new StepListener() {
			public void stepRunning(StepEvent e) {
			}

			public void stepFinished(StepEvent e) {
				if (e.getException() != null && failure == null) failure = e.getException();
			}

			public void stepBlocksChanged(StepEvent e) {
			}
		});
		// The listener is registered through the static Status, so tearDown must remove it or
		// later tests would keep feeding this list.
		Status.addStatusListener(status);
	}

	@After
	public void tearDown() {
		Status.removeStatusListener(status);
		File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++) files[i].delete();
		dir.delete();
	}

	/**
	 * Wraps the step class for the recipe's context and appends it at the end of the top-level
	 * recipe, so steps run in the order they are added.
	 */
	private StepWrapper add(Class stepClass) throws Exception {
		StepWrapper step = new StepWrapper(StepClassWrapper.valueOf(stepClass), recipe.getRecipeContext());
		recipe.getStepAsRecipe().add(step);
		return step;
	}

	private StepWrapper print(String message) throws Exception {
		StepWrapper step = add(Print.class);
		((Print) step.getStep()).setMessage(message);
		return step;
	}

	private StepWrapper exec(String command) throws Exception {
		StepWrapper step = add(ExecStep.class);
		((ExecStep) step.getStep()).setCommand(command);
		return step;
	}

	/** Status messages arrive through the event thread. */
	private void flush() throws Exception {
		// invokeAndWait returns only after every event queued before this empty runnable has run,
		// so messages dispatched earlier are in the list.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}

	/**
	 * The recipe runs on a separate thread so the test thread can watch it and remove, stop or
	 * pause steps meanwhile; an exception from the run is recorded as a message.
	 */
	private Thread start() {
		Thread t = new Thread() {
			public void run() {
				try {
					recipe.run();
				} catch (Exception e) {
					messages.add(e.getMessage());
				}
			}
		};
		t.start();
		return t;
	}

	@Test
	public void runAllSteps() throws Exception {
		UserTclStep tcl = (UserTclStep) add(UserTclStep.class).getStep();
		// The script computes 6 * 7 = 42 and dispatches "Tcl says 42" as a status message.
		tcl.setScript("set x [expr 6 * 7]; Status Message = \"Tcl says $x\"");
		exec("touch " + new File(dir, "exec.txt"));
		StepWrapper print = print("");
		// The message property is overridden by the variable ${greeting}; the map entry below
		// gives it the value Hello for the run.
		new StepPropertySupport("message", print.getStep()).write("${greeting}");
		recipe.getRecipeVariables().put("${greeting}", "Hello");
		Add sum = (Add) add(Add.class).getStep();
		sum.setArg1(2);
		sum.setArg2(3);
		((Wait) add(Wait.class).getStep()).setTime(0);

		recipe.run();
		flush();
		assertTrue(messages.toString(), messages.contains("Tcl says 42"));
		assertTrue(new File(dir, "exec.txt").exists());
		assertTrue(messages.toString(), messages.contains("Hello"));
		assertTrue(messages.toString(), messages.contains("2.0 + 3.0 = 5.0"));
		// The step keeps its own value; the variable applies while it runs.
		assertEquals("", ((Print) print.getStep()).getMessage());
		// The running flag must be cleared once run returns.
		assertFalse(recipe.getRecipeContext().isRecipeRunning());
	}

	/** Run all, beside the editor's tree and in its toolbar, runs every step, not just the selected one. */
	@Test
	public void runAllRunsTheWholeRecipe() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		print("first");
		final StepWrapper last = print("last");
		final List runAll = new LinkedList();
		// One-element arrays let the anonymous Runnable hand its frame and buttons back to the
		// test thread.
		final JMainFrame[] frame = new JMainFrame[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				frame[0] = JMainFrame.createTabbedFrame("Recipe", false);
				JRecipe editor = new JRecipe(frame[0].getVisualization());
				editor.setDocument(recipe);
				editor.getTree().setSelectedStep(last);
				findRunAll(editor, runAll);
				findRunAll((Container) editor.getToolBar().createToolBar(), runAll);
			}
		});
		try {
			// Two buttons are expected, one beside the tree and one in the toolbar; clicking the
			// first should run both steps even though last is selected.
			assertEquals(2, runAll.size());
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					((AbstractButton) runAll.get(0)).doClick();
				}
			});
			// Polls up to 100 times at 50 ms, about 5 seconds, flushing each time so dispatched
			// messages reach the list.
			for (int i = 0; i < 100 && !messages.contains("last"); i++) {
				Thread.sleep(50);
				flush();
			}
			assertTrue(messages.toString(), messages.contains("first"));
			assertTrue(messages.toString(), messages.contains("last"));
		} finally {
			frame[0].dispose();
		}
	}

	/**
	 * Depth-first search that collects every button whose action is named Run all, at any depth of
	 * nesting.
	 */
	private static void findRunAll(Container c, List found) {
		Component[] children = c.getComponents();
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof AbstractButton && ((AbstractButton) children[i]).getAction() != null
					&& "Run all".equals(((AbstractButton) children[i]).getAction().getValue(Action.NAME))) {
				found.add(children[i]);
			}
			if (children[i] instanceof Container) findRunAll((Container) children[i], found);
		}
	}

	@Test
	public void failingStepStopsTheRun() throws Exception {
		print("before");
		// The false command exits with status 1, so ExecStep fails with "false ended with status
		// 1" and the run stops before "after".
		exec("false");
		print("after");
		try {
			recipe.run();
			fail();
		} catch (Exception e) {
		}
		flush();
		assertTrue(messages.contains("before"));
		assertFalse(messages.contains("after"));
		assertNotNull(failure);
		assertEquals("false ended with status 1", failure.getMessage());
	}

	/** Removing the running step goes on with the step after it; finished steps do not run again. */
	@Test
	public void removingTheRunningStepGoesOn() throws Exception {
		print("first");
		StepWrapper wait = add(Wait.class);
		((Wait) wait.getStep()).setTime(1);
		print("last");
		Thread t = start();
		while (!recipe.getRecipeContext().isStepRunning(wait)) Thread.sleep(20);
		recipe.getStepAsRecipe().remove(wait);
		t.join(5000);
		flush();
		// Exactly one "first" shows that the step already finished was not run again after the
		// removal.
		assertEquals(messages.toString(), 1, Collections.frequency(messages, "first"));
		assertTrue(messages.toString(), messages.contains("last"));
	}

	@Test
	public void stopAbortsTheRunningCommand() throws Exception {
		StepWrapper sleep = exec("sleep 20");
		print("after");
		stopWhileRunning(sleep);
		assertFalse(messages.contains("after"));
		// Stop destroys the sleep process and ExecStep reports the abort instead of the exit
		// status.
		assertEquals("sleep 20 was aborted", failure.getMessage());
	}

	@Test
	public void failedOverrideEndsTheStep() throws Exception {
		StepWrapper wait = add(Wait.class);
		new StepPropertySupport("time", wait.getStep()).write("${t}");
		// The override sets time to -1 when the step runs, so the run throws; the check after it
		// is that the recipe is not left marked as running.
		recipe.getRecipeVariables().put("${t}", Integer.valueOf(-1));
		try {
			recipe.run();
			fail();
		} catch (Exception e) {
		}
		assertFalse(recipe.getRecipeContext().isRecipeRunning());
	}

	@Test
	public void stopDuringWaitStopsTheRun() throws Exception {
		StepWrapper wait = add(Wait.class);
		((Wait) wait.getStep()).setTime(20);
		print("after");
		stopWhileRunning(wait);
		assertFalse(messages.contains("after"));
	}

	/** Starts the run, presses Stop while step runs and waits for the run to end. */
	private void stopWhileRunning(StepWrapper step) throws Exception {
		StopAction stop = new StopAction(recipe);
		Thread t = start();
		while (!recipe.getRecipeContext().isStepRunning(step)) Thread.sleep(20);
		// After the step is seen running, the test waits another half second inside it before Stop
		// is pressed.
		Thread.sleep(500);
		stop.actionPerformed(null);
		// join waits at most 5 seconds, and the isAlive check then fails the test if Stop did not
		// end the run in that time.
		t.join(5000);
		assertFalse(t.isAlive());
		flush();
	}

	/** Pause after step during Run to end waits for Resume before the next step. */
	@Test
	public void pauseWaitsForResume() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		print("before");
		final StepWrapper wait = add(Wait.class);
		((Wait) wait.getStep()).setTime(1);
		print("after");
		final RunToEndAction[] toEnd = new RunToEndAction[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				JStepTree tree = new JStepTree(null);
				tree.setRootStep(recipe);
				// Run to end starts from the selected Wait step, which is why "before" is never
				// printed.
				toEnd[0] = new RunToEndAction(tree);
				toEnd[0].setRecipe(recipe);
				tree.setSelectedStep(wait);
			}
		});
		PauseAction pause = new PauseAction(recipe);
		toEnd[0].actionPerformed(null);
		while (!recipe.getRecipeContext().isStepRunning(wait)) Thread.sleep(20);
		pause.actionPerformed(null);
		// Three steps plus the pause step inserted by Pause.
		assertEquals(4, recipe.getStepAsRecipe().getSize());
		AbstractButton resume = null;
		// The Resume button appears in a window opened from the run thread, so it is polled for up
		// to about 5 seconds.
		for (int i = 0; i < 100 && resume == null; i++) {
			Thread.sleep(50);
			resume = findResume();
		}
		assertNotNull(resume);
		flush();
		// Checked before Resume is clicked, so it shows the run is held after the Wait step.
		assertFalse(messages.contains("after"));
		final AbstractButton button = resume;
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				button.doClick();
			}
		});
		// Waits up to about 5 seconds for the run to finish after Resume.
		for (int i = 0; i < 100 && recipe.getRecipeContext().isRecipeRunning(); i++) Thread.sleep(50);
		flush();
		assertTrue(messages.contains("after"));
		assertFalse(messages.contains("before"));
		// The temporary pause is gone once the recipe is done.
		assertEquals(3, recipe.getStepAsRecipe().getSize());
	}

	private static AbstractButton findResume() {
		// Only showing windows are searched, so windows created earlier but no longer visible are
		// skipped.
		Window[] windows = Window.getWindows();
		for (int i = 0; i < windows.length; i++) {
			if (windows[i].isShowing()) {
				AbstractButton b = find(windows[i]);
				if (b != null) return b;
			}
		}
		return null;
	}

	/**
	 * Depth-first; it returns the first button labelled Resume, or null when there is none.
	 */
	private static AbstractButton find(Container c) {
		Component[] children = c.getComponents();
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof AbstractButton && "Resume".equals(((AbstractButton) children[i]).getText())) {
				return (AbstractButton) children[i];
			}
			if (children[i] instanceof Container) {
				AbstractButton b = find((Container) children[i]);
				if (b != null) return b;
			}
		}
		return null;
	}
}
