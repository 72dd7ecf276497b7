package rentarel.ssi.singlextal.sample;

import java.beans.ExceptionListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.XMLDecoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

import org.apache.log4j.Logger;

import rentarel.ssi.core.ExitHookManager;
import rentarel.ssi.core.Main;

/**
 * <p>The class provides an abstraction boundary for clients that refer to
 * samples. The purpose of this class is to provide reference-counting for
 * samples, so the same (modifiable) sample can be referred to in many
 * different places.</p>
 */
public class SampleDirectory
{
    private static final HashMap OPEN_SAMPLES = new HashMap ();
    private static final HashMap REFS = new HashMap ();

    /**
     * <p>Reads a sample out of a sample directory.</p>
     *
     * @param file a <CODE>File</CODE> value
     * @return a <CODE>Sample</CODE> value
     * @exception IOException if an error occurs
     */
    private static Sample
    readSample (final File file)
        throws IOException
    {
        final File sampleFile = new File (file, "sample.xml");
        if (!sampleFile.exists ())
            throw new IOException
                (sampleFile.toString () + " not found");

        class ExceptionHolder
        {
            private Exception e = null;

            private void setException (final Exception e)
            {
                if (this.e == null)
                    this.e = e;
            }
        }

        final ExceptionHolder eh = new ExceptionHolder ();

        final XMLDecoder decoder =
            new XMLDecoder
            (
                new FileInputStream (sampleFile),
                SampleDirectory.class,
                new ExceptionListener ()
                {
                    public void
                    exceptionThrown (final Exception e)
                    {
                        Logger.getLogger (SampleDirectory.class).warn
                        ("Exception deserializing sample", e);
                    }
                },
                Main.getClassLoader ()
            );
        decoder.setExceptionListener (new ExceptionListener ()
            {
                public void
                exceptionThrown (final Exception e)
                {
                    eh.setException (e);
                    Logger.getLogger (getClass ()).debug
                    ("Error decoding sample", e);
                }
            }
        );

        Object result = null;
        try
        {
            result = decoder.readObject ();
        }
        catch (final Exception ex)
        {
            eh.setException (ex);
        }
        decoder.close ();
        if ((result == null) || !(result instanceof Sample))
        {
            if (eh.e != null)
            {
                throw new IOException
                    ("Error reading " + sampleFile.toString () + 
                     ": sample == " + result + ": " + eh.e);
            }
            throw new IOException
                ("Error reading " + sampleFile.toString () + 
                 ": sample == " + result);
        }
        if (eh.e != null)
        {
            Logger.getLogger (SampleDirectory.class).warn
            (
                "Sample " + file + 
                " may not have deserialized correctly.  " +
                "Enable debugging to see errors."
            );
        }

        final Sample sample = (Sample) result;
        sample.setModified (false);

        return sample;
    }

    /**
     * <p>Grabs a reference to a sample directory.</p>
     *
     * @param file a <CODE>File</CODE> value
     * @param directory a <CODE>SampleDirectory</CODE> value
     * @return a <CODE>Sample</CODE> value
     * @exception IOException if an error occurs
     */
    private static Sample
    addReference (final File file, final SampleDirectory directory)
        throws IOException
    {
        final Sample sample;
        if (OPEN_SAMPLES.containsKey (file))
            sample = (Sample) OPEN_SAMPLES.get (file);
        else
        {
            sample = readSample (file);
            sample.setSampleDirectory (file);
            ExitHookManager.INSTANCE.addSwingHook (sample);
        }

        Integer count = (Integer) REFS.get (file);
        if (count == null)
            count = new Integer (0);
        final Integer newCount = new Integer (count.intValue () + 1);
        REFS.put (file, newCount);
        OPEN_SAMPLES.put (file, sample);

        return sample;
    }

    /**
     * <p>Removes a reference to a sample.</p>
     *
     * @param file a <CODE>File</CODE> value
     * @param directory a <CODE>SampleDirectory</CODE> value
     * @return a <CODE>Sample</CODE> value
     */
    private static Sample
    removeReference (final File file, final SampleDirectory directory)
    {
        final Integer count = (Integer) REFS.get (file);
        assert (count != null);

        final Integer newCount;
        if (count.intValue () - 1 == 0)
        {
            newCount = null;
            REFS.remove (file);
        }
        else
        {
            newCount = new Integer (count.intValue () - 1);
            REFS.put (file, newCount);
        }
        final Sample sample = (Sample) OPEN_SAMPLES.get (file);
        if (newCount == null)
        {
            OPEN_SAMPLES.remove (file);
            sample.setModified (false);
            ExitHookManager.INSTANCE.removeSwingHook (sample);
        }

        return sample;
    }

    /**
     * <p>Generates a new <CODE>SampleDirectory</CODE> instance.</p>
     */
    public SampleDirectory ()
    {
    }

    private final PropertyChangeSupport pcs = new PropertyChangeSupport (this);

    private Sample sample = null;

    /**
     * <p>Gets the <CODE>Sample</CODE> value.</p>
     *
     * @return a <CODE>Sample</CODE> value
     */
    public synchronized Sample
    getSample ()
    {
        return (sample);
    }

    /**
     * <p>The directory containing the current sample or <CODE>null</CODE> if
     * no sample is set.</p>
     *
     * @return a <CODE>File</CODE> value
     */
    public synchronized File
    getSampleDirectory ()
    {
        return ((sample == null) ? null : sample.getSampleDirectory ());
    }

    /**
     * <p>Sets the current sample being referred to by this class.</p>
     *
     * @param file a <CODE>File</CODE> value
     * @exception IOException if an error occurs
     */
    public synchronized void
    setSampleDirectory (final File file)
        throws IOException
    {
        File oldDirectory = null;
        if (sample != null)
            oldDirectory = sample.getSampleDirectory ();

        Object o = null;

        File canonicalFile;
        try
        {
            canonicalFile = file.getCanonicalFile ();
        }
        catch (final IOException e)
        {
            Logger.getLogger (getClass ()).warn
            ("Unable to get canonical representation of " + file, e);
            canonicalFile = file;
        }
        final Sample sample = this.sample;
        this.sample = addReference (canonicalFile, this);
        if (oldDirectory != null)
            removeReference (oldDirectory, this);
        pcs.firePropertyChange ("sample", sample, this.sample);
    }

    /**
     * <p>Closes the current sample.</p>
     */
    public synchronized void
    closeSample ()
    {
        if (sample == null)
            return;
        removeReference (sample.getSampleDirectory (), this);
        final Sample oldSample = sample;
        sample = null;
        pcs.firePropertyChange ("sample", oldSample, sample);
    }

    /**
     * <p>Adds a property change listener to a sample directory.</p>
     *
     * @param pcl a <CODE>PropertyChangeListener</CODE> value
     */
    public void
    addPropertyChangeListener (final PropertyChangeListener pcl)
    {
        pcs.addPropertyChangeListener (pcl);
    }

    /**
     * <p>Adds a property change listener that listens for changes to the
     * specified property.</p>
     *
     * @param property a <CODE>String</CODE> value
     * @param pcl a <CODE>PropertyChangeListener</CODE> value
     * @see java.beans.PropertyChangeSupport
     */
    public void
    addPropertyChangeListener (final String property, 
                               final PropertyChangeListener pcl)
    {
        pcs.addPropertyChangeListener (property, pcl);
    }

    /**
     * <p>Removes the specified property change listener.</p>
     *
     * @param pcl a <CODE>PropertyChangeListener</CODE> value
     */
    public void
    removePropertyChangeListener (final PropertyChangeListener pcl)
    {
        pcs.removePropertyChangeListener (pcl);
    }

    /**
     * <p>Removes the specified property change listener only for changes to
     * the specified property.</p>
     *
     * @param property a <CODE>String</CODE> value
     * @param pcl a <CODE>PropertyChangeListener</CODE> value
     * @see java.beans.PropertyChangeSupport
     */
    public void
    removePropertyChangeListener (final String property, 
                                  final PropertyChangeListener pcl)
    {
        pcs.removePropertyChangeListener (property, pcl);
    }
}
