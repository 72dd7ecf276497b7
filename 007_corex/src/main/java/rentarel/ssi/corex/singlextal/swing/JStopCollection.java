package rentarel.ssi.corex.singlextal.swing;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import rentarel.ssi.corex.singlextal.CollectionEvent;
import rentarel.ssi.corex.singlextal.CollectionListener;
import rentarel.ssi.corex.singlextal.Instrument;
import rentarel.ssi.corex.singlextal.ScheduleWorkspace;

/**
 * This panel includes a button to stop the current scan after the current image
 * and a button to remove queued scans and stop after the current scan.
 */
public class JStopCollection extends JPanel {
	/** the schedule model */
    private final ScheduleTableModel model;
    
    /** a workspace for scans */
    private final ScheduleWorkspace sw;
    
	/**
     * Creates a panel that stops a collection as soon as possible.
     * 
     * If the instrument supports stopping a collection then there will be a 
     * stopping after images option as well as stopping after scans.
     * 
     * @param instrument 	the instrument to collect on
     * @param model			the schedule model
     * @param sw			the schedule workspace
     */
	public JStopCollection(final Instrument instrument, ScheduleTableModel model, ScheduleWorkspace sw) {
        this.model = model;
        this.sw = sw;
        
	    // Both buttons start disabled until the instrument reports that a scan is collecting.
	    final JButton stopAfterImg = new JButton("Stop after image");
        stopAfterImg.setEnabled(false);
        stopAfterImg.setToolTipText("Stops the current scan as soon as possible and continues with the next scan");
        stopAfterImg.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	// Asks the instrument to stop and then shows the confirmation dialog owned by this
            	// panel's window.
            	instrument.stopCollection();
                StopConfirm.showDialog(SwingUtilities.windowForComponent(JStopCollection.this), instrument);
            }
        });

        final JButton stopAfterScan = new JButton("Stop after scan");
        stopAfterScan.setEnabled(false);
        stopAfterScan.setToolTipText("Removes any queued scans and allows the current scan to finish");
        stopAfterScan.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	instrument.dequeueAll();
            }
        });

        // organize the buttons
        JPanel pane = new JPanel(new GridLayout(1, 0, 5, 0));
        
        // The stop-after-image button is only shown when the instrument can stop mid-scan. Its
        // enabled state is still updated by the listener even when hidden.
        if (instrument.supportsStopCollection()) {
        	pane.add(stopAfterImg);
        }
        pane.add(stopAfterScan);
        
        setLayout(new FlowLayout());
        add(pane);
        
        // enable or disable stopping depending on whether the instrument is collecting something
        instrument.addCollectionListener(new CollectionListener() {
            public void collectionUpdate(CollectionEvent e) { }
            
            public void scanCollecting(CollectionEvent e) {
                stopAfterImg.setEnabled(true);
                // Stopping after the scan only has an effect while scans are queued behind the
                // current one.
                stopAfterScan.setEnabled(instrument.scansAreQueued());
            }
            
            public void scanCollected(CollectionEvent e) {
                stopAfterImg.setEnabled(false);
                stopAfterScan.setEnabled(false);
            }
            
            public void imageCollected(CollectionEvent e) { }
            
            // enable when new scans are added to the queue
            public void scanQueued(CollectionEvent e) {
                // Enabled on every queued scan, even before any scan is collecting.
                stopAfterScan.setEnabled(true);
            }
            
            // disable if all queued scans are removed
            public void scanDequeued(CollectionEvent e) {
                // Stays enabled while any scans remain queued, and disables once the queue is
                // empty.
                stopAfterScan.setEnabled(instrument.scansAreQueued());
            }
        });
	}
}
