/*
 * Builds a DtHeader from a diffraction image and chooses the scan template it should carry. The
 * image is either picked by the user through ImageFileChooser or given directly. Its header is
 * read, updated from the file name and given a template taken from the header or from the file
 * name. When both templates exist and differ, the one whose directory exists wins, or else the
 * user chooses. The user may also be asked whether to switch the image directory to the template's
 * directory. Any failure is reported in a dialog and yields null.
 */
package rentarel.ssi.dtrek.swing;

import java.awt.Component;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import rentarel.ssi.core.swing.util.WindowUtilities;
import rentarel.ssi.core.util.MutableDirectory;
import rentarel.ssi.corex.singlextal.ScanTemplate;
import rentarel.ssi.jdtrektools.DtFormatException;
import rentarel.ssi.jdtrektools.DtHeader;

/**
 * Given a file, tries to create a header to be used in screening and
 * indexing.
 */
public class ImageToHeader {
    
    /**
     * A new MutableDirectory built from initImage serves as the starting directory of the file
     * chooser.
     */
    public static DtHeader createHeader(File initImage, Component parent) {
        return createHeader(new MutableDirectory(initImage), parent);
    }
    
    /**
     * Returns null if the user cancels the chooser or the header cannot be built.
     */
    public static DtHeader createHeader(MutableDirectory imageDir,
        Component parent)
    {
        DtHeader result = null;
    
        ImageToHeader creator = new ImageToHeader(imageDir, parent);
        result = creator.create();
        
        return result;
    }
    
    /**
     * Creates a header and gives it information based on <code>imgFile</code>.
     */
    public static DtHeader createHeader(MutableDirectory imageDir, File imgFile,
        Component parent)
    {
        DtHeader result = null;
    
        ImageToHeader creator = new ImageToHeader(imageDir, parent);
        result = creator.create(imgFile);
        
        return result;
    }
    
    private final MutableDirectory imageDir;
    private final Component parent;
    
    private ImageToHeader(MutableDirectory imageDir, Component parent) {
        this.imageDir = imageDir;
        // Dialogs are owned by the window that holds the given component.
        this.parent = WindowUtilities.windowForComponent(parent);
    }
    
    private DtHeader create() {
        File imgFile = ImageFileChooser.browse(imageDir.get(), parent);
        return create(imgFile);
    }
    
    private DtHeader create(File imgFile) {
        DtHeader result = null;
        File file = imgFile;
        
        // A null file, as from a cancelled chooser, yields null without any dialog.
        if (file != null) {
            try {
                result = DtHeader.readHeader(file);
                result.updateFilenameInfo(file);
                
                // Pick the scan template from the header or the filename.
                final ScanTemplate cmpTmp = getTemplate(result, file);
                // getTemplate returns null only after it has already shown the user why no
                // template was found.
                if (cmpTmp == null) {
                    result = null;
                    return null;
                }
                
                // If the image's directory is not the current image
                // directory, offer to change it.
                checkImageDir(cmpTmp);
                
                // Store the chosen template in the header.
                result.put("SCAN_TEMPLATE", cmpTmp.toString());
                
            } catch (FileNotFoundException e) {
                // Each read failure shows a dialog and returns null, so callers only ever get a
                // header or null.
                JOptionPane.showMessageDialog(parent,
                    file + " does not exist.",
                    "File Not Found", JOptionPane.ERROR_MESSAGE );
                    result = null;
                    
            } catch (IOException e) {
                JOptionPane.showMessageDialog(parent,
                    "Error reading " + file + ": " + e,
                    "File Not Found", JOptionPane.ERROR_MESSAGE );
                    result = null;
                    
            } catch (DtFormatException e) {
                JOptionPane.showMessageDialog(parent,
                    "Error reading " + file + ": " + e,
                    "File Not Found", JOptionPane.ERROR_MESSAGE );
                    result = null;
            }
        }
        
        return result;
    }
    
    /**
     * Asks only when the template's directory differs from the image directory and exists; a yes
     * answer replaces the image directory.
     */
    private void checkImageDir(ScanTemplate cmpTmp) {
        File cmpDir = cmpTmp.getParentFile();
        if (!cmpDir.equals(imageDir.get())) {
            
            if (cmpDir.exists()) {
                int option = JOptionPane.showConfirmDialog(parent,
                    "Do you wish to change the image directory to " +
                    "\"" + cmpDir.getAbsolutePath() + "\"?",
                    "Image Directory", JOptionPane.YES_NO_OPTION);
                    
                if (option == JOptionPane.YES_OPTION) {
                    imageDir.set(cmpDir);
                }
            }
        }
    }
    
    /**
     * A template field that does not parse is treated as absent, so the filename template can
     * still be used.
     */
    private ScanTemplate getTemplate(DtHeader header, File file) {
        ScanTemplate result = null;
        ScanTemplate hdTmp = null, fnTmp = null;
        
        try {
            hdTmp = ScanTemplate.createFromTemplate(header.get("SCAN_TEMPLATE"));
        } catch (DtFormatException e) {
            // Ignore.
        }
        
        fnTmp = ScanTemplate.createFromFilename(file.getAbsolutePath());
        
        if (hdTmp == null && fnTmp == null) {
            JOptionPane.showMessageDialog(parent,
                "The header does not contain a valid template, nor is " +
                "the filename a valid template.",
                "Failed", JOptionPane.ERROR_MESSAGE);
        } else if (hdTmp != null && fnTmp != null) {
            result = checkEquality(hdTmp, fnTmp);
        } else if (hdTmp != null) {
            result = hdTmp;
        } else {
            result = fnTmp;
        }
        
        return result;
    }
    
    /**
     * Returns the best <code>ScanTemplate</code> amongst
     * <code>hdTmp</code> and <code>fnTmp</code>.
     */
    private ScanTemplate checkEquality(ScanTemplate hdTmp, ScanTemplate fnTmp) {
        // Equal templates keep the header's template. If the header template's directory is
        // missing, the filename template wins, even when its own directory is missing too.
        ScanTemplate result = hdTmp;
        
        if (!hdTmp.equals(fnTmp)) {
            
            File hdDir = hdTmp.getParentFile(),
                 fnDir = fnTmp.getParentFile();
            
            // Make sure that the template's path is pointing at an
            // existing directory.  If the template is pointing at a
            // non-existant directory, choose the template that is
            // available.
            if (!hdDir.exists()) {
                // hdTmp is pointing to a non-existant directory.
                result = fnTmp;
            } else if (!fnDir.exists()) {
                // fnTmp is pointing to a non-existant directory.
                result = hdTmp;
            } else {
                // Both choices are available.
                JChoicePanel panel = new JChoicePanel(hdTmp, fnTmp);
                // The modal message dialog blocks until it is closed. The radio choice is read
                // afterwards, and closing without a change keeps the default selection.
                JOptionPane.showMessageDialog(parent,
                    panel, "Scan Template", JOptionPane.QUESTION_MESSAGE);
                
                if (panel.isHeader()) {
                    result = hdTmp;
                } else {
                    result = fnTmp;
                }
            }
        }
        
        return result;
    }
    
    /**
     * Offers a radio choice between the two templates; the ButtonGroup lets only one be selected.
     */
    private class JChoicePanel extends JPanel {
    
        private final JRadioButton header, file;
        
        public JChoicePanel(ScanTemplate hdTmp, ScanTemplate fnTmp) {
            header = new JRadioButton("From header: " + hdTmp);
            file = new JRadioButton("From filename: " + fnTmp);
            ButtonGroup grp = new ButtonGroup();
            grp.add(header);
            grp.add(file);
            
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            add(new JLabel("Which scan template should be used?"));
            add(header);
            add(file);
            
            // Default to the template with a directory that is the same as the
            // one in imageDir.
            if (!fnTmp.getParentFile().equals(imageDir.get()) &&
                hdTmp.getParentFile().equals(imageDir.get()))
            {
                // For example, a header template in the image directory with a filename template
                // elsewhere selects the header; every other case selects the filename.
                header.setSelected(true);
            } else {
                file.setSelected(true);
            }
        }
        
        public boolean isHeader() {
            return header.isSelected();
        }
    }
}
