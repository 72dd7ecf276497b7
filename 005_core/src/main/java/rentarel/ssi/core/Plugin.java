/*
 * Holds one plugin's descriptor: its name, directory, version and libraries, plus its
 * dependencies, module manifests, configuration screen and model class names, application and
 * profile file names, and string properties. loadClasspath adds the libraries, resolved against
 * the plugin directory, to a given JarClassLoader. ModuleManager passes its shared loader.
 * getApplicationResource, getProfileResource and getApplications instead build a private loader
 * just to look up resources under application/ and profile/. createWizardModel builds one
 * composite wizard from the configuration classes by reflection.
 */
package rentarel.ssi.core;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipException;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

import rentarel.ssi.core.util.JarClassLoader;
import rentarel.ssi.core.wizard.CompositeWizardModel;
import rentarel.ssi.core.wizard.DefaultWizardModel;
import rentarel.ssi.core.wizard.WizardModel;
import rentarel.ssi.core.wizard.WizardScreen;

public class Plugin {
	private static final Logger LOGGER = Logger.getLogger(Plugin.class);
	private final String name;
	private final File pluginDir;
	private final PluginVersion version;
	private final Library[] classpath;
	private final Dependency[] dependencies;
	private final ModuleManifest[] modules;
	private final String[] configureScreens;
	private final String[] configureModels;
	private final String[] applications;
	private final String[] profiles;
	private final Map properties;
	private final Set dependents = new HashSet();
	private boolean loaded = false;

	public Plugin(final String name, 
			final File pluginDir, final PluginVersion version, 
			final Library[] classpath, final Dependency[] dependencies,
			final ModuleManifest[] modules, 
			final String[] configureScreens, final String[] configureModels,
			final String[] applications, final String[] profiles,
			final Map/*<String, String>*/ properties
	) {
		this.name = name;
		this.pluginDir = pluginDir;
		this.version = version;
		this.classpath = classpath;
		this.dependencies = dependencies;
		this.modules = modules;
		this.configureScreens = configureScreens;
		this.configureModels = configureModels;
		this.applications = applications;
		this.profiles = profiles;
		// Copies the given map, so later changes by the caller are not seen; a null map throws
		// NullPointerException from putAll.
		this.properties = new HashMap();
		this.properties.putAll(properties);
	}

	/**
	 * Joins libraries, dependencies and module manifests each with the platform path separator.
	 * For example, two libraries printing as x and y give x:y on Unix and x;y on Windows.
	 */
	public String toString() {
		final StringBuffer classpathBuf = new StringBuffer();
		for(int i = 0 ; i < this.classpath.length ; ++i) { 
			classpathBuf.append(this.classpath[i].toString() + 
					File.pathSeparatorChar);
		}
		if(this.classpath.length > 0) {
			classpathBuf.setLength(classpathBuf.length()-1); // remove last separator
		}
		final String classpath = classpathBuf.toString();

		final StringBuffer dependenciesBuf = new StringBuffer();
		for(int i = 0 ; i < this.dependencies.length ; ++i) {
			dependenciesBuf.append(this.dependencies[i].toString() + 
					File.pathSeparatorChar);
		}
		if(this.dependencies.length > 0) {
			dependenciesBuf.setLength(dependenciesBuf.length()-1); // remove last separator
		}
		final String dependencies = dependenciesBuf.toString();

		final StringBuffer modulesBuf = new StringBuffer();
		for(int i = 0 ; i < this.modules.length ; ++i) {
			modulesBuf.append(this.modules[i].toString() + 
					File.pathSeparatorChar);
		}
		if(this.modules.length > 0) {
			modulesBuf.setLength(modulesBuf.length()-1); // remove last separator
		}
		final String modules = modulesBuf.toString();

		return "[PluginManifest name=" + name + ", version=" + version + 
		", classpath=" + classpath + ", dependencies=" + dependencies + ", modules=" + modules + "]";
	}

	public String getProperty(final String property) {
		return (String)this.properties.get(property);
	}

	public Dependency[] getDependencies() {
		// A shallow copy; the Dependency objects are shared.
		return dependencies.clone();
	}
	private String[] getConfigureModels() {
		return configureModels;
	}
	private String[] getConfigureScreens() {
		return configureScreens;
	}

	/**
	 * True when createWizardModel will produce at least one page, that is, when any screen or
	 * model class name is listed.
	 */
	public boolean hasConfigure() {
		return (this.configureModels.length > 0 || this.configureScreens.length > 0);
	}

	/**
	 * Screens come first: each screen is created, given the context, and wrapped in a
	 * DefaultWizardModel that also gets the context. Model classes follow in declared order. Each
	 * class needs an accessible no-argument constructor. Reflection exceptions propagate, and a
	 * class of the wrong type throws ClassCastException.
	 */
	public WizardModel createWizardModel(final Object context, final ClassLoader classLoader) 
	throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		final String[] screens = getConfigureScreens();
		final String[] models = getConfigureModels();
		final LinkedList modelList = new LinkedList();
		for(int i = 0 ; i < screens.length ; ++i) {
			final WizardScreen screen =(WizardScreen)classLoader.loadClass(screens[i]).newInstance();
			screen.setContext(context);
			final WizardModel model = new DefaultWizardModel(screen);

			model.setContext(context);
			modelList.add(model);
		}
		for (int i = 0; i < models.length; i++) {
			final WizardModel model =(WizardModel)classLoader.loadClass(models[i]).newInstance();
			model.setContext(context);
			modelList.add(model);
		}
		WizardModel[] wizardModels = (WizardModel[])modelList.toArray(new WizardModel[modelList.size()]);
		return new CompositeWizardModel(wizardModels); 
	}

	/**
	 * Exact string match against the listed names; a null name throws NullPointerException.
	 */
	private boolean containsApplication(final String applicationName) {
		boolean found = false;
		int i = 0;
		while (!found && i < this.applications.length) {
			found = applicationName.equals(this.applications[i]);
			i++;
		}
		return found;
	}

	private boolean containsProfile(final String profileName) {
		boolean found = false;
		int i = 0;
		while (!found && i < this.profiles.length) {
			found = profileName.equals(this.profiles[i]);
			i++;
		}
		return found;
	}
	
	/**
	 * Returns null when the name is not listed or the resource application/name is absent. Any
	 * failure, including one in loadClasspath, becomes an IOException that keeps only the message.
	 */
	public InputStream getApplicationResource(String applicationName)
			throws IOException {
		if (!containsApplication(applicationName)) {
			return null;
		}
		try {
			JarClassLoader classLoader = new JarClassLoader("",
					Plugin.class.getClassLoader());
			loadClasspath(classLoader);
			return classLoader
					.getResourceAsStream("application/" + applicationName);
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * For each listed name, Application.getApplication is tried first. If it returns null or
	 * throws, the name is read as application/name from the plugin's libraries. Applications not
	 * found are logged and skipped, so the result can be shorter than getApplicationFilenames.
	 */
	public Collection getApplications() {
		LinkedList result = new LinkedList();
		String[] applicationFilenames = getApplicationFilenames();
		JarClassLoader loader = null;
		for (int i = 0; i < applicationFilenames.length; i++) {
			String applicationFilename = applicationFilenames[i];
			Application application = null;
			try {
				application = Application.getApplication(applicationFilename);
				if (application != null) {
					application.setFile(Application
							.getFileForApplicationName(applicationFilename));
					application.setSystem(true);
				}
			} catch (IOException x) {
				LOGGER.warn("Error in trying to load application "
						+ applicationFilename
						+ " from"
						+ " file system or resource.  Attempting to load from a plugin...",
						x);
			}
			if (application == null) {
				try {
					// The resource loader is built at most once per call and reused for the
					// remaining names.
					if (loader == null) {
						loader = new JarClassLoader("", Application.class
								.getClassLoader());
						loadClasspath(loader);
					}
					InputStream inputStream = loader
							.getResourceAsStream("application/"
									+ applicationFilename);
					if (inputStream != null) {
						Reader reader = null;
						try {
							reader = new InputStreamReader(inputStream);
							application = ApplicationXMLParser
									.fromXml(reader);
							application
									.setFile(Application
											.getFileForApplicationName(applicationFilename));
							application.setSystem(true);
						} catch (SAXException x) {
							LOGGER.error(x.getMessage(), x);
							// The converted exception is caught by the outer catch below and
							// logged, so one bad file does not stop the loop.
							throw new IOException(x.getMessage());
						} finally {
							// Closing the reader also closes the stream; the stream is closed
							// directly only if the reader was never created.
							if (reader != null) {
								reader.close();
							} else {
								inputStream.close();
							}
						}
					}
				} catch (IOException x) {
					LOGGER.error("Error getting application "
							+ applicationFilename, x);
				}
			}
			if (application == null) {
				LOGGER.error("Application " + applicationFilename
						+ " not found");
			} else {
				result.add(application);
			}
		}
		return result;
	}
	
	public String[] getApplicationFilenames() {
			return this.applications.clone();
	}

	/**
	 * Tries profile/name.xml first, then the name with spaces replaced by underscores. For
	 * example, "My Profile" tries profile/My Profile.xml, then profile/My_Profile.xml. Returns
	 * null if neither exists or the name is not listed.
	 */
	public InputStream getProfileResource(String profileName)
			throws IOException {
		if (!containsProfile(profileName)) {
			return null;
		}
		try {
			JarClassLoader classLoader = new JarClassLoader("",
					Plugin.class.getClassLoader());
			loadClasspath(classLoader);
			InputStream inputStream = classLoader
					.getResourceAsStream("profile/" + profileName + ".xml");
			if (inputStream == null) {
				String fileName = profileName.replace(' ', '_');
				inputStream = classLoader.getResourceAsStream("profile/"
						+ fileName + ".xml");
			}
			return inputStream;
		} catch (Exception e) {
			throw new IOException(e.getMessage());
		}
	}

	public PluginVersion getVersion() {
		return this.version;
	}

	public String getName() {
		return this.name;
	}
	public File getDirectory() {
		return this.pluginDir;
	}

	public ModuleManifest[] getModuleManifests() {
		// Returns the plugin's own array, not a copy, so writes through it change this plugin's
		// manifests.
		return this.modules;
	}

	/**
	 * Returns the first manifest whose class name equals moduleName, or null.
	 */
	public ModuleManifest getModuleManifest(final String moduleName) {
		for(int i = 0 ; i < this.modules.length ; ++i) {
			if(this.modules[i].getClassname().equals(moduleName)) {
				return this.modules[i];
			}
		}
		return null;
	}

	/**
	 * Libraries load in declared order. A ZipException becomes an IOException naming the library
	 * and plugin, and other IOExceptions propagate unchanged. Libraries added before a failure
	 * stay in the loader.
	 */
	public void loadClasspath(final JarClassLoader classLoader) throws IOException {
		for(int i = 0 ; i < this.classpath.length ; ++i) {
			try {
				this.classpath[i].load(this.pluginDir,classLoader);
			} catch (ZipException e) {
				throw new IOException("Could not load library " + classpath[i] + " from plugin " + name);
			}
		}
	}
}
