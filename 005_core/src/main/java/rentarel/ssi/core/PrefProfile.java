package rentarel.ssi.core;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.EventListener;
import java.util.prefs.BackingStoreException;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import org.apache.log4j.Logger;

import rentarel.ssi.core.event.ProfileListener;
import rentarel.ssi.core.util.ListenerList;

/**
 * Client interface for dealing with a profile of preferences and settings for a
 * particular run of application. Implemented using the <code>java.util.prefs</code>
 * package in a hierarchical way. Application settings should be placed under 
 * {@link #applicationRoot() <code>/rentarel/ssi/profile/&lt;application></code>}.
 * All other settings should be put directly under 
 * {@link #root() <code>/rentarel/ssi/profile</code>}. These 
 * exist to provide a "Profile" that can be saved via 
 * {@link #exportProfile(Component)} and 
 * {@link #importProfile(Component)}.
 * <p>
 * This class also facilitates importing and exporting settings as an XML file.
 * 
 */
public class PrefProfile {

	/**
	 * Stays null until setApplicationName runs. The default-profile loaders and applicationRoot
	 * refuse to work before then.
	 */
	private static String appName;
	
	private static final String ROOT_PATH = "/rentarel/ssi/profile";
	
	private static final ListenerList listeners = new ListenerList();
	
	private static final Logger LOGGER = Logger.getLogger(PrefProfile.class);
	
	private static final Preferences root;
	private static Preferences appRoot = null;
	private static ClassLoader defaultProfileLoader;
	
	static {
		// node() creates the node if it is absent, so root() is usable as soon as the class is
		// loaded.
		root = Preferences.userRoot().node(ROOT_PATH);
	}
	
	/**
	 * Imports the default application profile from the ./profiles directory.
	 * @see #setApplicationName(String)
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws InvalidPreferencesFormatException
	 */
	private static void importDefaultFile() 
	throws FileNotFoundException, IOException, InvalidPreferencesFormatException {
		if (appName == null) {
			throw new IllegalStateException("setAppName() must be called before calling this method");
		}
		
		// The path is relative to the process working directory, not to the application or JAR
		// location.
		final File f = new File("./profiles/" + appName + ".xml");
		final InputStream in = new FileInputStream(f);
		try {
			importProfile(in);
		} finally {
			in.close();
		}
		LOGGER.info("Imported default profile: " + f.toString());
	}
	
	/**
	 * Imports the default application profile stored in the JAR package.
	 * Tries to find the profile under
	 * <code>profile/[appName].xml</code> and also 
	 * <code>profile/[appName with spaces replaced with underscores].xml</code>
	 * @see #setApplicationName(String)
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws InvalidPreferencesFormatException
	 */
	private static void importDefaultResource() 
	throws FileNotFoundException, IOException, InvalidPreferencesFormatException {
		if (appName == null) {
			throw new IllegalStateException("setAppName() must be called before calling this method");
		}
		InputStream stream = null;
		// The lookup order is: the custom loader with the exact name, then with spaces turned into
		// underscores, then the same two names via this class. For example, "My App" tries "My
		// App.xml" and then "My_App.xml".
		if (defaultProfileLoader != null)
			stream = defaultProfileLoader.getResourceAsStream("profile/" + appName + ".xml");
		if (stream == null && defaultProfileLoader != null)
			stream = defaultProfileLoader.getResourceAsStream("profile/" + appName.replace(' ', '_') + ".xml");
		if (stream == null)
			stream = PrefProfile.class.getResourceAsStream("/profile/" + appName + ".xml");
		if (stream == null)
			stream = PrefProfile.class.getResourceAsStream("/profile/" + appName.replace(' ', '_') + ".xml");
		if (stream == null)
			throw new FileNotFoundException("Default profile for application \"" + appName + "\" not found");
		importDefaultResource(stream);
	}
	
	/**
	 * Imports the default application profile.
	 * @throws InvalidPreferencesFormatException
	 * @throws IOException
	 * @throws FileNotFoundException
	 * @see #setApplicationName(String)
	 */
	private static void importDefaultResource(InputStream stream) throws FileNotFoundException, IOException, InvalidPreferencesFormatException {
		
		if (stream == null) throw new IllegalArgumentException();
		try {
			importProfile(stream);
		} finally {
			stream.close();
		}
		LOGGER.info("Imported default profile");
	}
	
	/**
	 * A simple identifier to help disambiguate between profiles
	 * for separate applications. Specifically, settings for an application
	 * should be placed in <code>/rentarel/ssi/profile/[application]</code>.
	 * All other settings should go in the root 
	 * <code>/rentarel/ssi/profile</code> in order for the settings
	 * to truly behave as a "profile" circumstance. 
	 * @param name the name used to identify the application.
	 */
	public static void setApplicationName(String name) {
		setApplicationName(name, null);
	}
	
	static void setDefaultProfileLoader(ClassLoader loader) {
		defaultProfileLoader = loader;
	}
	
	static void setApplicationName(String name, InputStream stream) {
		if (name == null) throw new IllegalArgumentException();
		appName = name;
		
		// First check if the application has settings;
		// this can be done by checking if the application node exists
		// under the path '/rentarel/ssi/profile/'
		boolean profImported = false;
		try {
			// If the application node already exists, the stored settings are kept and no default
			// is imported. If the check fails, an import is attempted.
			profImported = Preferences.userRoot().nodeExists(ROOT_PATH + '/' + name);
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
		
		// If the node doesn't exist, we need to import the default profile
		if (!profImported) {
			try {
				// A missing file is not an error here. It only moves on to the next source.
				importDefaultFile();
				profImported = true;
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InvalidPreferencesFormatException e) {
				e.printStackTrace();
			}
		}

		// Otherwise fall back to the given stream or the bundled default resource
		if (!profImported) {
			try {
				// A supplied stream replaces the bundled-resource lookup entirely, and it is only
				// consulted when the profile file was not found.
				if (stream != null)
					importDefaultResource(stream);
				else
					importDefaultResource();
				profImported = true;
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InvalidPreferencesFormatException e) {
				e.printStackTrace();
			}
		}
		if (!profImported) {
			LOGGER.error("No default profile loaded");
		}
		
		// Set whether or not any import succeeded. node() creates the application node, so
		// applicationRoot() still works without a default profile.
		appRoot = Preferences.userRoot().node(ROOT_PATH + '/' + name);
	}
	
	/**
	 * Returns the Preferences node that exists solely for this particular
	 * application, under the path 
	 * {@link #applicationRoot() <code>/rentarel/ssi/profile/&lt;application></code>}.
	 * @return the Preferences node that exists solely for this particular
	 * application.
	 * @throws IllegalStateException if <code>setApplicationName()</code>
	 * is not called first
	 * @see #setApplicationName(String)
	 */
	public static Preferences applicationRoot() {
		if (appRoot == null)
			throw new IllegalStateException("PrefProfile.setAppName() has " +
					"not been called");
		return appRoot;
	}
	
	/**
	 * The global profile root node for holding global settings common
	 * to any application, under the path 
	 * {@link #root() <code>/rentarel/ssi/profile</code>}.
	 * @return the global profile root node for holding global settings common
	 * to any application.
	 */
	public static Preferences root() {
		return root;
	}
	
	/**
	 * Export the current profile to an XML file. The current profile is
	 * defined as the profile specific to this application. As such, the
	 * appName must be set or no profile will be exported. 
	 * @param parent
	 * @see #setApplicationName(String)
	 */
	public static void exportProfile(Component parent) {
		final File profDir = new File("./profiles");
		if (!profDir.exists()) profDir.mkdir();
		final JFileChooser fc = new JFileChooser();
		final FileFilter xmlFileFilter = new FileFilter() {
			public boolean accept(File f) {
				if (f.isDirectory()) return true;
				return f.getName().endsWith(".xml");
			}
			public String getDescription() { return "profiles"; }
		};
		fc.setFileFilter(xmlFileFilter);
		fc.setCurrentDirectory(profDir);
		if (fc.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION) {
			String filename = fc.getSelectedFile().getAbsolutePath();
			// ".xml" is appended only while the profiles filter is still selected, so "lab"
			// becomes "lab.xml". With another filter the name is kept as typed.
			if (fc.getFileFilter() == xmlFileFilter && !filename.endsWith(".xml"))
				filename += ".xml";
			
			
			File outFile = new File(filename);
			try {
				exportProfile(outFile);
			} catch (FileNotFoundException e) {
				JOptionPane.showMessageDialog(parent,
						"Unable to export profile: " + e.getMessage(),
						"Profile",
						JOptionPane.ERROR_MESSAGE);
			} catch (IOException e) {
				JOptionPane.showMessageDialog(parent,
						"Unable to export profile: " + e.getMessage(),
						"Profile",
						JOptionPane.ERROR_MESSAGE);
			} catch (BackingStoreException e) {
				JOptionPane.showMessageDialog(parent,
						"Unable to export profile: " + e.getMessage(),
						"Profile",
						JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	/**
	 * Actually do the work of exporting the profile for a particular application
	 * to a certain file.
	 * @param out the file to export to.
	 * @throws IOException
	 * @throws FileNotFoundException 
	 */
	public static void exportProfile(File out) 
	throws FileNotFoundException, IOException, BackingStoreException {
		// appRoot() checks for problems
		applicationRoot();
		
		// make sure the appRoot subtree is written before exporting
		appRoot.sync();
		
		// export the appRoot subtree
		final FileOutputStream os = new FileOutputStream(out);
		try {
			appRoot.exportSubtree(os);
		} finally {
			os.close();
		}
	}
	
	/**
	 * Replaces the current profile with the default application profile.
	 * @param parent used for displaying GUI MessageBoxes for errors.
	 * @see #importProfile(File)
	 * @see #exportProfile(Component)
	 */
	public static void importDefault(Component parent) 
	throws FileNotFoundException, IOException, InvalidPreferencesFormatException {
		// Cancel aborts without importing. Yes first runs the export dialog, and the import still
		// proceeds even if that export is cancelled or fails.
		final int ans = JOptionPane.showConfirmDialog(parent,
				"Do you wish to save your current profile?",
				"Import Profile",
				JOptionPane.YES_NO_CANCEL_OPTION);
		
		if (ans == JOptionPane.CANCEL_OPTION) return;
		if (ans == JOptionPane.YES_OPTION) exportProfile(parent);
		// Always reads the bundled resource, never ./profiles, so a default file that was saved to
		// disk is not used here.
		importDefaultResource();
	}
	
	/**
	 * Replaces the current profile with a profile loaded from an XML file.
	 * @param parent used for displaying GUI MessageBoxes for errors.
	 * @see #importProfile(File)
	 * @see #exportProfile(Component)
	 */
	public static void importProfile(Component parent) {
		final int ans = JOptionPane.showConfirmDialog(parent,
				"Do you wish to save your current profile?",
				"Import Profile",
				JOptionPane.YES_NO_CANCEL_OPTION);
		
		if (ans == JOptionPane.CANCEL_OPTION) return;
		if (ans == JOptionPane.YES_OPTION) exportProfile(parent);
		
		final File profDir = new File("./profiles");
		if (!profDir.exists()) profDir.mkdir();
		final JFileChooser fc = new JFileChooser();
		fc.setFileFilter(new FileFilter() {
			public boolean accept(File f) {
				if (f.isDirectory()) return true;
				return f.getName().endsWith(".xml");
			}
			public String getDescription() { return "profiles"; }
		});
		fc.setCurrentDirectory(profDir);

		if (fc.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
			File inFile = fc.getSelectedFile();
			try {
				importProfile(inFile);
			} catch (FileNotFoundException e) {
				JOptionPane.showMessageDialog(parent,
						"Unable to import profile: " + e.getMessage(),
						"Profile",
						JOptionPane.ERROR_MESSAGE);
			} catch (IOException e) {
				JOptionPane.showMessageDialog(parent,
						"Unable to import profile: " + e.getMessage(),
						"Profile",
						JOptionPane.ERROR_MESSAGE);
			} catch (InvalidPreferencesFormatException e) {
				JOptionPane.showMessageDialog(parent,
						"Profile file format is invalid: " + e.getMessage(),
						"Profile",
						JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	/**
	 * Replaces the current profile with a profile loaded from an XML file.
	 * @param in the XML file containing a preferences information.
	 * @see #importProfile(Component)
	 * @see #exportProfile(Component)
	 */
	public static void importProfile(File in) 
	throws FileNotFoundException, IOException, InvalidPreferencesFormatException {
		final InputStream stream = new FileInputStream(in);
		try {
			importProfile(stream);
		} finally {
			stream.close();
		}
	}
	
	public static void importProfile(InputStream stream) 
	throws IOException, InvalidPreferencesFormatException {
		try {
			// Failures in profileChanging listeners are logged so that the import still happens.
			// Failures in profileChanged listeners propagate to the caller.
			fireProfileChanging();
		} catch (Exception e) {
			LOGGER.warn("", e);
		}
		// Nodes are written at the absolute paths recorded in the XML, so a profile is restored
		// under the application it was exported from.
		Preferences.importPreferences(stream);
		fireProfileChanged();
	}
	
	public static void addProfileListener(ProfileListener listener) {
		listeners.add(listener);
	}
	
	public static void removeProfileListener(ProfileListener listener) {
		listeners.remove(listener);
	}
	
	protected static void fireProfileChanging() {
		final EventListener[] list = listeners.getListenerList();
		for (int i = 0; i < list.length; i++) {
			((ProfileListener) list[i]).profileChanging();
		}
	}
	
	protected static void fireProfileChanged() {
		final EventListener[] list = listeners.getListenerList();
		for (int i = 0; i < list.length; i++) {
			((ProfileListener) list[i]).profileChanged();
		}
	}
}
