package rentarel.ssi.singlextal.sample;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

import rentarel.ssi.core.util.ListenerList;

/**
 * Keeps a registry of named SampleDirectory objects.
 *
 */
public class RegisteredSampleDirectories {
    /**
     * Created eagerly when the class loads, so the constructor runs once and instance() only
     * returns it.
     */
    private static final RegisteredSampleDirectories INSTANCE =
        new RegisteredSampleDirectories();

    private final Preferences prefs;
    private final HashMap registered;

    /** All samples have the same sample directory. */
    private boolean singletonMode;

    /** For guarding against infinite recursion in propagate() */
    private boolean notifying;

    private final ListenerList listeners;


    /**
     * Use this method to get the single instance of this object.
     * 
     * @return the single instance.
     *
     */
    public static synchronized RegisteredSampleDirectories instance() {
        return INSTANCE;
    }


    private RegisteredSampleDirectories() {
        prefs = Preferences.userNodeForPackage(getClass());
        registered = new HashMap();
        // With no stored preference, singleton mode is on.
        singletonMode = prefs.getBoolean("singletonMode", true);
        notifying = false;
        // The listener list must exist before get("default") below, because get() fires a state
        // change to listeners.
        listeners = new ListenerList();

        // Make sure there's at least one.
        get("default");
    }


    /**
     * Get the named default SampleDirectory.  If there isn't one, one will be
     * created by the name specified.
     *
     */
    public synchronized SampleDirectory get(String name) {
        SampleDirectory sdir = (SampleDirectory)registered.get(name);
        if (sdir == null) {
            // The final copy is what the anonymous listener captures.
            final SampleDirectory f_sdir = sdir = new SampleDirectory();
            // The entry is registered and its listener attached before the stored path is applied.
            // Loading that path therefore fires the "sample" listener, which rewrites the
            // preference and, in singleton mode, pushes the directory to every other entry.
            registered.put(name, sdir);

            // Listen for directory changes.  This is how we keep track of
            // the latest directory.
            f_sdir.addPropertyChangeListener(
                "sample",
                new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent evt) {
                        sampleDirectoryChanged(name, f_sdir);
                    }
                }
            );

            //------- Preferences cruft below.

            // Try to load the data from the last run.
            if (prefs.get(name, "").length() > 0) {
                String path = prefs.get(name, "");

                try {
                    // If the sample directory cannot be located,
                    // then we will forget about it.
                    f_sdir.setSampleDirectory(new File(path));
                }
                catch (IllegalArgumentException ex) {
                    Logger.getLogger(getClass()).warn(
                        "Unable to load sample \"" + path + "\""
                    );

                    // The stale path is forgotten so the next run does not try it again.
                    prefs.remove(name);
                }
                catch (Throwable ex) {
                    Logger
                        .getLogger(getClass())
                        .warn(
                            "Unable to load sample \""
                            + path
                            + "\": "
                            + ex.getMessage()
                    );

                    Logger
                        .getLogger(getClass())
                        .debug(
                            "Unable to load sample \"" + path + "\"",
                            ex
                    );

                    prefs.remove(name);
                }
            }

            // Fired only when a new name is registered; an existing entry returns without an
            // event.
            fireStateChanged();
        }

        return sdir;
    }


    /**
     * Get the singleton registered SampleDirectory. Only valid when we are
     * running in singleton mode.
     *
     */
    public synchronized SampleDirectory getSingleton() {
        // Outside singleton mode the entries may hold different directories, so no single one can
        // be returned.
        if (!singletonMode) {
            throw new IllegalStateException(
                "Must be in singleton mode when calling getSingleton()"
            );
        }
        // With several entries, which one comes first depends on HashMap order. In singleton mode
        // propagate() moves the others to the same directory whenever one changes.
        assert registered.size() > 0 : "There are no registered sample " +
            "directories (one should have been registered in the constructor)";

        // A little obnoxious of a hack.  Get the first one in the registered
        // collection.
        return (SampleDirectory)registered.values().iterator().next();
    }


    /**
     * Save the new directory for later use.  Also, if we're in singleton mode,
     * notify all of the others that their directories are out of date.
     *
     */
    private void sampleDirectoryChanged(String name, SampleDirectory sdir) {
        File dir = sdir.getSampleDirectory();

        // Yes, this is preferences cruft.
        prefs.put(name, (dir == null) ? "" : dir.toString());
        propagate(sdir);
    }


    /**
     * Each sample may have a different directory as its parent, so overwrite
     * those directories.
     *
     */
    private void propagate(SampleDirectory sdir) {
        File dir = sdir.getSampleDirectory();
        // Each setSampleDirectory() below fires that entry's "sample" listener, which calls
        // propagate() again. The flag stops those nested calls, so only the entry that changed is
        // the source.
        if (singletonMode && !notifying) {
            notifying = true;
            try {

            // This is a snapshot, so entries registered during the loop are not visited.
            Map.Entry[] ents = all();
            for (int i = 0; i < ents.length; i++) {
                SampleDirectory sampdir = (SampleDirectory)ents[i].getValue();
                if (sampdir != sdir) {
                    try {
                        if (dir == null) {
                            sampdir.closeSample();
                        }
                        else {
                            sampdir.setSampleDirectory(dir);
                        }
                    }
                    catch (IOException ignore) {
                        // An IOException is not expected here. It is checked only when assertions
                        // are enabled and otherwise ignored.
                        assert false;
                    }
                }
            }

            }
            finally {
                notifying = false;
            }
        }
    }


    /**
     * Get all of the registered sample directories.  Each key has a SampleDir
     * as its associated value.
     * 
     * @return an array.
     *
     */
    Map.Entry[] all() {
        Set entrySet = registered.entrySet();

        // The array is a copy, so callers can iterate while the map changes.
        return (Map.Entry[])entrySet.toArray(
            new Map.Entry[entrySet.size()]
        );
    }


    /**
     * Are we in singleton mode?  If so, all sample directories will be the
     * same.
     * 
     * @return <code>true</code> if so.
     *
     */
    boolean getSingletonMode() {
        return singletonMode;
    }


    /**
     * Put us into singleton mode.
     *
     */
    void setSingletonMode(boolean value) {
        if (singletonMode == value) {
            return;
        }
        singletonMode = value;
        // Saved so the constructor restores the mode on the next run.
        prefs.putBoolean("singletonMode", singletonMode);

        if (singletonMode) {
            // Propagate the directory from the first one.
            Map.Entry[] ents = all();
            // With zero or one entry there is nothing to copy.
            if (ents.length > 1) {
                propagate((SampleDirectory)ents[0].getValue());
            }
        }

        fireStateChanged();
    }


    void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }


    void removeChangeListener(ChangeListener listener) {
        listeners.remove(listener);
    }


    /**
     * Notify listeners.
     *
     */
    protected void fireStateChanged() {
        // Listeners are notified in list order, one shared event per call.
        EventListener[] list = listeners.getListenerList();
        ChangeEvent ev = new ChangeEvent(this);

        for (int i = 0; i < list.length; i++) {
            ((ChangeListener)list[i]).stateChanged(ev);
        }
    }
}
