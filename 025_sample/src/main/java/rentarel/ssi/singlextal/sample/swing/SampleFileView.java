/*
 * Supplies file chooser icons that mark sample files by laying a sample badge over the icon the
 * chooser would otherwise show. The wrapped default view is captured at construction, either
 * passed in or taken from the chooser. getIcon asks that view first, then decides from
 * SampleUtilities whether the file is a sample.
 */
package rentarel.ssi.singlextal.sample.swing;

import java.io.File;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileView;

import org.apache.log4j.Logger;

import rentarel.ssi.core.swing.CompoundIcon;
import rentarel.ssi.singlextal.sample.JSampleChooserTree;
import rentarel.ssi.singlextal.sample.SampleUtilities;

public class SampleFileView extends FileView {
    
    public static final URL SAMPLE_URL = JSampleChooserTree.class.getResource("/rentarel/ssi/singlextal/sample/images/SampleSmall16.gif");
    
    private static final Logger LOGGER = Logger.getLogger(SampleFileView.class);
    private final FileView defaultFileView;
    
    /**
     * Prefers a view already installed on the chooser and falls back to the look and feel's own
     * view, so calling this after a SampleFileView is installed returns that view itself.
     */
    public static FileView getDefaultFileView(JFileChooser chooser) {
        FileView fileView = chooser.getFileView();
        if (fileView == null) {
            fileView = chooser.getUI().getFileView(chooser);
        }
        return fileView;
    }
    
    public SampleFileView(FileView defaultFileView) {
        if (defaultFileView == null) {
            LOGGER.debug("defaultFileView in SampleFileView constructor is null.  Try using SampleFileView.getDefaultFileView().");
        }
        this.defaultFileView = defaultFileView;
    }
    
    public SampleFileView(JFileChooser chooser) {
        this.defaultFileView = getDefaultFileView(chooser);
    }
    
    public Icon getIcon(File f) {
        Icon icon = null;
        Icon defaultIcon = null;
        
        if (defaultFileView != null) {
            defaultIcon = defaultFileView.getIcon(f);
        }
        
        if (SampleUtilities.isSample(f)) {
            if (defaultIcon != null) {
                icon = CompoundIcon.createOverlay(defaultIcon, new ImageIcon(SAMPLE_URL));
            } else {
                icon = new ImageIcon(SAMPLE_URL);
            }
        }
        // Non-sample files get null, which FileView treats as leaving the icon to the look and
        // feel.
        return icon;
    }
}
