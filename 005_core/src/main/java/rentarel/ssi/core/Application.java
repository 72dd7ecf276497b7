package rentarel.ssi.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

import rentarel.ssi.core.util.CommandLine;
import rentarel.ssi.core.util.CommandLineException;
import rentarel.ssi.core.util.CommandLineOptions;

/**
 * Represents an application.
 * Use the static create methods to create an application or get an application list.
 */
public class Application {

    /**
     * Shared logger for load and default-file warnings and errors from the static helpers.
     */
    private static final Logger LOGGER = Logger.getLogger(Application.class);

    /**
     * Default splash location.
     */
    public static final String DEFAULT_SPLASH = "/images/DefaultSplash.jpg";

    private String name;

    private String version;

    /**
     * Final and filled only by copying entries in the constructor, so later changes to the
     * caller's map do not reach this application.
     */
    private final Map systemProperties = new HashMap();

    private String[] modules;

    private String splash;

    /**
     * Stays null when the definition came from a classpath resource, a plugin or the command line;
     * toString then reports the application as read only.
     */
    private File file = null;

    /**
     * Only getApplication(String) sets this to true, for definitions read from the bundled
     * "/application/" resource.
     */
    private boolean system = false;

    /**
     * Returns the application based on the command line arguments.
     *
     * @param moduleManager the module manager supplying the command line and plugins
     * @return Application for the arguments
     */
    public static Application create(ModuleManager moduleManager) throws IOException {
        // The option order below does not set precedence; the if/else chain after parsing does.
        CommandLineOptions options = new CommandLineOptions();
        options.addOption("-app", "appfilename", false,
                "The application definition file to launch (do not use with -modules)");
        options.addCopy("-appfilename", "-app");
        options.addOption("-appname", "appname", false,
                "The name of the application (use with -modules)");
        options.addOption("-modules", "modulelist", false,
                "Comma delimited list of modules to load (do not use with -app)");
        options.addSwitch("-launchmenu", "Forces the launcher menu to display");
        options.addSwitch("-config", "Opens the Configuration Wizard");
        options.addCopy("-configure", "-config");
        options.addSwitch("-?", "Displays this usage information");
        options.addCopy("-help", "-?");

        CommandLine commandline;
        try {
            commandline = options.parse(moduleManager.getCommandLine(), true);
            // Help wins over every other option: usage is printed and the JVM exits with status 0
            // before any other option is checked.
            if (commandline.isSwitched("-help")) {
                options.printJarUsage(System.err, "jframework.jar");
                System.exit(0);
            }
            // -modules needs -appname and excludes -app; a breach prints usage and surfaces as an
            // IOException.
            if (commandline.isSwitched("-modules")) {
                if (commandline.isSwitched("-app")) {
                    throw new CommandLineException("-app cannot be used with -modules");
                }
                if (!commandline.isSwitched("-appname")) {
                    throw new CommandLineException("-appname must be used with -modules");
                }
            }
        } catch (CommandLineException e) {
            options.printJarUsage(System.err, "jframework.jar");
            throw new IOException(e.getMessage());
        }
        // Precedence is -launchmenu, then -config, then -modules, then -app or the stored default,
        // then the chooser dialog.
        if (commandline.isSwitched("-launchmenu")) {
            return promptUserForApplication(moduleManager);
        } else if (commandline.isSwitched("-config")) {
            return createAllApplication(moduleManager);
        } else if (commandline.isSwitched("-modules")) {
            String modulelist = commandline.getString("-modules", 0);
            // StringTokenizer merges adjacent delimiters, so "a,,b" yields the two modules "a" and
            // "b".
            StringTokenizer tokens = new StringTokenizer(modulelist, ",");
            LinkedList list = new LinkedList();
            while (tokens.hasMoreTokens()) {
                list.add(tokens.nextToken());
            }
            String[] modules = (String[]) list.toArray(new String[list.size()]);
            String name = commandline.getString("-appname", 0);
            // No version key and a null splash, unlike the one-argument constructor, which uses
            // DEFAULT_SPLASH.
            return new Application(name, null, modules, new HashMap(), null);
        }
        String appfilename = null;
        try {
            // Any failure reading -app is treated as if the option were absent, so the stored
            // default is tried next.
            appfilename = commandline.getString("-app", 0);
        } catch (Exception e) {}
        if (appfilename == null) {
            //try to load default
            try {
                appfilename = readDefaultApplication();
            } catch (IOException e) {
                LOGGER.warn("Error reading default application", e);
            }
        }
        // A failed load leaves this null, so the user is prompted instead of startup aborting.
        Application application = null;
        try {
            if (appfilename != null) {
                application = getApplication(appfilename, moduleManager);
            }
        } catch (IOException e) {

        }
        if (application == null) {
            application = promptUserForApplication(moduleManager);
        }
        return application;
    }

    /**
     * Returns the first line of application/.default, trimmed, or null when the file is missing or
     * empty.
     */
    private static String readDefaultApplication() throws IOException {
        File file = getFileForApplicationName(".default");
        if (!file.exists()) {
            return null;
        }
        BufferedReader in = new BufferedReader(new FileReader(file));
        try {
            String read = in.readLine();
            return (read == null) ? null : read.trim();
        } finally {
            in.close();
        }
    }

    /**
     * Overwrites the whole default file with a single line.
     */
    private static void writeDefaultApplication(String application) throws IOException {
        File file = getFileForApplicationName(".default");
        PrintWriter out = new PrintWriter(new FileWriter(file));
        out.println(application);
        out.close();
    }

    private static boolean isDefaultApplicationWritable() {
        File file = getFileForApplicationName(".default");
        // A file that does not exist yet counts as writable because writeDefaultApplication will
        // create it.
        return file.canWrite() || !file.exists();
    }

    /**
     * Builds an application named "All" from the module class names of every available plugin, in
     * plugin iteration order, with an empty splash.
     */
    private static Application createAllApplication(ModuleManager moduleManager) {
        LinkedList modules = new LinkedList();
        Iterator iterator = moduleManager.availablePluginNameSet().iterator();
        while (iterator.hasNext()) {
            Plugin plugin = moduleManager.getPlugin(iterator.next().toString());
            ModuleManifest[] mm = plugin.getModuleManifests();
            for (int i = 0; i < mm.length; i++) {
                modules.add(mm[i].getClassname());
            }
        }
        String[] list = (String[]) modules.toArray(new String[modules.size()]);
        return new Application("All", null, list, new HashMap(), "");
    }

    /**
     * Offers plugin applications plus every .xml file in the application directory; choosing exit
     * in the dialog ends the JVM.
     */
    private static Application promptUserForApplication(ModuleManager moduleManager) {
        LinkedList applications = new LinkedList();
        Iterator ft = moduleManager.availablePluginNameSet().iterator();
        while (ft.hasNext()) {
            Plugin plugin = moduleManager.getPlugin(ft.next().toString());
            applications.addAll(plugin.getApplications());
        }
        File dir = new File("application");
        if (!dir.exists()) {
            dir.mkdir();
        }
        // Checked again because mkdir can fail without throwing.
        if (!dir.exists()) {
            LOGGER.error("Unable to create application directory");
        } else {
            File[] files = dir.listFiles(new FileFilter() {
                public boolean accept(java.io.File pathname) {
                    return pathname.isFile() && pathname.getName().endsWith(".xml");
                }
            });
            for (int ndx = 0; ndx < files.length; ndx++) {
                try {
                    // Looked up by bare file name, which getApplication resolves under the
                    // application directory; a file that fails is logged and skipped.
                    Application application = getApplication(files[ndx].getName());
                    applications.add(application);
                } catch (Exception e) {
                    LOGGER.warn("Error reading " + files[ndx].getAbsolutePath(), e);
                }
            }
        }
        // Checked before showing the dialog so it knows whether to offer saving a default; checked
        // again afterwards before writing.
        boolean isWritable = isDefaultApplicationWritable();
        String defaultApplication = null;
        try {
            defaultApplication = readDefaultApplication();
        } catch (Exception e) {
            LOGGER.error("Error reading default application", e);
        }
        Application[] list = (Application[])
                applications.toArray(new Application[applications.size()]);
        JApplicationDialog dialog = new JApplicationDialog(moduleManager, applications,
                defaultApplication, isWritable);
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        dialog.setAlwaysOnTop(true);
        dialog.setVisible(true);
        if (dialog.isExiting()) {
            System.exit(0);
        }
        Application app = dialog.getApplication();
        if (dialog.isDefaultApplication() && isDefaultApplicationWritable()) {
            try {
                // Only the file name is stored; readDefaultApplication's caller resolves it again
                // under the application directory.
                writeDefaultApplication(app.getFile().getName());
            } catch (IOException e) {
                LOGGER.error("Error writing default application", e);
            }
        }
        return app;
    }

    /**
     * Lookup order is file system, then classpath resource, then each plugin in turn until one
     * returns a stream. Never returns null; throws IOException when nothing matches.
     */
    private static Application getApplication(String name, ModuleManager moduleManager)
            throws IOException {
        Application application = null;
        try {
            application = getApplication(name);
        } catch (IOException e) {
            LOGGER.warn("Error in trying to load application " + name + " from" +
                    " file system or resource.  Attempting to load from a plugin...", e);
        }
        if (application == null) {
            InputStream in = null;
            Iterator ft = moduleManager.availablePluginNameSet().iterator();
            while (in == null && ft.hasNext()) {
                Plugin plugin = moduleManager.getPlugin(ft.next().toString());
                try {
                    in = plugin.getApplicationResource(name);
                } catch (IOException e) {
                    LOGGER.warn("Failed to load application resource from plugin " + plugin, e);
                }
            }
            if (in != null) {
                try {
                    // A plugin-supplied definition gets no file and is not marked system, so it
                    // shows as read only.
                    application = ApplicationXMLParser.fromXml(new InputStreamReader(in));
                } catch (SAXException e) {
                    LOGGER.error(e.getMessage(), e);
                    throw new IOException(e.getMessage());
                } finally {
                    in.close();
                }
            }
        }
        if (application == null) {
            throw new IOException("Application " + name + " not found");
        }
        return application;
    }

    /**
     * Returns the application with the given name, read from "application/name"
     * or, failing that, from the "/application/name" resource.
     *
     * @param name the application name
     * @return Application for the name, or null if none is found
     */
    public static Application getApplication(String name)
            throws IOException {
        InputStreamReader reader = null;

        // Assumed bundled unless a file is found on disk.
        boolean system = true;
        File file = getFileForApplicationName(name);
        if (file.exists()) {
            reader = new FileReader(file);
            system = false;
        } else {
            // Cleared so a resource-backed application carries no file to write back to.
            file = null;
        }
        if (reader == null) {
            InputStream in = Application.class.getResourceAsStream("/application/" + name);
            if (in != null) {
                reader = new InputStreamReader(in);
            }
        }
        if (reader != null) {
            Application application = null;
            try {
                application = ApplicationXMLParser.fromXml(reader);
                application.setFile(file);
                application.setSystem(system);
            } catch (SAXException e) {
                throw new IOException(e.getMessage());
            } finally {
                reader.close();
            }
            return application;
        }
        // Unlike the plugin-aware overload, a missing definition gives null rather than an
        // exception.
        return null;
    }

    /**
     * Returns the file for the application with name.
     * The file is in [currentdir]\application\name
     * It creates the directory if not found
     *
     * @param name the application name
     * @return the file for the name
     */
    public static File getFileForApplicationName(String name) {
        // Relative to the working directory. mkdir returns false without throwing when the
        // directory exists or cannot be made, so the result is ignored.
        File base = new File("application");
        base.mkdir();
        return new File(base, name);
    }

    /**
     * Creates a new <code>Application</code> instance.
     *
     * @param name The name of the application
     */
    public Application(String name) {
        // No modules, no version key and the default splash.
        this(name, null, new String[0], new HashMap(), DEFAULT_SPLASH);
    }

    /**
     * Creates a new <code>Application</code> instance.
     *
     * @param name The name of the application
     * @param version The slfver version
     * @param modules The modules to load
     * @param systemProperties The system properties
     * @param splash The name of the splash background (must be in jframework.jar)
     */
    public Application(String name, String version,
            String[] modules, Map systemProperties, String splash) {
        this.name = name;
        this.version = Main.getVersion(version);
        this.modules = modules;
        // Copies entries rather than keeping the caller's map.
        this.systemProperties.putAll(systemProperties);
        this.splash = splash;
    }

    /**
     * Create a copy of this application.
     *
     * @return a copy of this application
     */
    public Application createCopy() {
        Application application;
        // A system application keeps its name; any other gets " copy" appended. Either way the
        // copy is non-system and shares the original's file.
        if (system) {
            application = new Application(name, null,
                    modules.clone(), systemProperties, splash);
        } else {
            application = new Application(name + " copy", null,
                    modules.clone(), systemProperties, splash);
        }
        // Sets the already resolved version directly, because the constructor above was passed
        // null.
        application.setVersion(version);
        application.setFile(file);
        application.setSystem(false);
        return application;
    }

    /**
     * Writes only the name and modules; version key, system properties and splash are dropped, so
     * reading the file back gives their defaults. The file must be set.
     */
    public void writeToDisk() throws IOException {
        PrintWriter out = new PrintWriter(new FileOutputStream(file));
        out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        out.println("<application name=\"" + escapeXml(name) + "\">");
        out.println("  <load>");
        for (int ndx = 0; ndx < getModuleCount(); ndx++) {
            out.println("    <module name=\"" + escapeXml(getModule(ndx)) + "\"/>");
        }
        out.println("  </load>");
        out.println("</application>");
        out.close();
    }

    /**
     * Escapes characters that are not allowed in an XML attribute value.
     */
    private static String escapeXml(String text) {
        if (text == null) {
            return null;
        }
        // "&" is replaced first so the entities added by later replacements are not escaped again:
        // "a<b&c" becomes "a&lt;b&amp;c".
        return text.replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Returns the number of modules in this application.
     *
     * @return the number of modules in this application
     */
    public int getModuleCount() {
        return modules.length;
    }

    /**
     * Returns the module at the given index.
     *
     * @param ndx the module index
     * @return the module at the given index
     */
    public String getModule(int ndx) {
        return modules[ndx];
    }

    /**
     * Returns the modules for this application.
     *
     * @return an array with the modules in this application
     */
    public String[] getModules() {
        // A clone, so callers cannot change the internal array; setModules, by contrast, keeps the
        // array it is given.
        return modules.clone();
    }

    /**
     * Returns the system properties for this application as a map.
     * The user of this method should prepend "-D" to the key value.
     *
     * @return the system properties for this application as a map
     */
    public Map getSystemProperties() {
        // A fresh map each call; changes to it do not affect this application.
        Map out = new HashMap();
        out.putAll(systemProperties);
        return out;
    }

    /**
     * Sets the modules for this application.
     *
     * @param modules the modules for this application
     */
    public void setModules(String[] modules) {
        this.modules = modules;
    }

    /**
     * Returns the name of the application.
     *
     * @return the name of the application
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the slfver version.
     *
     * @return the slfver version
     */
    public String getVersion() {
        return version;
    }

    /**
     * Sets the application name.
     *
     * @param name the application name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Sets the slfver application version.
     *
     * @param version the slfver version
     */
    private void setVersion(String version) {
        this.version = version;
    }

    /**
     * Gets the splash location.
     *
     * @return the splash location
     */
    public String getSplash() {
        return splash;
    }

    /**
     * Sets the splash location.
     *
     * @param splash the splash location
     */
    public void setSplash(String splash) {
        this.splash = splash;
    }

    /**
     * Returns the file for this application.
     *
     * @return the file for this application
     */
    public File getFile() {
        return file;
    }

    /**
     * Sets the file for this application.
     *
     * @param file the file for this application
     *
     */
    public void setFile(File file) {
        this.file = file;
    }

    /**
     * Returns true if this is a system Application.
     *
     * @return true if this is a system Application
     */
    public boolean isSystem() {
        return system;
    }

    /**
     * Sets whether this is a system Application.
     *
     * @param system true if this is a system Application
     */
    public void setSystem(boolean system) {
        this.system = system;
    }

    /**
     * Returns the string representation of the application.
     *
     * @return the string representation of the application
     */
    public String toString() {
        // A system label takes precedence; otherwise the name is marked read only when there is no
        // file or it cannot be written.
        if (system) {
            return name + " [system]";
        } else {
            if (file != null && file.canWrite()) {
                return name;
            } else {
                return name + " [read only]";
            }
        }
    }

}
