/*
 * Shows a JSampleView in a modal plain message dialog, parented to the window of the component
 * that fired the action; the directory comes from the registered singleton.
 */
package rentarel.ssi.singlextal.sample.swing;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import rentarel.ssi.singlextal.sample.RegisteredSampleDirectories;
import rentarel.ssi.singlextal.sample.SampleDirectory;

public class SamplePropertiesAction extends AbstractAction {
    
    /**
     * Absolute resource path, resolved from the classpath root rather than this class's package.
     */
    private static final URL propertiesUrl = SamplePropertiesAction.class.getResource("/images/Properties16.gif");
    private final SampleDirectory sampleDirectory;
    
    public SamplePropertiesAction() {
        super("Sample properties...", new ImageIcon(propertiesUrl));
        putValue(SHORT_DESCRIPTION, "View sample properties");
        this.sampleDirectory = RegisteredSampleDirectories.instance().getSingleton();
    }

    public void actionPerformed(ActionEvent e) {
        Window parentWindow = SwingUtilities.windowForComponent((Component)e.getSource());
        sampleDirectory.getSample();
        // Blocks until the user closes the dialog; a new view is built on each invocation.
        JOptionPane.showMessageDialog(parentWindow, new JSampleView(), "Edit Sample", JOptionPane.PLAIN_MESSAGE);
    }

}
