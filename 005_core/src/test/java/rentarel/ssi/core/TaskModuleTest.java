package rentarel.ssi.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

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
}
