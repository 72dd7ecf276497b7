/*
 * Opens a sample into the registered sample directory, but first lets the user deal with unsaved
 * changes to the sample already loaded. The directory is looked up once at construction. Each
 * invocation asks it for its current sample, then hands the open to SampleUtilities.
 */
package rentarel.ssi.singlextal.sample.swing;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import rentarel.ssi.singlextal.sample.RegisteredSampleDirectories;
import rentarel.ssi.singlextal.sample.Sample;
import rentarel.ssi.singlextal.sample.SampleDirectory;
import rentarel.ssi.singlextal.sample.SampleUtilities;

public class OpenSampleAction extends AbstractAction {
    
    private static final URL browseUrl = OpenSampleAction.class.getResource("/rentarel/ssi/singlextal/sample/images/SampleOpen16.gif");
    private final SampleDirectory sampleDirectory;
    
    public OpenSampleAction() {
        super("Open sample...", new ImageIcon(browseUrl));
        putValue(SHORT_DESCRIPTION, "Open an existing sample");
        // Bound once here, so a later change to the registry's singleton is not seen by this
        // action.
        this.sampleDirectory = RegisteredSampleDirectories.instance().getSingleton();
    }
    
    public void actionPerformed(ActionEvent e) {
        // The event source must be a Component or the cast throws; its window parents any dialog.
        Window parentWindow = SwingUtilities.windowForComponent((Component)e.getSource());
        // If the current sample has been modified, prompt to save it, then open
        Sample sample = sampleDirectory.getSample();
        if (sample == null || sample.promptModified(parentWindow)) {
            SampleUtilities.openSample(sampleDirectory, parentWindow);
        }
    }
    
}
