package rentarel.ssi.core;

import java.awt.Window;

/**
 * What an exit hook is told about the exit request: the window asking to close and the name of the
 * application.
 */
public class ExitHookContext {
	private final Window parentWindow;
	private final String appName;

	public ExitHookContext(Window parentWindow, String appName) {
		this.parentWindow = parentWindow;
		this.appName = appName;
	}

	public Window getParentWindow() {
		return parentWindow;
	}

	public String getAppName() {
		return appName;
	}
}
