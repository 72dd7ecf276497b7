/*
 * A panel that shows an image directory's resolved path and lists its scans. Double-clicking a
 * list entry opens a read-only scan editor in a dialog. setImageSet replaces the list model on
 * each call, and a null image directory clears both the path and the list.
 */
package rentarel.ssi.singlextal.sample;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.corex.singlextal.Scan;
import rentarel.ssi.corex.singlextal.ScanDescriptor;
import rentarel.ssi.corex.singlextal.ScanWorkspace;
import rentarel.ssi.corex.singlextal.swing.JBasicScanEditor;

public class JImageSet extends JPanel {
    private final JLabel directory = new JLabel();
    private final JList list = new JList();
    
    public JImageSet() {
        // Grid: outer edges of size 0, a label column at preferred width, a 3-pixel gap, then a
        // filling column. The rows are a preferred-height row, a 3-pixel gap and a 50-pixel list
        // row. The constraint strings give the column, row and alignment.
        setLayout( new TableLayout( new double[][] {
                { 0, TableLayout.PREFERRED, 3, TableLayout.FILL, 0 },
                { 0, TableLayout.PREFERRED, 3, 50, 0 } } ) );
        
        add( new JLabel( "Directory:" ), "1 1 l c" );
        add( directory, "3 1 f c" );
        add( new JLabel( "Scans:" ), "1 3 l t" );
        add( new JScrollPane( list ), "3 3 f f" );        
        
        list.addMouseListener( new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                final int count = e.getClickCount();
                // Reacts only to a left-button double click; single clicks just select.
                if ( count == 2 && SwingUtilities.isLeftMouseButton(e) ) {
                    showScan();
                }
            }
        } );
    }
    
    public JImageSet(final ImageDirectory imageDirectory) {
        this();
        setImageSet(imageDirectory);
    }
    
    public void setImageSet(final ImageDirectory imageDirectory) {
        final DefaultListModel model = new DefaultListModel();
        directory.removeAll();
        
        if (imageDirectory != null) {
            final ScanDescriptor[] scans = imageDirectory.getScansAsArray();
            for( int i=0; i < scans.length; i++ ) {
                model.addElement(scans[i]);
            }
            
            File dir = imageDirectory.getDirectory();
            // A relative image directory is resolved against its parent directory before it is
            // shown.
            if (!dir.isAbsolute())
                dir = new File(imageDirectory.getParentDirectory(), dir.toString());
            
            try {
                // Shows the canonical path, and falls back to the plain path if canonicalisation
                // throws.
                directory.setText( dir.getCanonicalPath() );
            } catch (IOException x) {
                directory.setText( dir.toString() );
            }
        } else {
            directory.setText("");
        }
        
        list.setModel(model);
    }

    private void showScan() {
        final Scan scan = (Scan)list.getSelectedValue();
        if (scan != null) {
            // The editor is built from the scan's two goniometer configs and shows the scan
            // through a ScanWorkspace. It is disabled so the dialog only views the scan.
            final JBasicScanEditor editor = new JBasicScanEditor(scan.getCrysGonio().getGonioConfig(), scan.getDetGonio().getGonioConfig());
            editor.setModel( new ScanWorkspace(scan) );
            
            editor.setEnabled(false);
            JOptionPane.showMessageDialog(this, editor, "Scan", JOptionPane.PLAIN_MESSAGE);
        }        
    }
}
