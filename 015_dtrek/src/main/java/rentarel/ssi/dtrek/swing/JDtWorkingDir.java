/*
 * Lets the user derive the working directory from the image directory through a popup of five
 * actions, shown beside an east-pointing arrow button that replaces the inherited browse control.
 * Every action except browse writes into the working directory object passed to the constructor.
 * Below and beside the image directory ask for a name (default "processing") and create that
 * folder first, while above and same reuse the image directory's parent or the image directory
 * itself. Browse falls back to the inherited dialog. The actions are created once, but the popup
 * is rebuilt on every click.
 */
package rentarel.ssi.dtrek.swing;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicArrowButton;

import rentarel.ssi.core.util.MutableDirectory;

/**
 * Represents (and edits) a working directory as required by
 * D*TREK where that directory may be related to the image data 
 * collection directory.
 */
public class JDtWorkingDir extends JWorkingDir{
    /**
     * Read at action time, so each choice uses the image directory as it is when the menu item is
     * picked.
     */
    private final MutableDirectory imageDir;
    private final MutableDirectory workingDir;
    
    public JDtWorkingDir(MutableDirectory dir, MutableDirectory imgDir, 
            Object target) {
        super(dir, target);
        this.imageDir = imgDir;
        // Holds the same object passed to the superclass as dir; the popup actions other than
        // browse write their result here.
        this.workingDir = dir;
        final AbstractAction processings = new AbstractAction(
                "Below image directory...") {
            public void actionPerformed(ActionEvent e) {
                setDirBelowImgs();
            }
        };
        final AbstractAction processingSibling = new AbstractAction(
                "Sibling to image directory...") {
            public void actionPerformed(ActionEvent e) {
                setDirNextToImgs();
            }
        };
        final AbstractAction parent = new AbstractAction(
                "Above image directory") {
            public void actionPerformed(ActionEvent e) {
                setDirAboveImgs();
            }
        };
        final AbstractAction same = new AbstractAction("Same as image directory") {
            public void actionPerformed(ActionEvent e) {
                setDirAsImgs();
            }
        };
        final AbstractAction browse = new AbstractAction("Browse...") {
            public void actionPerformed(ActionEvent e) {
                browse();
            }
        };
        // Preferred size is fixed at 16 by 25 so the arrow button stays small.
        final JButton button = new BasicArrowButton(BasicArrowButton.EAST) {
            public Dimension getPreferredSize() {
                return new Dimension(16,25);
            }
        };
        button.addActionListener(new ActionListener() {
            
            public void actionPerformed(ActionEvent e) {
                JPopupMenu popup = new JPopupMenu();
                popup.add(new JMenuItem(processings));
                popup.add(new JMenuItem(processingSibling));
                popup.add(new JMenuItem(parent));
                popup.add(new JMenuItem(same));
                popup.add(new JMenuItem(browse));
                
                // Show the popup to the right of the arrow button.
                popup.show(button, button.getSize().width, 0);
            }
        });
        setBrowse(button);
    }
    
    private void setDirBelowImgs() {
        String name = JOptionPane.showInputDialog(
                SwingUtilities.windowForComponent(JDtWorkingDir.this),
                "Enter the directory name:", "processing");
        // A null name means the dialog was cancelled, which leaves the working directory
        // unchanged. mkdir returns false when the folder already exists, and the path is used in
        // either case.
        if (name!=null) {
            File f = new File(imageDir.get(), name);
            f.mkdir();
            workingDir.set(f);
        }
    }
    
    private void setDirAboveImgs() {
        workingDir.set(imageDir.get().getParentFile());
    }
    
    private void setDirNextToImgs() {
        String name = JOptionPane.showInputDialog(
                SwingUtilities.windowForComponent(JDtWorkingDir.this),
                "Enter the directory name:", "processing");
        if (name!=null) {
            // Example: with the image directory /data/run1 and the name processing, this creates
            // /data/processing.
            File f = new File(imageDir.get().getParentFile(), name);
            f.mkdir();
            workingDir.set(f);
        }
    }
    
    private void setDirAsImgs() {
        workingDir.set(imageDir.get());
    }
}
