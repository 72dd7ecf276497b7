package rentarel.ssi.core;

import javax.help.HelpBroker;
import javax.help.HelpSet;

/**
 * Holds the one JavaHelp broker of the application.
 */
public class HelpManager {
	private static final HelpManager INSTANCE = new HelpManager();

	private final HelpBroker helpBroker = new HelpSet().createHelpBroker();

	public static HelpManager instance() {
		return INSTANCE;
	}

	public HelpBroker getHelpBroker() {
		return helpBroker;
	}
}
