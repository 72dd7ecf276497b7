package rentarel.ssi.corex.singlextal.swing;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.net.URL;
import java.util.EventListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import rentarel.ssi.core.swing.WarningSupport;
import rentarel.ssi.core.util.ListenerList;
import rentarel.ssi.corex.instr.GonioConfig;
import rentarel.ssi.corex.singlextal.Scan;
import rentarel.ssi.corex.singlextal.ScanFactory;
import rentarel.ssi.corex.singlextal.ScanUtilities;
import rentarel.ssi.corex.singlextal.ScanWorkspace;
import rentarel.ssi.corex.singlextal.Schedule;
import rentarel.ssi.corex.singlextal.ScheduleWorkspace;

/**
 * Implements a panel containing a JTable of scans with buttons
 * to manipulate the scans: Add, Add copy, Remove
 */
public class JScheduleTablePanel extends JPanel {
    private static final URL addUrl     = JBasicScanEditor.class.getResource("/images/Add16.gif");
    private static final URL addCopyUrl = JBasicScanEditor.class.getResource("/images/Copy16.gif");
    private static final URL removeUrl  = JBasicScanEditor.class.getResource("/images/Delete16.gif");

    /** the scan table */
    private final JScheduleTable table;
    
    /** buttons for adding and removing scans from the table */
    private final JButton copy, remove;
    
    /** the collection of scans */
    private ScheduleWorkspace workspace;
    
    private final ScanFactory scanFactory;
    
    /** a listener to update the buttons when the warnings of the selected scans change */
    private final ChangeListener copyListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
            enableButtons();
        }
    };
    
    /** warnings for the currently selected scans */
    private WarningSupport curScanWarnings = null;
    
    /** listeners for this panel */
    private final ListenerList listeners = new ListenerList();
    
    /**
     * Creates a panel with a new scan table for the given goniometers.
     *
     * @param crysGonio		the crystal goniometer
     * @param detGonio		the detector goniometer
     * @param scanFactory	the object capable of creating new scans
     */
    public JScheduleTablePanel(GonioConfig crysGonio, GonioConfig detGonio, ScanFactory scanFactory) {
        this(scanFactory, new JScheduleTable(crysGonio, detGonio));
    }
    
    
    /**
     * Creates the panel with the given components.
     */
    public JScheduleTablePanel(final ScanFactory scanFactory, JScheduleTable table) {
        this.scanFactory = scanFactory;
        this.table = table;
        
        // whenever the list selection changes, update the button states
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Ignores intermediate events while a mouse drag is still adjusting the selection,
                // so the warning composite is rebuilt once per final selection.
                if (!e.getValueIsAdjusting()) {
                    selectionChanged();
                }
            }
        });

        // buttons
        copy = new JButton("Add", new ImageIcon(addUrl));
        copy.setMnemonic(KeyEvent.VK_C);
        copy.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The button always goes through addCopy. With an empty schedule, addCopy falls
                // back to add.
                addCopy(scanFactory);
            }
        });
        copy.setEnabled(true);
        
        remove = new JButton("Remove", new ImageIcon(removeUrl));
        remove.setMnemonic(KeyEvent.VK_R);
        remove.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                removeSelected();
            }
        });
        remove.setEnabled(false);

        // organize buttons
        JPanel buttonPane = new JPanel(new GridLayout(1, 0, 5, 5));
        buttonPane.add(copy);

        buttonPane.add(remove);
        
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 5));
        buttonPanel.add(buttonPane);
        
        // organize the final list panel
        setLayout(new BorderLayout());
        
        JScrollPane tableScroll = new JScrollPane(table);
        // Gives the table a small default viewport of 200 by 80 pixels inside the border layout.
        tableScroll.setPreferredSize(new Dimension(200, 80));
        add(tableScroll);
    }
    
    /** Gives access to the Add button. */
    JButton getAddButton() {
        return copy;
    }
    
    /** Gives access to the Remove button. */
    JButton getRemoveButton() {
        return remove;
    }
    
    
    /** Returns access to the actual table. */
    public JScheduleTable getScheduleTable() {
        return table;
    }
    
    
    /** Returns access to the table model. */
    public ScheduleTableModel getScheduleTableModel() {
        return table.getScheduleTableModel();
    }
    
    /**
     * Adds a new scan to the list of scans.
     * 
     * @param factory	the object capable of creating the next scan
     */
    protected void add(ScanFactory factory) {
        // setWorkspace must be called before any scan is added.
        assert workspace != null;
        Schedule schedule = workspace.getSchedule();
	
        // start with a fresh-brewed scan
        Scan newScan = factory.createScan();

        // The first scan keeps the factory's start image number. Later scans continue after the
        // last scan in the schedule.
        if (schedule.size() > 0) {
            int nextImg = ScanUtilities.findNextStartNumber(schedule.get(schedule.size() - 1), newScan.getNumImages());
            
            // prime the fixed state to start at the next image
            newScan.setStartImageNumber(new Integer(nextImg));
        }

        // Adding to the schedule triggers the table's insertion handling before the new last row
        // is selected below.
        schedule.add(newScan);

        // select the new row
        int row = schedule.size()-1;
        table.getSelectionModel().setSelectionInterval(row, row);
    }
	

    /**
     * Adds copies of the current selection (if there is a selection)
     * to the schedule.  If there is a selection, the new scans are appended 
     * in the same order as they were selected.  If there is no selection, 
     * uses the last item in the schedule.
     * 
     * @param factory	the object capable of creating the next scan
     */
    private void addCopy(ScanFactory factory) {
        assert workspace != null;
        
        final Schedule schedule = workspace.getSchedule();
        ScanWorkspace[] selScans = table.getSelectedScans();
        
        // With no selection, the last scan in the workspace is copied instead.
        if (selScans.length == 0 && workspace.size() > 0) {
            selScans = new ScanWorkspace[] { workspace.get(workspace.size() - 1) };
        }
        
        if (selScans.length > 0) {
            for (int i = 0; i < selScans.length; i++) {
                Scan copyScan = factory.createScan(selScans[i].getScan());
                
                // The last scheduled scan includes copies added earlier in this loop, so several
                // copies get consecutive image ranges rather than overlapping ones.
                if (schedule.size() > 0) {
                    // find the image after the last scan, that is the spot where the next scan can start
                    int nextImg = ScanUtilities.findNextStartNumber(schedule.get(schedule.size() - 1), copyScan.getNumImages());
                    
                    // prime the fixed state to start at the next image
                    copyScan.setStartImageNumber(new Integer(nextImg));
                }
                
                schedule.add(copyScan);
            }
            
            // select the scan that was just added
            int row = schedule.size()-1;
            table.getSelectionModel().setSelectionInterval(row, row);   
        } else {
            // if there are no scans in the table yet then just create a new scan
            add(factory);
        }
    }


    
    /**
     * Removes the selected scans, if there is a selection.
     */
    private void removeSelected() {
        ScanWorkspace[] selScans = table.getSelectedScans();
        
        assert selScans.length > 0;
        
        // Remembers the selected row (the lowest selected index) so a nearby row can be reselected
        // after removal.
        int index = table.getSelectedRow();
        // Clearing first means removals are not driven by a selection that keeps shifting as rows
        // disappear.
        table.getSelectionModel().clearSelection();
        
        // remove the scans one at a time, since the selected rows could be in any order
        //  and might not be adjacent to each other
        for (int i = 0; i < selScans.length; i++) {
            // Scans are removed by identity rather than by row index, because row indices shift
            // after each removal.
            workspace.getSchedule().remove(selScans[i].getScan(true));
        }
        
        // Keeps the selection at the old position, or at the new last row if that position is now
        // past the end.
        int row = Math.min(index, workspace.size() - 1);
        table.getSelectionModel().setSelectionInterval(row, row);
    }

    
    /**
     * The table selection source calls this when the selection changes.
     * 
     * The main purpose of this method is to update the states of the add and remove buttons.
     */
    private void selectionChanged() {
        // Detaches from the previous composite so warnings of deselected scans no longer update
        // the buttons.
        if (curScanWarnings != null) {
            curScanWarnings.removeChangeListener(copyListener);
        }
        
        if (getSelectedScans().length > 0) {
	        ScanWorkspace[] selScans = getSelectedScans();
            
            // create a composite set of warnings for all selected scans
            curScanWarnings = new WarningSupport();
            for (int i = 0; i < selScans.length; i++) {
                curScanWarnings.addComposite(selScans[i].getWarningManager());
            }
            
            // register a listener on the warnings
            curScanWarnings.addChangeListener(copyListener);
        } else {
            curScanWarnings = null;
        }
        
        // Buttons are updated before listeners are notified, so listeners see the new button
        // states.
        enableButtons();
        fireStateChanged();
    }
    
    
    /**
     * Updates the add and remove buttons.
     * 
     * Add is enabled if the panel is enabled; its text and icon depend on
     * whether the schedule contains scans.
     * 
     * Remove is enabled if the panel is enabled and there is a selected scan.
     */
    private void enableButtons() {
        // check whether there are selected scans and they are all valid
	    boolean enab = workspace != null && getSelectedScans().length > 0;
        
        if (enab) {
            ScanWorkspace[] selScans = getSelectedScans();
		    
            for (int i = 0; enab && i < selScans.length; i++) {
                enab = selScans[i].isValid();
            }
        }
        
        // change the text on the button based on number in list
        if (workspace == null || workspace.size() == 0) {
            copy.setText("Add");
            copy.setIcon(new ImageIcon(addUrl));
        } else {
            copy.setText("Add copy");
            copy.setIcon(new ImageIcon(addCopyUrl));
        }

        // enable removal if the panel is enabled and there is a selected scan
        remove.setEnabled(isEnabled() && workspace != null && table.getSelectedRow() > -1);
        
        copy.setEnabled(isEnabled());
    }
    
    
    /**
     * Sets the collection of scans to view and manipulate.
     */
    public void setWorkspace(ScheduleWorkspace workspace) {
        this.workspace = workspace;
        table.setWorkspace(workspace);
    }
    
    
    /**
	 * Returns the scan workspaces that are selected.
	 * 
	 * @return the scan workspaces that are selected or an empty array, never <code>null</code>
	 */
	public ScanWorkspace[] getSelectedScans() {
	    return table.getSelectedScans();
	}
	
	
	/**
	 * Sets the given scan workspace as selected.
	 */
	public void setSelectedScan(ScanWorkspace scan) {
	    setSelectedScan(workspace.indexOf(scan));
	}

	
	/**
	 * Sets the scan at the given row as selected.
	 */
	public void setSelectedScan(int row) {
		table.getSelectionModel().setSelectionInterval(row, row);
	}
	

	/** Sets whether this panel is enabled. */
    public void setEnabled(boolean b) {
        // The superclass is updated first so isEnabled() inside enableButtons returns the new
        // value.
        super.setEnabled(b);
        enableButtons();
        table.setEnabled(b);
    }

    
    /** Adds a change listener. It will be notified when the scan selection changes. */
    public void addChangeListener(ChangeListener l) {
        listeners.add(l);
    }

    /** Removes a change listener. */
    public void removeChangeListener(ChangeListener l) {
        listeners.remove(l);
    }
    
    /** Fires a change event to all the change listeners. */
    protected void fireStateChanged() {
        EventListener[] ll = listeners.getListenerList();
        
        ChangeEvent e = new ChangeEvent(this);
        // Listeners are called in the order of the array returned by getListenerList, on the
        // calling thread.
        for (int i = 0; i < ll.length; i++) {
            ChangeListener l = (ChangeListener) ll[i];
            l.stateChanged(e);
        }
    }
    
}
