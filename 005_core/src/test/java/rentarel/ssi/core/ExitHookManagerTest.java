package rentarel.ssi.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.LinkedList;
import java.util.List;

import org.junit.Test;

/**
 * Exit: the hooks are asked in order, and the first that refuses stops the exit.
 */
public class ExitHookManagerTest {

	private static SwingExitHook hook(final String name, final boolean answer, final List asked) {
		return new SwingExitHook() {
			public boolean exit(ExitHookContext context) {
				asked.add(name + "@" + context.getAppName());
				return answer;
			}
		};
	}

	@Test
	public void firstRefusalStopsTheExit() {
		List asked = new LinkedList();
		SwingExitHook yes = hook("yes", true, asked);
		SwingExitHook no = hook("no", false, asked);
		SwingExitHook later = hook("later", true, asked);
		ExitHookManager.INSTANCE.addSwingHook(yes);
		ExitHookManager.INSTANCE.addSwingHook(no);
		ExitHookManager.INSTANCE.addSwingHook(later);
		try {
			assertFalse(ExitHookManager.INSTANCE.runSwingHooks(new ExitHookContext(null, "App")));
			assertEquals("[yes@App, no@App]", asked.toString());
			ExitHookManager.INSTANCE.removeSwingHook(no);
			assertTrue(ExitHookManager.INSTANCE.runSwingHooks(new ExitHookContext(null, "App")));
		} finally {
			ExitHookManager.INSTANCE.removeSwingHook(yes);
			ExitHookManager.INSTANCE.removeSwingHook(no);
			ExitHookManager.INSTANCE.removeSwingHook(later);
		}
	}
}
