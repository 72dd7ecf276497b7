/*
 * Chooses at load time whether this process hosts the panic server or acts as its client. In
 * server mode a PanicServer is built in-process. Otherwise PanicClient is pointed at the
 * "panicbutton" path in the plugin directory and connected. Both failures become
 * ModuleLoadException. The listener and busy-state methods pass straight to PanicClient's static
 * state, so every module instance shares one connection and one listener list.
 */
package rentarel.ssi.panicserv;

import java.io.File;
import java.io.IOException;

import rentarel.ssi.core.Dependency;
import rentarel.ssi.core.Module;
import rentarel.ssi.core.ModuleContext;
import rentarel.ssi.core.ModuleLoadException;
import rentarel.ssi.core.ModuleManager;
import rentarel.ssi.core.Plugin;

public class PanicServerModule extends Module {

  public PanicServerModule() {
    super("Panic Server");
  }

  public void load(ModuleContext moduleContext) {
    super.load(moduleContext);
    // Server mode is chosen if any argument equals "-panicserv" exactly; otherwise the client path
    // runs.
    boolean runAsServer=false;
    String[] commandLine=moduleContext.getCommandLine();
    for (int n=0;n<commandLine.length;n++) {
    	if (commandLine[n].equals("-panicserv")) runAsServer=true;
    }
    if (runAsServer) {
      try {
        new PanicServer();
      }
      catch (IOException e) {
        throw new ModuleLoadException("Unabled to start Panic Server",e);
      }
    } else {
			File panicButton=new File(moduleContext.getPluginDirectory(),"panicbutton");
			// This must come before connect, since PanicClient only reads cmdArray when it first
			// creates its connection object.
			PanicClient.setCmdArray(new String[]{panicButton.getAbsolutePath()});
      // Each successful connect adds one to PanicClient's connection count, which a later
      // disconnect must match.
      if (!PanicClient.connect()) {
        throw new ModuleLoadException("Failed connection to Panic Server");
      }
    }
  }
  
  public void addPanicListener(PanicListener listener) {
    PanicClient.addPanicListener(listener);
  }
  
  public void removePanicListener(PanicListener listener) {
    PanicClient.removePanicListener(listener);
  }

  public void addBusyState(String busyState) {
  	PanicClient.addBusyState(busyState);
  }
  
  public void removeBusyState(String busyState) {
  	PanicClient.removeBusyState(busyState);
  }

  /**
   * Dependencies are added first, so their jars come before this plugin's own jars in sb. An
   * unknown plugin name adds nothing.
   */
  private static void buildClassPath(StringBuffer sb,ModuleManager moduleManager,String pluginName) {
    Plugin plugin=moduleManager.getPlugin(pluginName);
    if (plugin!=null) {
      Dependency[] dependencies=plugin.getDependencies();
      for (int n=0;n<dependencies.length;n++) {
        if (dependencies[n].isPluginDependency()) {
          buildClassPath(sb,moduleManager,dependencies[n].getPluginName());
        }
      }
      addDirectoryToClassPath(sb,plugin.getDirectory());
    }
  }

  private static void addDirectoryToClassPath(StringBuffer sb,File dir) {
    File[] entries=dir.listFiles();
    for (int n=0;n<entries.length;n++) {
      File entry=entries[n];
      if (!entry.isFile()) continue;
      if (!entry.getName().endsWith(".jar")) continue;
      // A separator follows every jar, so the result ends with one, e.g. "a.jar:b.jar:".
      sb.append(entry).append(System.getProperty("path.separator"));
    }
  }

  /**
   * Falls back to bare "java", resolved through PATH, when java.home is unset.
   */
  private static String getJava() {
    String javaHome=System.getProperty("java.home");
    if (javaHome!=null) {
      return(new File(new File(javaHome),"bin/java").getAbsolutePath());
    } else {
      return("java");
    }
  }

}
