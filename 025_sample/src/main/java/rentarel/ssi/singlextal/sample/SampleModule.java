/*
 * Follows the application's single registered SampleDirectory and publishes the current sample's
 * directory, its current image directory and its first processing directory into the shared
 * application variables map. load subscribes to the directory's "sample" property and to the open
 * sample's own property changes, and sampleChanged moves the sample listener from the old sample
 * to the new one. visualize builds the sample toolbar, registers a JSampleView, and adds New and
 * Open menu items that delegate to SampleUtilities. The view and visualization are static, so
 * bringViewToFront does nothing until visualize has run.
 */
package rentarel.ssi.singlextal.sample;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.URL;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JToolBar;

import rentarel.ssi.core.ApplicationVariablesMap;
import rentarel.ssi.core.Module;
import rentarel.ssi.core.ModuleContext;
import rentarel.ssi.core.Visual;
import rentarel.ssi.core.Visualization;
import rentarel.ssi.core.swing.toolbar.Utilities;
import rentarel.ssi.singlextal.sample.swing.JSampleView;
import rentarel.ssi.singlextal.sample.swing.NewSampleAction;
import rentarel.ssi.singlextal.sample.swing.OpenSampleAction;
import rentarel.ssi.singlextal.sample.swing.SamplePropertiesAction;

public class SampleModule extends Module
    implements Visual
{
    private final static URL newSampleURL =
        SampleModule.class.getResource
        ("/rentarel/ssi/singlextal/sample/images/SampleNew16.gif");
    private final static URL openSampleURL =
        SampleModule.class.getResource
        ("/rentarel/ssi/singlextal/sample/images/SampleOpen16.gif");
    /**
     * This is the application-wide map in which the placeholder keys below are stored for other
     * code to look up.
     */
    private final static Map globalMap = ApplicationVariablesMap.instance ();

    // keys of the application variables published by this module
    private final static String SAMPLE_DIR_KEY = "${SAMPLE_DIR}";
    private final static String SAMPLE_IMAGE_DIR_KEY = "${SAMPLE_IMAGE_DIR}";
    private final static String SAMPLE_PROCESSING_DIR_KEY =
        "${SAMPLE_PROCESSING_DIR}";

    /**
     * Both fields are set only by visualize and are shared by every instance through
     * bringViewToFront.
     */
    private static JSampleView view = null;
    private static Visualization vis = null;

    public static void
    bringViewToFront ()
    {
        if (null != view && null != vis)
            vis.bringViewToFront (view);
    }

    @Override
    public void
    load (final ModuleContext mc)
    {
        super.load (mc);
        // sd has to be assigned before sampleChanged runs, because sampleChanged and the two
        // update methods read it.
        sd = RegisteredSampleDirectories.instance ().getSingleton ();
        sd.addPropertyChangeListener ("sample", sampleDirectoryListener);
        // Seeds the map and attaches the listener for a sample that is already open at load time;
        // old is null, so no listener is removed.
        sampleChanged (null, sd.getSample ());
    }

    private void
    sampleChanged (final Sample old, final Sample neu)
    {
        // Detaching from the previous sample stops its later changes from overwriting the map
        // entries for the new one.
        if (old != null)
            old.removePropertyChangeListener (sampleListener);
        if (neu != null)
            neu.addPropertyChangeListener (sampleListener);

        final File sampleDirectory = sd.getSampleDirectory ();
        // With no sample, SAMPLE_DIR gets new File("") while the image and processing keys get an
        // empty String, so the stored type differs between keys.
        if (sampleDirectory != null)
            globalMap.put (SAMPLE_DIR_KEY, sampleDirectory);
        else
            globalMap.put (SAMPLE_DIR_KEY, new File (""));
        imageSetsChanged ();
        procDirsChanged ();
    }

    private void
    imageSetsChanged ()
    {
        final Sample sample = sd.getSample ();
        if (sample != null)
        {
            final ImageDirectory id = sample.getCurrentImageDirectory ();
            
            // The key is written only when the value changes. If the sample has no current image
            // directory, the entry keeps whatever value was stored before.
            if (id != null &&
                !id.getAbsoluteDirectory ().equals
                (globalMap.get (SAMPLE_IMAGE_DIR_KEY)))
                globalMap.put
                    (SAMPLE_IMAGE_DIR_KEY, id.getAbsoluteDirectory ());
        }
        else
            globalMap.put (SAMPLE_IMAGE_DIR_KEY, "");
    }

    private void
    procDirsChanged ()
    {
        final Sample sample = sd.getSample ();
        if (sample != null)
        {
            final ProcessingDirectory [] procs =
                sample.getProcessingDirectories ();
            // Only the first processing directory is published, and an empty array leaves the
            // previous entry in place.
            if (procs.length > 0 &&
                !procs [0].getAbsoluteDirectory ().equals
                (globalMap.get (SAMPLE_PROCESSING_DIR_KEY)))
                globalMap.put
                    (SAMPLE_PROCESSING_DIR_KEY,
                     procs [0].getAbsoluteDirectory ());
        }
        else
            globalMap.put (SAMPLE_PROCESSING_DIR_KEY, "");
    }

    private final PropertyChangeListener sampleDirectoryListener =
        new PropertyChangeListener ()
        {
            public void
            propertyChange (final PropertyChangeEvent pce)
            {
                // The old and new values are the Sample objects that SampleDirectory passes when
                // it fires "sample".
                sampleChanged (((Sample) pce.getOldValue ()),
                               ((Sample) pce.getNewValue ()));
            }
        };

    private final PropertyChangeListener sampleListener =
        new PropertyChangeListener ()
        {
            public void
            propertyChange (final PropertyChangeEvent pce)
            {
                final String prop = pce.getPropertyName ();
                // Property names other than these four are ignored.
                if (prop.equals ("imageDirectories") ||
                    prop.equals ("curImageDirectory"))
                    imageSetsChanged ();
                else if (prop.equals ("processingDirectories") ||
                         prop.equals ("curProcessingDirectory"))
                    procDirsChanged ();
            }
        };

    /**
     * This stays null until load runs, so the listeners and update methods depend on load being
     * called first.
     */
    private SampleDirectory sd;

    public void
    visualize (final Visualization v)
    {
        // The editor is bound to the same singleton directory that load follows, so its field and
        // close button track the published sample.
        final SampleDirectoryEditor sampleDirectoryEditor =
            new SampleDirectoryEditor
            (RegisteredSampleDirectories.instance ().getSingleton ());
        final JToolBar sampleToolBar = Utilities.createToolBar ();
        sampleToolBar.add (new JLabel ("Sample "));
        sampleToolBar.add (sampleDirectoryEditor.createDirectoryTextField ());
        sampleToolBar.add (new SamplePropertiesAction ());
        sampleToolBar.add (new OpenSampleAction ());
        sampleToolBar.add (new NewSampleAction ());
        sampleToolBar.add (sampleDirectoryEditor.createCloseButton ());
        v.addTool (sampleToolBar, new Integer (10000));
        view = new JSampleView ();
        vis = v;
        v.registerView (view);
        JMenuItem mi;
        // mi is assigned inside the call so that the next statement attaches the listener to the
        // item just added.
        v.add
            (mi = new JMenuItem ("New Sample...", new ImageIcon (newSampleURL)),
             "/File.aaNew/New.alpha");
        mi.addActionListener
            (new ActionListener ()
             {
                 public void
                 actionPerformed (final ActionEvent ae)
                 {
                     // The singleton is looked up at click time, and the dialog is parented to the
                     // visualization's frame.
                     SampleUtilities.newSample
                         (RegisteredSampleDirectories.instance ().
                          getSingleton (),
                          v.getParentFrame ());
                 }
             }
             );
        v.add
            (mi = new JMenuItem ("Open Sample...",
                                 new ImageIcon (openSampleURL)),
             "/File.abOpen/Open.alpha");
        mi.addActionListener
            (new ActionListener ()
             {
                 public void
                 actionPerformed (final ActionEvent ae)
                 {
                     SampleUtilities.openSample
                         (RegisteredSampleDirectories.instance ().getSingleton (),
                          v.getParentFrame ());
                 }
             }
             );
    }
}
