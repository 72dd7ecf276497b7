/*
 * Turns relative file paths into usable ones. A path starting with the sample-image token is based
 * on the directory held in the application variables map. Any other relative path is based on the
 * working directory, and absolute paths are returned as given. A static initializer listens for
 * changes to either base and tells registered PathResolverListeners.
 */
package rentarel.ssi.core.util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.EventListener;

import rentarel.ssi.core.ApplicationVariablesMap;
import rentarel.ssi.core.WorkingDirectoryModule;
import rentarel.ssi.core.event.MapEvent;
import rentarel.ssi.core.event.MapListener;

public class PathResolver {
	
	private static final String SAMPLE_IMAGE_DIR_KEY = "${SAMPLE_IMAGE_DIR}";
	
	private static final ApplicationVariablesMap APP_VARS_MAP = ApplicationVariablesMap.instance();
	
	static {
		// Adding, changing or removing the variable all fire the same notification.
		APP_VARS_MAP.addMapListener(SAMPLE_IMAGE_DIR_KEY, new MapListener() {
			public void keyAdded(MapEvent event) {
				fireResolverChanged();
			}
			public void valueChanged(MapEvent event) {
				fireResolverChanged();
			}
			public void keyRemoved(MapEvent event) {
				fireResolverChanged();
			}
		});
		
		WorkingDirectoryModule.getInstance().addPropertyChangeListener("workingDirectory", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				fireResolverChanged();
			}
		});
	}
	
	/**
	 * Example: "${SAMPLE_IMAGE_DIR}/a.tif" with the variable set to "/data" gives "/data/a.tif",
	 * and "b.tif" gives "b.tif" inside the working directory.
	 */
	public static File resolve(final File file) {
		File path = file;
		final String filename = file.toString();
		if (file.isAbsolute()) {
			//Do nothing
		} else if (filename.startsWith(SAMPLE_IMAGE_DIR_KEY)) {
			final Object obj = APP_VARS_MAP.get(SAMPLE_IMAGE_DIR_KEY);
			
			File dir = null;
			// The variable may hold a File, or any object whose toString() is a path.
			if (obj instanceof File) {
				dir = (File)obj;
			} else if (obj != null) {
				dir = new File(obj.toString());
			} else {
				dir = new File("");
			}
			
			if (!filename.equals(SAMPLE_IMAGE_DIR_KEY)) {
				// Skips the 19-character token and the separator after it, so the rest begins at
				// index 20.
				String p2 = filename.substring(SAMPLE_IMAGE_DIR_KEY.length() + 1);
				path = new File(dir, p2);
			} else {
				path = dir;
			}
		} else {
			path = new File(WorkingDirectoryModule.getInstance().getWorkingDirectory(), file.toString());
		}
		return path;
	}
	
	private static final WeakListenerList listeners = new WeakListenerList();
	
	public static void addPathResolverListenerWeak(PathResolverListener listener) {
		listeners.addWeak(listener);
	}
	
	public static void removePathResolverListenerWeak(PathResolverListener listener) {
		listeners.removeWeak(listener);
	}
	
	/**
	 * Every registered entry is cast to PathResolverListener.
	 */
	private static void fireResolverChanged() {
		EventListener[] list = listeners.getListenerList();
		for (int i=0; i < list.length; i++)
			((PathResolverListener) list[i]).resolverChanged();
	}
	
}
