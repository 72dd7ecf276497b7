/*
 * Binds a shared SampleDirectory to Swing widgets: read-only text fields that show the current
 * sample's directory, and close buttons that are enabled only while a sample is open. setObject
 * subscribes one private listener to the directory's "sample" property, and each change refreshes
 * every text field, enables or disables every close button, and posts or clears a "No sample is
 * specified" error in the WarningSupport that getCustomEditor hooks into a validating panel. The
 * inNotify flag keeps text written by updateDirectoryGui from feeding back into textChanged.
 * Listener registration, setAsText, getJavaInitializationString and paintValue throw
 * UnsupportedOperationException.
 */
package rentarel.ssi.singlextal.sample;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.Customizer;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyEditor;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import rentarel.ssi.core.swing.JValidatingPanel;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.core.swing.WarningSupport;
import rentarel.ssi.singlextal.sample.swing.NewSampleAction;
import rentarel.ssi.singlextal.sample.swing.OpenSampleAction;
import rentarel.ssi.singlextal.sample.swing.SamplePropertiesAction;

/**
 * <p>The <CODE>SampleDirectoryEditor</CODE> is an editor
 * for directories contained in samples.</p>
 */
public class SampleDirectoryEditor
    implements Customizer, PropertyEditor
{
    /**
     * <p>Generates a new <CODE>SampleDirectoryEditor</CODE>, taking
     * a given sample directory object.</p>
     *
     * @param sd a <CODE>SampleDirectory</CODE> value
     */
    public
    SampleDirectoryEditor (final SampleDirectory sd)
    {
        // sd must not be null, because setObject dereferences it to attach the listener and to
        // read the current sample.
        setObject (sd);
    }

    private SampleDirectory sampleDirectory = null;
    /**
     * Every text field made by createDirectoryTextField; updateDirectoryGui writes the same path
     * into each of them.
     */
    private final LinkedList directories = new LinkedList ();
    /**
     * Close buttons made by createCloseButton; they are enabled or disabled together whenever the
     * sample changes.
     */
    private final LinkedList closeEditButtons = new LinkedList ();
    /**
     * A single instance is kept so that setObject can remove it from the old directory before
     * adding it to the new one.
     */
    private final SampleChangeListener sampleChangeListener =
        new SampleChangeListener ();
    /**
     * Reentrancy guard shared by updateDirectoryGui and textChanged: setting a field's text fires
     * document events that would otherwise call textChanged and try to load a sample again.
     */
    private boolean inNotify = false;
    /**
     * Holds errors keyed by this editor; getCustomEditor adds it as a composite so these errors
     * appear in the panel.
     */
    private final WarningSupport warningSupport = new WarningSupport ();
    private final static URL closeUrl =
        SampleDirectoryEditor.class.getResource ("/images/Delete16.gif");

    /**
     * <p>Returns a "close current sample" button.</p>
     * 
     * @return a <CODE>Component</CODE> value
     */
    public Component
    createCloseButton ()
    {
        final JButton button = new JButton (new ImageIcon (closeUrl));
        button.setToolTipText ("Close the current sample");
        button.addActionListener (new ActionListener ()
            {
                public void
                actionPerformed (final ActionEvent ae)
                {
                    // Reads the field when clicked, so the button closes whichever directory
                    // setObject installed last.
                    sampleDirectory.closeSample ();
                }
            }
        );
        // This sets only the starting state; later changes come from SampleChangeListener and
        // setObject through the closeEditButtons list.
        button.setEnabled (sampleDirectory.getSample () != null);
        closeEditButtons.add (button);
        return (button);
    }

    /**
     * <p>Creates a new text box that shows the directory currently selected.
     * </p>
     * 
     * @return a <CODE>Component</CODE> value
     */
    public Component
    createDirectoryTextField ()
    {
        final JTextField field = new JTextField ();
        
        // The user cannot type here; the text comes from updateDirectoryGui.
        field.setEditable (false);
        
        // All three kinds of document event go to textChanged, which ignores them while inNotify
        // is set.
        field.getDocument ().addDocumentListener (new DocumentListener ()
            {
                public void
                changedUpdate (final DocumentEvent e)
                {
                    textChanged (field);
                }

                public void
                insertUpdate (final DocumentEvent e)
                {
                    textChanged (field);
                }

                public void
                removeUpdate (final DocumentEvent e)
                {
                    textChanged (field);
                }
            }
        );
        directories.add (field);
        // Fills the new field right away, so a field created after a sample was opened is not left
        // blank.
        updateDirectoryGui ();
        
        return (field);
    }

    /**
     * Runs on the "sample" events fired by SampleDirectory.setSampleDirectory and closeSample, and
     * repeats the state refresh that setObject performs.
     */
    private class SampleChangeListener
        implements PropertyChangeListener
    {
        public void
        propertyChange (final PropertyChangeEvent pce)
        {
            updateDirectoryGui ();

            // Clears this editor's earlier errors before deciding whether the no-sample error
            // applies.
            warningSupport.remove (SampleDirectoryEditor.this);
            final Sample sample = sampleDirectory.getSample ();

            if (sample == null)
            {
                warningSupport.putError
                    (SampleDirectoryEditor.this, "No sample is specified");
            }
            for (final Iterator it = closeEditButtons.iterator (); 
                 it.hasNext (); )
            {
                final Component c = (Component) it.next ();
                c.setEnabled (sample != null);
            }
        }
    }

    /**
     * <p>Sets the object to be viewed/edited.</p>
     *
     * @param obj an <CODE>Object</CODE> value
     */
    public void
    setObject (final Object obj)
    {
        // Unhooks from the previous directory so that its events stop refreshing these widgets.
        if (sampleDirectory != null)
            sampleDirectory.removePropertyChangeListener
                ("sample", sampleChangeListener);
        // Any object other than a SampleDirectory throws ClassCastException here, and a null value
        // fails on the next line.
        sampleDirectory = (SampleDirectory) obj;
        sampleDirectory.addPropertyChangeListener
            ("sample", sampleChangeListener);
        updateDirectoryGui ();

        warningSupport.remove (this);
        final Sample sample = sampleDirectory.getSample ();

        if (sample == null)
            warningSupport.putError (this, "No sample is specified");
        for (final Iterator it = closeEditButtons.iterator (); 
             it.hasNext (); )
        {
            final Component c = (Component) it.next ();
            c.setEnabled (sample != null);
        }
    }

    /**
     * <p>Updates all GUI components for this class.</p>
     */
    private void
    updateDirectoryGui ()
    {
        // During textChanged the flag is already set, so the "sample" event fired by
        // setSampleDirectory reaches this method and returns without touching the fields, which
        // keep the text that was entered.
        if (!inNotify)
        {
            inNotify = true;
            final File sampleDirectory =
                this.sampleDirectory.getSampleDirectory ();
            // Empty text means no sample, for example after closeSample.
            String s = "";
            if (sampleDirectory != null)
                s = sampleDirectory.toString ();
            for (final Iterator it = directories.iterator (); it.hasNext (); )
            {
                final JTextField field = (JTextField) it.next ();
                field.setText (s);
            }
            inNotify = false;
        }
    }

    private void
    textChanged (final JTextField field)
    {
        if (!inNotify)
        {
            inNotify = true;
            // An empty field gives new File(""), which is passed on like any other path.
            final File file = new File (field.getText ());
            warningSupport.remove (this);
            // The current directory is the canonical file that SampleDirectory stored, so text
            // naming the open sample by a relative path still differs and reopens it. The
            // reference count is unchanged because one reference is added and one removed.
            if (!file.equals (sampleDirectory.getSampleDirectory ()))
            {
                try
                {
                    sampleDirectory.setSampleDirectory (file);
                }
                catch (final IOException e)
                {
                    // On a failed load the error is posted and the current sample is closed. The
                    // resulting "sample" event updates the close buttons, but the fields still
                    // show the rejected path because inNotify is set.
                    warningSupport.putError
                        (this, file + " is not a valid sample");
                    sampleDirectory.closeSample ();
                }
            }
            inNotify = false;
        }
    }

    public boolean
    isPaintable ()
    {
        return (true);
    }

    public boolean
    supportsCustomEditor ()
    {
        return (true);
    }

    public Component
    getCustomEditor ()
    {
        // A fixed toolbar of the sample actions that sits at the right of the directory field.
        final JToolBar tb = new JToolBar ();
        tb.setFloatable (false);
        tb.add (new SamplePropertiesAction ());
        tb.add (new OpenSampleAction ());
        tb.add (new NewSampleAction ());
        final JValidatingPanel panel = new JValidatingPanel ();
        // Errors from this editor, such as a missing or invalid sample, surface through the
        // panel's own warning support.
        panel.getWarningSupport ().addComposite (warningSupport);
        // There are 5-pixel gaps around three cells: a preferred-width label, a text field that
        // fills the spare width, and a preferred-width toolbar, all in a single row.
        panel.setLayout
            (new TableLayout
             (
                 new double [][]
                 {
                     // produce all widths we need
                     {
                         5, TableLayout.PREFERRED, 5, TableLayout.FILL, 5, TableLayout.PREFERRED, 5
                     },
                     // produce all heights we need
                     {
                         5, TableLayout.PREFERRED, 5
                     },
                 }
             )
            );
        // The constraint gives column, row, horizontal and vertical alignment, and columns 1, 3
        // and 5 are the cells between the gaps.
        panel.add (new JLabel ("Directory:"), "1 1 l c");
        panel.add (createDirectoryTextField (), "3 1 f c");
        panel.add (tb, "5 1 r c");
        return (panel);
    }

    public Object
    getValue ()
    {
        return (sampleDirectory);
    }

    /**
     * <p>Returns this editor's <CODE>SampleDirectory</CODE>.</p>
     *
     * @return a <CODE>SampleDirectory</CODE> value
     */
    public SampleDirectory
    getSampleDirectory ()
    {
        return (sampleDirectory);
    }

    /**
     * <p>Sets the sample directory being actively referred to.</p>
     *
     * @param f a <CODE>File</CODE> value
     */
    public void
    setSampleDirectory (final File f)
        throws IOException
    {
        getSampleDirectory ().setSampleDirectory (f);
    }

    public void
    setValue (final Object obj)
    {
        setObject (obj);
    }

    public void
    addPropertyChangeListener (final PropertyChangeListener pcl)
    {
        throw new UnsupportedOperationException ();
    }

    public void
    removePropertyChangeListener (final PropertyChangeListener pcl)
    {
        throw new UnsupportedOperationException ();
    }

    public String
    getAsText ()
    {
        // The shown SampleDirectory does not override toString, so this is Object's default form,
        // not the directory path.
        return (sampleDirectory.toString ());
    }

    public String
    getJavaInitializationString ()
    {
        throw new UnsupportedOperationException ();
    }

    public String []
    getTags ()
    {
        // Returning null means there is no fixed list of values to choose from.
        return (null);
    }

    public void
    setAsText (final String s)
        throws IllegalArgumentException
    {
        throw new UnsupportedOperationException ();
    }

    public void
    paintValue (final Graphics gfx,
                final Rectangle box)
    {
        throw new UnsupportedOperationException ();
    }
}
