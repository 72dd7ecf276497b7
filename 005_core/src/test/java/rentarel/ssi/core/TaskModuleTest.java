package rentarel.ssi.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileInputStream;
import java.util.prefs.Preferences;

import org.junit.Test;

/**
 * Window > New Task and Task Options: names are checked, tasks renamed and reordered, and the
 * list kept in the profile.
 */
public class TaskModuleTest {

	@Test
	public void tasksAreRenamedReorderedAndKept() throws Exception {
		PrefProfile.setApplicationName("TaskModuleTest" + System.nanoTime());
		TaskModule tasks = (TaskModule) new ModuleManager().load(new TaskModule());
		assertNotNull(tasks.getTaskNameError(""));
		assertNotNull(tasks.getTaskNameError("a,b"));
		assertNull(tasks.getTaskNameError("Collect"));
		tasks.addTask("Collect");
		tasks.addTask("Process");
		assertEquals("Process", tasks.getTask());

		new ArrangeTasksAction(tasks).apply(new String[][] { { "Process", "Process" }, { "Collect", "Acquire" } });
		assertArrayEquals(new String[] { "Process", "Acquire" }, tasks.getTaskList());
		assertEquals("Process", tasks.getTask());

		TaskModule next = (TaskModule) new ModuleManager().load(new TaskModule());
		assertArrayEquals(new String[] { "Process", "Acquire" }, next.getTaskList());
	}

	/**
	 * An imported profile is merged into the preferences, so a current task it lacks stays there;
	 * the module reads them at a profile change (and at the next start) and must not select it.
	 */
	@Test
	public void importedProfileWithoutTheCurrentTaskLeavesNoTaskCurrent() throws Exception {
		PrefProfile.setApplicationName("TaskModuleTest" + System.nanoTime());
		TaskModule tasks = (TaskModule) new ModuleManager().load(new TaskModule());
		tasks.addTask("Collect");
		tasks.deleteTask("Collect");
		File file = File.createTempFile("profile", ".xml");
		try {
			PrefProfile.exportProfile(file);
			tasks.addTask("Process");
			Preferences.importPreferences(new FileInputStream(file));
			TaskModule next = (TaskModule) new ModuleManager().load(new TaskModule());
			assertEquals(0, next.getTaskCount());
			assertNull(next.getTask());
		} finally {
			file.delete();
		}
	}
}
