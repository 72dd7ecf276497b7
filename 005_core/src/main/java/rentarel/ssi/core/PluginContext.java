/*
 * A read-only view of the command line, application name and version, and plugin directory.
 */
package rentarel.ssi.core;

import java.io.File;

public interface PluginContext {
	public String[] getCommandLine();
	public String getApplicationName();
	public String getApplicationVersion();
	public File getPluginDirectory();

}
