package rentarel.ssi.singlextal.sample.swing;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;

import rentarel.ssi.core.swing.util.WindowUtilities;
import rentarel.ssi.singlextal.sample.RegisteredSampleDirectories;
import rentarel.ssi.singlextal.sample.Sample;
import rentarel.ssi.singlextal.sample.SampleDirectory;
import rentarel.ssi.singlextal.sample.SampleUtilities;

/**
 * An action to create a new sample.
 */
public class NewSampleAction extends AbstractAction {

    /**
     * The URL of the new image.
     */    
    private static final URL newUrl = NewSampleAction.class.getResource("/rentarel/ssi/singlextal/sample/images/SampleNew16.gif"); //$NON-NLS-1$
    

    /**
     * Constructor.
     */
    public NewSampleAction() {
        super("New sample...", new ImageIcon(newUrl)); //$NON-NLS-1$
        this.putValue(Action.SHORT_DESCRIPTION, "Create a new sample");
    }
    
    
    /** 
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // The event source must be a Component, or the cast throws ClassCastException.
        Component comp = (Component)e.getSource();
        newSample(comp);
    }
    
    
    /**
     * Prompts the user for the name and location of a new sample.
     * 
     * @param comp a relevant component
     */
    public static void newSample(Component comp) {
        SampleDirectory sampleDirectory = RegisteredSampleDirectories.instance().getSingleton();
        Sample sample = sampleDirectory.getSample();
        Window window = WindowUtilities.windowForComponent(comp);
    	// With no current sample, no prompt is shown. Otherwise promptModified must return true,
    	// after dealing with unsaved changes, or no new sample is created.
    	if (sample == null || sample.promptModified(window)) {
            // The new sample goes into the singleton manager, so every view listening to it
            // updates.
            SampleUtilities.newSample(sampleDirectory, window);
    	}
    }

}
