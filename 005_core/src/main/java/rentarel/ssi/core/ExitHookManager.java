package rentarel.ssi.core;

import java.util.LinkedList;

/**
 * Holds the hooks that are asked, in the order they were added, before the application exits.
 */
public class ExitHookManager {
	public static final ExitHookManager INSTANCE = new ExitHookManager();

	private final LinkedList swingHooks = new LinkedList();

	private ExitHookManager() {
	}

	public synchronized void addSwingHook(SwingExitHook hook) {
		swingHooks.add(hook);
	}

	public synchronized void removeSwingHook(SwingExitHook hook) {
		swingHooks.remove(hook);
	}

	/**
	 * Asks each hook in turn; stops at the first that refuses.
	 * 
	 * @return true if every hook agreed to the exit
	 */
	public boolean runSwingHooks(ExitHookContext context) {
		SwingExitHook[] hooks;
		synchronized (this) {
			hooks = (SwingExitHook[]) swingHooks.toArray(new SwingExitHook[swingHooks.size()]);
		}
		for (int i = 0; i < hooks.length; i++) {
			if (!hooks[i].exit(context)) {
				return false;
			}
		}
		return true;
	}
}
