/*
 * Shows the image directory in a working-directory editor with an empty creation panel, and
 * replaces browsing with a directory chooser that previews the images of the folder being looked
 * at. The chooser's accessory list is rebuilt whenever the selection or the current folder
 * changes. The chooser starts in the directory currently typed if it exists, and otherwise in the
 * working directory. On approval it writes the chosen folder's absolute path back into that text.
 */
package rentarel.ssi.dtrek.swing;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import rentarel.ssi.core.util.MutableDirectory;

// Represents (and edits) a image directory as required by D*TREK
public class JDtImageDir extends JWorkingDir {
    public JDtImageDir(MutableDirectory dir, Object target) {
        super(dir, target);
        setCreate(new JPanel());
        setLabel("Image directory:");
    }

    @Override
    public void browse() {
        // The list is disabled because it only previews contents; nothing in it is meant to be
        // picked.
        final JList list = new JList();
        list.setEnabled(false);
        JScrollPane scroll = new JScrollPane(list);
        scroll.setPreferredSize(new Dimension(200, 50));
        JPanel p = new JPanel(new BorderLayout());
        p.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
        p.add(new JLabel("Images:"), BorderLayout.NORTH);
        p.add(scroll);
        final JFileChooser f = new JFileChooser();
        f.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        f.setAccessory(p);
        // These two property names are the values of JFileChooser's selected-file and
        // directory-changed constants, so the preview follows both single clicks and navigation.
        f.addPropertyChangeListener("SelectedFileChangedProperty",
            new PropertyChangeListener() {
                
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    list.setModel(new ImageListModel(f.getSelectedFile()));                    
                }
            });
        f.addPropertyChangeListener("directoryChanged",
            new PropertyChangeListener() {
                
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    list.setModel(new ImageListModel(f.getCurrentDirectory()));                    
                }
            });
        File imageF = new File(dir.getText());
        if (imageF.exists()) {
            f.setCurrentDirectory(imageF);
        }
        else {
            f.setCurrentDirectory(workingDir.get());
        }
        // Filled explicitly because setCurrentDirectory fires no change event when the directory
        // is already current.
        list.setModel(new ImageListModel(f.getCurrentDirectory()));
        
        if (f.showOpenDialog(SwingUtilities.windowForComponent(this)) ==
                JFileChooser.APPROVE_OPTION) {
            File fSelected = f.getSelectedFile();
            dir.setText(fSelected.getAbsolutePath());
        }
    }
}
