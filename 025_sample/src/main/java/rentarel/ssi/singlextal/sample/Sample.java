package rentarel.ssi.singlextal.sample;

import java.awt.Component;
import java.beans.BeanInfo;
import java.beans.DefaultPersistenceDelegate;
import java.beans.ExceptionListener;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyDescriptor;
import java.beans.XMLEncoder;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

import rentarel.ssi.core.ExitHookContext;
import rentarel.ssi.core.Main;
import rentarel.ssi.core.SwingExitHook;

/**
 * Defines a container for a Sample.  I.e., some data objects associated with a
 * particular physical sample.  In general, each sample will have a number of
 * image sets (at arbitrary locations on a filesystem) and a number of
 * processing areas.
 *
 */
public class Sample implements SwingExitHook {
    private static final Logger LOGGER = Logger.getLogger(Sample.class);

    /** Bound property names */
    public static final String IMAGE_DIRECTORIES_PROPERTY =
        "imageDirectories";

    public static final String CUR_IMAGE_DIRECTORY_PROPERTY =
        "curImageDirectory";

    public static final String PROCESSING_DIRECTORIES_PROPERTY =
        "processingDirectories";

    public static final String CUR_PROCESSING_DIRECTORY_PROPERTY =
        "curProcessingDirectory";

    /**
     * This is used to generate unique default directory names.
     */
    private static final DateFormat SHORT_DIR_FORMAT =
        new DateFormat() {
            public StringBuffer
            format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
                // Uses the default time zone and locale calendar.
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);

                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DATE);
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                int minute = cal.get(Calendar.MINUTE);
                int second = cal.get(Calendar.SECOND);

                toAppendTo.append(
                    year + "." +
                    month + "." +
                    day + "." +
                    hour + "." +
                    minute + "." +
                    second
                );

                return toAppendTo;
            }

            public Date
            parse(String source, ParsePosition pos) {
                // Format only; the names are never parsed back.
                throw new UnsupportedOperationException();
            }
        };

    /** Mark the sampleDirectory property as transient for XML encoding. */
    static {
        // XMLEncoder skips properties whose descriptor has "transient" set to TRUE. This relies on
        // Introspector caching this BeanInfo, so the encoder later reads the same descriptor. If
        // introspection fails, the directory is simply encoded.
        BeanInfo sampleInfo = null;

        try {
            sampleInfo = Introspector.getBeanInfo(Sample.class);
            PropertyDescriptor[] props =
                sampleInfo.getPropertyDescriptors();
            PropertyDescriptor prop;
            for (int i = 0; i < props.length; i++) {
                prop = props[i];
                if (prop.getName().equals("sampleDirectory")) {
                    prop.setValue(
                        "transient",
                        Boolean.TRUE
                    );
                }
            }
        }
        catch (IntrospectionException ignore) {
        }
    }

    /**
     * The sample's directory on disk.
     */
    private transient File sampleDirectory = null;
    private String name = "Sample";
    private String notes = "";
    private List imageDirs = new ArrayList();
    private List processingDirs = new ArrayList();
    private ImageDirectory curImageDir = null;
    private ProcessingDirectory curProcessingDir = null;

    /**
     * Have we been modified?  If so, we will prompt to write on close. Defaults
     * to <code>false</code> because we want to prompt only when the user has
     * modified the sample in some way.
     */
    private boolean modified = false;
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    /**
     * Attached to this sample and to every processing directory added, so their bound changes mark
     * the sample modified.
     */
    private final PropertyChangeListener modifiedListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent ev) {

            // Ignore the value of the sampleDirectory property, since that
            // is an implementation detail.
            if (!ev.getPropertyName().equals("sampleDirectory")) {
                setModified(true);
            }
        }
    };

    /**
     * Attached to every image directory added, so a new scan marks the sample modified.
     */
    private final ChangeListener scanListener =
        new ChangeListener() {
            public void stateChanged(ChangeEvent ev) {
                setModified(true);
            }
        };


    /**
     * For deserialization.
     *
     */
    public Sample() {
        // Without this, property changes would not set the modified flag.
        addPropertyChangeListener(modifiedListener);
    }


    /**
     * Specify a sample directory and create the object.  This is not an IO
     * operation.  In other words, no directories or files are actually created.
     *
     */
    public Sample(File sdir) {
        sampleDirectory = sdir;
        // sdir must not be null; the display name is its last path element.
        name = sampleDirectory.getName();
        addPropertyChangeListener(modifiedListener);
    }


    /**
     * Package private so that classes in this package can set modification.
     *
     */
    void setModified(boolean value) {
        // Fires no event, so listeners are not told when the flag changes.
        modified = value;
    }


    /**
     * Add a new ImageDirectory for gathering images.
     * Its filename will be unique.
     *
     */
    public ImageDirectory addImageDirectory() {
        assert (sampleDirectory != null);

        // Do this to make sure we don't overwrite any images.
        String name = "images." + SHORT_DIR_FORMAT.format(new Date());
        String cur = name;
        int preNum = 1;

        while ((new File(sampleDirectory, cur)).exists()) {
            cur = name + "_" + preNum;
            preNum++;
        }

        // The name is relative. The two-argument overload pairs it with the sample directory.
        return addImageDirectory(new File(cur));
    }


    /**
     * Add an image directory and create the object.
     * 
     * @param dir a directory relative to the sample directory.
     * @return the added ImageDirectory.
     *
     */
    public ImageDirectory addImageDirectory(File dir) {
        assert (sampleDirectory != null);

        return addImageDirectory(new ImageDirectory(dir, getSampleDirectory()));
    }


    /**
     * Add an ImageDirectory, which must be in this sample directory.
     * 
     * @return the added ImageDirectory.
     *
     */
    public ImageDirectory addImageDirectory(
        ImageDirectory imageDir) {
        // Only checked with assertions enabled; otherwise any parent is accepted.
        assert (imageDir.getParentDirectory().equals(sampleDirectory));
        // Old and new are separate arrays, and arrays compare by identity, so the event always
        // fires. Through modifiedListener, that marks the sample modified.
        ImageDirectory[] from =
            (ImageDirectory[])imageDirs.toArray(new ImageDirectory[imageDirs
                .size()]);

        imageDirs.add(imageDir);

        ImageDirectory[] to =
            (ImageDirectory[])imageDirs.toArray(new ImageDirectory[imageDirs
                .size()]);

        // Listen for image captures so we can tell whether we're modified.
        imageDir.addScanChangeListener(scanListener);

        pcs.firePropertyChange(IMAGE_DIRECTORIES_PROPERTY, from, to);

        return imageDir;
    }


    /**
     * Add a new ProcessingDirectory to this sample.
     *
     */
    public ProcessingDirectory addProcessingDirectory() {
        assert (sampleDirectory != null);

        String name = "processing." + SHORT_DIR_FORMAT.format(new Date());
        String cur = name;
        int preNum = 1;

        while ((new File(sampleDirectory, cur)).exists()) {
            cur = name + "_" + preNum;
            preNum++;
        }

        // Passes the field as it is. It stays null until a current image directory is set or
        // getCurrentImageDirectory() fills it in.
        return addProcessingDirectory(new File(cur), curImageDir);
    }


    /**
     * Add a processing directory to the sample and create the object.
     * 
     * @param dir the location for the new directory (relative).
     * @param src the source ImageDirectory for the processing directory.
     * @return the added ProcessingDirectory.
     *
     */
    public ProcessingDirectory
    addProcessingDirectory(File dir,  ImageDirectory src) {
        assert (sampleDirectory != null);

        return addProcessingDirectory(
            new ProcessingDirectory(
                dir,
                src,
                getSampleDirectory()
            )
        );
    }


    /**
     * Add a new processing directory, which must be in this sample directory.
     * 
     * @return the added ProcessingDirectory.
     *
     */
    public ProcessingDirectory addProcessingDirectory(
        ProcessingDirectory processingDir) {
        assert (processingDir.getSampleDirectory().equals(sampleDirectory));
        // Here listeners receive Object[] values; the setters send ProcessingDirectory[].
        Object[] from = processingDirs.toArray();

        processingDirs.add(processingDir);

        Object[] to = processingDirs.toArray();

        pcs
            .firePropertyChange(PROCESSING_DIRECTORIES_PROPERTY, from, to);
        // Attached after the event, so this directory's own changes mark the sample modified from
        // now on.
        processingDir.addPropertyChangeListener(modifiedListener);

        return processingDir;
    }


    /**
     * Get the name of the object for display.
     *
     */
    public String getName() {
        return name;
    }


    /**
     * Notes to be associated with the sample.
     *
     */
    public String getNotes() {
        return notes;
    }


    /**
     * The disk directory.
     *
     */
    public File getSampleDirectory() {
        return sampleDirectory;
    }


    public ImageDirectory[] getImageDirectories() {
        return (ImageDirectory[])imageDirs
            .toArray(new ImageDirectory[imageDirs.size()]);
    }


    /**
     * Function to get an ImageDirectory from the stored image directories.
     * 
     * @param name the relative or absolute directory of the ImageDirectory
     * that is returned
     * @return the matching ImageDirectory, null if no image directory matches
     *
     */
    public ImageDirectory getImageDirectory(File name) {
        ImageDirectory imgDir;
        File imgDirPath;
        File imgDirAbsPath;

        for (Iterator it = imageDirs.iterator(); it.hasNext(); ) {
            imgDir = (ImageDirectory)it.next();
            imgDirPath = imgDir.getDirectory();
            imgDirAbsPath = imgDir.getAbsoluteDirectory();

            // Matches either the stored path or the absolute one. File.equals compares path
            // strings, so an equivalent path spelled differently does not match.
            if (name.equals(imgDirPath) || name.equals(imgDirAbsPath)) {
                return imgDir;
            }
        }

        return null;
    }


    /**
     * Get the currently selected image directory.
     *
     */
    public ImageDirectory getCurrentImageDirectory() {
        // Defaults to the first directory without firing CUR_IMAGE_DIRECTORY_PROPERTY.
        if (curImageDir == null && imageDirs.size() > 0) {
            curImageDir = (ImageDirectory)imageDirs.get(0);
        }

        return curImageDir;
    }


    /**
     * Get ProcessingDirectories for this sample.
     *
     */
    public ProcessingDirectory[] getProcessingDirectories() {
        return (ProcessingDirectory[])processingDirs
            .toArray(new ProcessingDirectory[processingDirs.size()]);
    }


    /**
     * Get the current ProcessingDirectory for this sample.
     *
     */
    public ProcessingDirectory getCurrentProcessingDirectory() {
        // Same lazy default as the image directory, also without an event.
        if (curProcessingDir == null && processingDirs.size() > 0) {
            curProcessingDir = (ProcessingDirectory)processingDirs.get(0);
        }

        return curProcessingDir;
    }


    /**
     * Set the name.
     * 
     * @param name the name to set on this.
     *
     */
    public void setName(String name) {
        String old = this.name;

        this.name = name;
        // PropertyChangeSupport skips the event when old and new are equal and non-null, so
        // setting the same name leaves the modified flag alone.
        pcs.firePropertyChange("name", old, name);
    }


    /**
     * Set the notes for this sample.
     * 
     * @param notes the notes.
     *
     */
    public void setNotes(String notes) {
        String old = this.notes;

        this.notes = notes;
        pcs.firePropertyChange("notes", old, notes);
    }


    /**
     * Specify the full pathname of this sample.
     * 
     * @param sdir set this in our sampleDirectory field.
     *
     */
    public void setSampleDirectory(File sdir) {
        // Only checked with assertions enabled.
        assert (sdir.isAbsolute());

        File old = sampleDirectory;
        sampleDirectory = sdir;
        // Children are re-parented before the event, so listeners see them on the new directory.
        // modifiedListener ignores this property.
        propagateSampleDirectory();
        pcs.firePropertyChange("sampleDirectory", old, sampleDirectory);
    }


    private void propagateSampleDirectory() {
        assert (sampleDirectory != null);

        for (Iterator iter = imageDirs.iterator(); iter.hasNext(); ) {
            final ImageDirectory cur = (ImageDirectory)iter.next();
            assert (cur != null);

            // With assertions disabled a null entry is skipped, not dereferenced.
            if (cur != null) {
                cur.setParentDirectory(sampleDirectory);
            }
        }

        for (Iterator iter = processingDirs.iterator(); iter.hasNext(); ) {
            final ProcessingDirectory cur = (ProcessingDirectory)iter.next();
            assert (cur != null);

            if (cur != null) {
                cur.setSampleDirectory(sampleDirectory);
            }
        }
    }


    /**
     * Replace the current list of image directories.  This fires a bound
     * property change event.
     *
     */
    public void setImageDirectories(ImageDirectory[] imgDirs) {

        // Make sure subordinate files are using this
        // as their main directory.
        if (sampleDirectory != null) {
            // Without a sample directory yet, the directories keep their own parent until
            // setSampleDirectory() re-parents them.
            for (int i = 0; i < imgDirs.length; i++) {
                imgDirs[i].setParentDirectory(sampleDirectory);
            }
        }

        ImageDirectory[] oldVal =
            (ImageDirectory[])imageDirs.toArray(new ImageDirectory[imageDirs
                .size()]);

        // Listen for scan creation notifications.
        for (int i = 0; i < imgDirs.length; i++) {
            imgDirs[i].addScanChangeListener(scanListener);
        }

        imageDirs.clear();
        // The list copies the array, so later changes to the caller's array do not reach it. The
        // event still carries that array as its new value.
        imageDirs.addAll(Arrays.asList(imgDirs));

        pcs.firePropertyChange(IMAGE_DIRECTORIES_PROPERTY, oldVal, imgDirs);
    }


    public void setImageDirectories(ImageDirectory imgDir, int index) {

        // Make sure subordinate files are using this
        // as their main directory.
        if (sampleDirectory != null) {
            imgDir.setParentDirectory(sampleDirectory);
        }

        ImageDirectory[] oldVal =
            (ImageDirectory[])imageDirs.toArray(new ImageDirectory[imageDirs
            .size()]);

        // index must already exist; List.set throws otherwise. That happens after the parent is
        // set but before any event or listener.
        imageDirs.set(index, imgDir);

        ImageDirectory[] newVal =
            (ImageDirectory[])imageDirs.toArray(new ImageDirectory[imageDirs
            .size()]);

        // Listen for scan creation notifications.
        imgDir.addScanChangeListener(scanListener);

        pcs.firePropertyChange(IMAGE_DIRECTORIES_PROPERTY, oldVal, newVal);
    }


    /**
     * Set current image directory.
     *
     */
    public void setCurrentImageDirectory(ImageDirectory imgDir) {
        ImageDirectory old = curImageDir;

        curImageDir = imgDir;

        pcs.firePropertyChange(CUR_IMAGE_DIRECTORY_PROPERTY, old, curImageDir);
    }


    public void setProcessingDirectories(ProcessingDirectory[] procs) {
        // Make sure subordinate files are using this
        // as their main directory.
        if (sampleDirectory != null) {
            for (int i = 0; i < procs.length; i++) {
                procs[i].setSampleDirectory(sampleDirectory);
            }
        }
        ProcessingDirectory[] oldVal =
            (ProcessingDirectory[])processingDirs
                .toArray(new ProcessingDirectory[processingDirs.size()]);

        processingDirs.clear();
        processingDirs.addAll(Arrays.asList(procs));
        for (Iterator it = processingDirs.iterator(); it.hasNext(); ) {
            ProcessingDirectory procDir = (ProcessingDirectory)it.next();
            procDir.addPropertyChangeListener(modifiedListener);
        }

        pcs.firePropertyChange(PROCESSING_DIRECTORIES_PROPERTY, oldVal, procs);
    }


    public void setProcessingDirectories(ProcessingDirectory procDir, int index) {

        // Make sure subordinate files are using this
        // as their main directory.
        if (sampleDirectory != null) {
            procDir.setSampleDirectory(sampleDirectory);
        }

        ProcessingDirectory[] oldVal =
            (ProcessingDirectory[])processingDirs
                .toArray(new ProcessingDirectory[processingDirs.size()]);

        // Same range rule as the image overload; out of range throws before the event.
        processingDirs.set(index, procDir);
        procDir.addPropertyChangeListener(modifiedListener);

        ProcessingDirectory[] newVal =
            (ProcessingDirectory[])processingDirs
            .toArray(new ProcessingDirectory[processingDirs.size()]);

        pcs.firePropertyChange(PROCESSING_DIRECTORIES_PROPERTY, oldVal, newVal);
    }


    /**
     * Set current processing directory.
     *
     */
    public void setCurrentProcessingDirectory(ProcessingDirectory procDir) {
        ProcessingDirectory old = curProcessingDir;

        curProcessingDir = procDir;

        pcs.firePropertyChange(
            CUR_PROCESSING_DIRECTORY_PROPERTY,
            old,
            curProcessingDir
        );
    }


    /**
     * Serialize it and write to the sample.xml file in our sampleDirectory.
     * 
     * @throws IOException if one occurs.
     *
     */
    public void write() throws java.io.IOException {
        assert (sampleDirectory != null);

        // XMLEncoder reports encoding errors to its listener instead of throwing. Only the first
        // one is kept.
        class ExceptionHolder {
            private Exception e = null;
        }

        // If encoding fails, remember it...
        final ExceptionHolder holder = new ExceptionHolder();
        // Encoding goes to memory first, so an encoding failure leaves any existing sample.xml
        // untouched.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(256);

        // Encode using the application class loader.
        Thread.currentThread().setContextClassLoader(Main.getClassLoader());

        final XMLEncoder enc = new XMLEncoder(baos);

        enc.setExceptionListener(
            new ExceptionListener() {
                public void exceptionThrown(Exception ex) {
                    if (holder.e == null) {
                        holder.e = ex;
                    }
                }
            }
        );
        // Each File is written as a call to new File(path) using its "path" property.
        enc.setPersistenceDelegate(
            File.class,
            new DefaultPersistenceDelegate(
                new String[] {
                    "path"
                }
            )
        );
        enc.writeObject(this);
        // close() flushes the remaining output, so errors are only known after it.
        enc.close();

        if (holder.e != null) {
            // If there was one, re-throw it...
            LOGGER.warn("Exception serializing sample", holder.e);

            // Only the message is carried on; the full trace goes to the log above.
            throw new java.io.IOException(holder.e.getMessage());
        }

        // If writing to disk fails, bail.
        File dir = getSampleDirectory();

        // mkdirs() failure is not checked. It surfaces as an IOException when the file is opened
        // below.
        dir.mkdirs();

        byte[] buf = baos.toByteArray();
        BufferedOutputStream out =
            new BufferedOutputStream(
                new FileOutputStream(new File(dir, "sample.xml")));

        try {
            out.write(buf);
        }
        finally {
            out.close();
        }

        // Cleared only after the bytes are written, so a failed write keeps the sample marked
        // modified.
        setModified(false);
    }


    /**
     * 
     * @param c the exit context supplying the parent window for the dialog.
     * @return <code>true</code> if it's OK to exit.
     * 
     */
    public boolean exit(ExitHookContext c) {
        return promptModified(c.getParentWindow());
    }


    /**
     * Prompt on close if unsaved.
     * 
     * @param parent the parent to the dialog.
     * @return <code>true</code> if it's OK to exit.
     *
     */
    public boolean promptModified(java.awt.Component parent) {
        boolean ret = true;

        if (modified) {
            // The three custom options map to indices 0 Save, 1 Don't save, 2 Cancel. Closing the
            // dialog returns -1, which is handled like Cancel.
            int choice =
                JOptionPane.showOptionDialog(
                    parent,
                    "Do you wish to save the current sample " + getName() + "?",
                    "Sample",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE,
                    null,
                    new Object[] {
                        "Save",
                        "Don't save",
                        "Cancel"
                    },
                    "Save"
                );

            if (choice == 0) {
                try {
                    write();
                }
                catch (java.io.IOException ex) {
                    // After a failed save, ret becomes false, so the caller does not proceed.
                    ret = false;
                    JOptionPane.showMessageDialog(
                        parent,
                        "Failed to write sample: " + ex.getMessage(),
                        "Write Failure",
                        JOptionPane.ERROR_MESSAGE
                    );
                }
            }
            else if (choice != 1) {
                ret = false;
            }
        }

        return ret;
    }


    /**
     * Get a flag indicating whether we've been modified.
     *
     */
    public boolean isModified() {
        return modified;
    }


    public void addPropertyChangeListener(PropertyChangeListener l) {
        pcs.addPropertyChangeListener(l);
    }


    public void addPropertyChangeListener(
        String propName,
        PropertyChangeListener l) {
        pcs.addPropertyChangeListener(propName, l);
    }


    public void removePropertyChangeListener(PropertyChangeListener l) {
        pcs.removePropertyChangeListener(l);
    }


    public void removePropertyChangeListener(
        String propName,
        PropertyChangeListener l) {
        pcs.removePropertyChangeListener(propName, l);
    }


}
