/*
 * Describes a processing directory: its path, which may be relative to the sample directory, its
 * ImageDirectory and a map of string properties. A static list of interpreters supplies the
 * Crystal state for a directory. Setters broadcast changes through PropertyChangeSupport.
 * sampleDirectory is marked transient for bean persistence and is left out of equals and hashCode.
 */
package rentarel.ssi.singlextal.sample;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import rentarel.ssi.corex.crystal.Crystal;

/**
 * 
 * Object used to describe processing directories.
 * 
 * The registered ProcessingDirInterpreters are responsible for determining
 * the state of a processing directory.
 * 
 */

public class ProcessingDirectory {
    /**
     * Shared by all instances; interpreters are consulted in the order they were registered.
     */
    private final static LinkedList interpreters = new LinkedList();
    
    private transient File sampleDirectory = null;
    private final File directory;
    private final ImageDirectory imageDirectory;
    private final Map properties = new HashMap();
    
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    
    static {
        // Marks the sampleDirectory bean property as transient, so java.beans encoders such as
        // XMLEncoder skip it. Introspection failures are ignored.
        try {
            final BeanInfo info = Introspector.getBeanInfo(ProcessingDirectory.class);
            final PropertyDescriptor[] props = info.getPropertyDescriptors();
            for( int i=0; i < props.length; i++) {
                final PropertyDescriptor prop = props[i];
                if (prop.getName().equals("sampleDirectory")) {
                    prop.setValue( "transient", Boolean.TRUE );
                }
            }
        } catch (IntrospectionException e) {
        }
    }
    
    public static void registerReader(final ProcessingDirInterpreter reader) {
        interpreters.add(reader);
    }
    
    /**
     * Example: with A registered before B, if A returns null and B returns a Crystal, B's result
     * is returned. If none recognise the directory, the result is null.
     */
    public static Crystal getState( final File dir ) {
        Crystal state = null;
        
        //The first interpreter that recognizes the directory wins
        for(Iterator iter = interpreters.iterator(); iter.hasNext(); ) {
            final ProcessingDirInterpreter i = (ProcessingDirInterpreter)iter.next();
            state = i.getState(dir);
            if (state != null)
                break;
        }
        
        return state;
    }
    
    public ProcessingDirectory(final File directory, final ImageDirectory imageDirectory) {
        this.directory = directory;
        this.imageDirectory = imageDirectory;
    }
    
    public ProcessingDirectory(final File directory, final ImageDirectory imageDirectory, final Map properties) {
        this.directory = directory;
        this.imageDirectory = imageDirectory;
        // The entries are copied, so later changes to the caller's map do not reach this object.
        this.properties.putAll( properties );
    }
    
    public ProcessingDirectory(final File directory, final ImageDirectory imageDirectory, final File sampleDirectory) {
        this.directory = directory;
        this.imageDirectory = imageDirectory;
        this.sampleDirectory = sampleDirectory;
    }
    
    public File getSampleDirectory() {
        return sampleDirectory;
    }
    
    public File getDirectory() {
        return this.directory;
    }
    
    public File getAbsoluteDirectory() {
        if (directory.isAbsolute())
            return directory;
        
        // A relative directory is resolved against sampleDirectory; with a null sampleDirectory
        // the File constructor keeps just the relative path.
        return new File(sampleDirectory, directory.toString());
	}

    public ImageDirectory getImageDirectory() {
        return imageDirectory;
    }
    
    public void setSampleDirectory(final File directory) {
        final File old = this.sampleDirectory;
        sampleDirectory = directory;
        // PropertyChangeSupport skips the event when the old and new values are equal and
        // non-null.
        pcs.firePropertyChange("sampleDirectory", old, sampleDirectory);
    }

    
    public void setProperty(final String key, final String value) {
        final String old = (String)properties.get(key);
        properties.put(key, value);
        // The key itself is used as the property name, so listeners registered for that name
        // receive the change.
        pcs.firePropertyChange(key, old, value);
    }
    
    public String getProperty(final String key, final String dflt) {
        if (!properties.containsKey(key)) {
            // The default is stored on first miss, so later calls and getProperties see it. No
            // event is fired for it.
            properties.put(key, dflt);
        }
        return (String)properties.get(key);
    }
    
    public void setProperties(final Map properties) {
        // Replaces every entry without firing any property change event.
        this.properties.clear();
        this.properties.putAll(properties);
    }
    
    public Map getProperties() {
        // Returns a copy, so callers cannot change the internal map.
        final Map copy = new HashMap();
        copy.putAll(properties);
        return copy;
    }
    
    //====================================
    // Update notifications.
    //====================================
    public void addPropertyChangeListener(final PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }
    
    public void addPropertyChangeListener(final String propName, final PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(propName, listener);
    }
    
    public void removePropertyChangeListener(final PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }
    
    public void removePropertyChangeListener(final String propName, final PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(propName, listener);
    }
    
    public String toString() {
        // Shows only the last name segment of the resolved directory, for example in lists.
        return getAbsoluteDirectory().getName();
    }
    
    public boolean equals(Object o) {
        if (!(o instanceof ProcessingDirectory))
            return false;
        
        final ProcessingDirectory pd = (ProcessingDirectory)o;
        // sampleDirectory is left out here and in hashCode, so both methods use the same three
        // fields.
        return directory.equals(pd.directory) &&
            imageDirectory.equals(pd.imageDirectory) &&
            properties.equals(pd.properties)
            ;
    }
    
    public int hashCode() {
        int result = 17;
        result = 37 * result + directory.hashCode();
        result = 37 * result + imageDirectory.hashCode();
        result = 37 * result + properties.hashCode();
        return result;
    }
}
