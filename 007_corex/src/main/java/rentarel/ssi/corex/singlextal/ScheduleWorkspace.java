/*
 * Keeps one ScanWorkspace per scan of a Schedule, in the schedule's order, and gathers all their
 * warnings into one WarningSupport. Changes go through the schedule: add and remove delegate to
 * it, and the listener registered in the constructor builds or drops the matching workspace before
 * passing each event on to this object's own listeners. Each workspace reports its property
 * changes back here, where a change of image count or start number rechecks image filename overlap
 * among editable scans. One HomogeneityEnforcer per registered property watches that property on
 * every workspace and raises a warning, with a quick-fix dialog, while the scans disagree.
 */
package rentarel.ssi.corex.singlextal;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.EventListener;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import rentarel.ssi.core.swing.JInputPane;
import rentarel.ssi.core.swing.WarningSupport;
import rentarel.ssi.core.util.ListenerList;

public class ScheduleWorkspace implements PropertyChangeListener {
    /**
     * Key for the filename overlap warning, so a later check can remove the same entry.
     */
    private static final String FILENAME_OVERLAP_WARNING_KEY = "FilenameOverlapWarning";
    /**
     * Parallel lists: the name at index i pairs with the message at index i, and the constructor
     * reads them together.
     */
    private static final LinkedList HOMOGENOUS_PROPERTY_NAMES = new LinkedList(), HOMOGENOUS_PROPERTY_MESSAGES = new LinkedList();
    
    static {
        // Runs once when the class loads, so every workspace gets an exposure time enforcer.
        addHomogenousProperty("expTime", "Exposure time is not the same across scans");
    }
    
    /**
     * Only workspaces constructed after this call get an enforcer for the new property, because
     * enforcers are created in the constructor.
     */
    public static void addHomogenousProperty(String propName, String message) {
        HOMOGENOUS_PROPERTY_NAMES.add(propName);
        HOMOGENOUS_PROPERTY_MESSAGES.add(message);
    }
    
    private final Schedule schedule;
    private final LinkedList scanWorkspaces = new LinkedList();
    private final WarningSupport ws;
    /**
     * Copied into each newly built ScanWorkspace; changing it later leaves existing workspaces as
     * they are.
     */
    private boolean ctrlsEnabled = true;
    private final LinkedList homogeneityEnforcers = new LinkedList();
    private final ListenerList listeners = new ListenerList();
    
    public ScheduleWorkspace(Schedule schedule) {
        ws = new WarningSupport();

        // Create a homogeneity enforcer for each homogenous property
        for (int i = 0; i < HOMOGENOUS_PROPERTY_NAMES.size(); i++) {
            final String propName = (String)HOMOGENOUS_PROPERTY_NAMES.get(i);
            final String message = (String)HOMOGENOUS_PROPERTY_MESSAGES.get(i);
            homogeneityEnforcers.add(new HomogeneityEnforcer(propName, message));
        }
        
        // Workspaces for the scans already in the schedule are built before the listener is
        // registered, so later inserts and removals arrive only as events.
        this.schedule = schedule;
        addScans(schedule.toArray());
        
        // Register for schedule changes
        schedule.addScheduleListener(new ScheduleListener() {
            public void scanInserting(ScheduleEvent e) {
                fireScanInserting(e);
            }
            
            public void scanInserted(ScheduleEvent e) {
                // The workspace is in place before listeners hear of the insert, so a listener can
                // already call get(index).
                addScan(e.getScan(), e.getIndex());
                fireScanInserted(e);
            }
            
            public void scanRemoving(ScheduleEvent e) {
                fireScanRemoving(e);
            }
            
            public void scanRemoved(ScheduleEvent e) {
                // The workspace is gone before listeners hear of the removal, matching the insert
                // order above.
                removeScan(e.getScan(), e.getIndex());
                fireScanRemoved(e);
            }
        });
    }

    /**
     * Only affects workspaces created afterwards by addScan or addScans.
     */
    public void setEditable(boolean ctrlsEnabled) {
        this.ctrlsEnabled = ctrlsEnabled;
    }
    
    public boolean isEditable() {return ctrlsEnabled;}
    
    public WarningSupport getWarningManager() {return ws;}
    
    /**
     * The workspace appears only when the schedule fires scanInserted back through the
     * constructor's listener.
     */
    public void add(Scan scan) {schedule.add(scan);}

    private void addScan(Scan scan, int index) {
        final ScanWorkspace scanWorkspace = new ScanWorkspace(scan);
        scanWorkspace.setEditable(ctrlsEnabled);
        addScan(scan, scanWorkspace, index);
    }

    /**
     * Enforcers are told last, once the workspace sits at index, because their check reads every
     * workspace through get(i) up to the schedule's size.
     */
    private void addScan(Scan scan, ScanWorkspace sa, int index) {
        sa.addPropertyChangeListener(this);
        scanWorkspaces.add(index, sa);
        
        // Add the scan's warnings
        ws.addComposite(sa.getWarningManager());
        
        // Lets the homogeneity enforcers know
        for (Iterator iter = homogeneityEnforcers.iterator(); iter.hasNext();) {
            final HomogeneityEnforcer homogeneityEnforcer = (HomogeneityEnforcer)iter.next();
            homogeneityEnforcer.scanAdded(sa);
        }
    }

    /**
     * Two passes: check loops up to size(), which reads the schedule, and calls get(i) on
     * scanWorkspaces, so every workspace must be in the list before any enforcer checks.
     */
    private void addScans(Scan[] scans) {
        // Create all scan workspaces before notifying the homogeneity enforcers
        for (int i = 0; i < scans.length; i++) {
            final Scan scan = scans[i];
            final ScanWorkspace sa = new ScanWorkspace(scan);
            sa.setEditable(ctrlsEnabled);
            sa.addPropertyChangeListener(this);
            scanWorkspaces.add(i, sa);

            // Add the scan's warnings
            ws.addComposite(sa.getWarningManager());
        }
        
        for (int i = 0; i < scans.length; i++) {
            final Scan scan = scans[i];
            final ScanWorkspace sa = (ScanWorkspace)scanWorkspaces.get(i);

            // Lets the homogeneity enforcers know
            for (Iterator iter = homogeneityEnforcers.iterator(); iter.hasNext();) {
                final HomogeneityEnforcer homogeneityEnforcer = (HomogeneityEnforcer)iter.next();
                homogeneityEnforcer.scanAdded(sa);
            }
        }
    }
    
    /**
     * The index comes from the schedule event, so scanWorkspaces must mirror the schedule's order
     * for the right workspace to be removed.
     */
    private void removeScan(Scan scan, int index) {
        final ScanWorkspace scanWorkspace = (ScanWorkspace)scanWorkspaces.remove(index);
        assert scanWorkspace != null;
        // Detaching stops the removed workspace from triggering overlap checks, and the enforcers
        // below detach their own listeners.
        scanWorkspace.removePropertyChangeListener(this);

        // Remove the scan's warnings
        ws.removeComposite(scanWorkspace.getWarningManager());

        // Lets the homogeneity enforcers know
        for (Iterator iter = homogeneityEnforcers.iterator(); iter.hasNext();) {
            final HomogeneityEnforcer homogeneityEnforcer = (HomogeneityEnforcer)iter.next();
            homogeneityEnforcer.scanRemoved(scanWorkspace);
        }
    }
    
    public void remove(Scan scan) {schedule.remove(scan);}
    
    /**
     * Uses the scan's position in the schedule as an index into scanWorkspaces, relying on both
     * lists having the same order.
     */
    public ScanWorkspace get(Scan scan) {
        return (ScanWorkspace)scanWorkspaces.get(schedule.indexOf(scan));
    }

    /**
     * Counts the schedule, not scanWorkspaces; the two agree once the insert and remove callbacks
     * have run.
     */
    public int size() {return schedule.size();}
    
    public ScanWorkspace get(int i) {
        return (ScanWorkspace)scanWorkspaces.get(i);
    }

    public int indexOf(ScanWorkspace scanWorkspace) {
        return schedule.indexOf(scanWorkspace.getScan(true));
    }
    
    public Schedule getSchedule() {return schedule;}
    
    /**
     * Receives every property change of each workspace; only the two image numbering properties
     * matter here.
     */
    public void propertyChange(PropertyChangeEvent e) {
        // Check to make sure there is no overlap with image filenames
        final String propName = e.getPropertyName();

        if (propName.equals("numberImages") || propName.equals("startImageNumber")) {
            // Filled only to hand the editable scans to the overlap test; workspaces that aren't
            // editable are left out of the check.
            final Schedule nocopy = new Schedule();

            // Collect the scans of the editable workspaces
            for (int i = 0; i < size(); i++) {
                final ScanWorkspace scanWorkspace = get(i);
                
                if (scanWorkspace.isEditable()) {
                    nocopy.add(scanWorkspace.getScan(true));
                }
            }
            
            // The warning lasts only while an overlap remains; the first change that clears it
            // removes the warning.
            if (ScanUtilities.imageFilenamesOverlap(nocopy)) {
                addFilenamesOverlapWarning();
            } else {
                ws.remove(FILENAME_OVERLAP_WARNING_KEY);
            }
        }
    }

    private void addFilenamesOverlapWarning() {
        // Builds the warning's panel on demand; its button runs the overlap quick fix over this
        // whole workspace.
        final WarningSupport.ComponentFactory componentFactory = new WarningSupport.ComponentFactory() {
            public Component createComponent() {
                final JPanel container = new JPanel();
                
                container.add(new JLabel("Image filenames of scans overlap"));
                final JButton button = new JButton("Quick fix");
                button.setToolTipText("Adjusts image numbers so no overlapping occurs");
                button.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        ScanUtilities.fixOverlappingFilenames(ScheduleWorkspace.this);
                    }
                });
                container.add(button);
                
                return container;
            }
        };
        ws.putWarning(FILENAME_OVERLAP_WARNING_KEY, componentFactory, "Image filenames of scans overlap");
    }
    
    public void addScheduleListener(ScheduleListener l) {
        listeners.add(l);
    }

    public void removeScheduleListener(ScheduleListener l) {
        listeners.remove(l);
    }
    
    /**
     * Listeners are called in array order with the same event the schedule sent.
     */
    protected void fireScanInserted(ScheduleEvent e) {
        EventListener[] l = listeners.getListenerList();
        for (int i = 0; i < l.length; i++) {
            ((ScheduleListener)l[i]).scanInserted(e);
        }
    }

    protected void fireScanRemoved(ScheduleEvent e) {
        EventListener[] l = listeners.getListenerList();
        for (int i = 0; i < l.length; i++) {
            ((ScheduleListener)l[i]).scanRemoved(e);
        }
    }
    
    protected void fireScanInserting(ScheduleEvent e) {
        EventListener[] l = listeners.getListenerList();
        for (int i = 0; i < l.length; i++) {
            ((ScheduleListener)l[i]).scanInserting(e);
        }
    }

    protected void fireScanRemoving(ScheduleEvent e) {
        EventListener[] l = listeners.getListenerList();
        for (int i = 0; i < l.length; i++) {
            ((ScheduleListener)l[i]).scanRemoving(e);
        }
    }
    
    /**
     * Watches one named property on every workspace and keeps a warning, keyed by that name, while
     * the scans hold more than one distinct value.
     */
    private class HomogeneityEnforcer implements PropertyChangeListener {
        private final String propName, message;
        
        private HomogeneityEnforcer(String propName, String message) {
            this.propName = propName;
            this.message = message;
        }
        
        /**
         * Registers for just this property, then checks at once with the new scan's value as the
         * value to preselect.
         */
        private void scanAdded(ScanWorkspace sa) {
            sa.addPropertyChangeListener(propName, this);
            check(sa.getProperty(propName));
        }

        private void scanRemoved(ScanWorkspace sa) {
            sa.removePropertyChangeListener(propName, this);
            
            // With scans left, the first one's value becomes the default; with none, the warning
            // is dropped directly, since check returns early on an empty schedule.
            if (size() > 0) {
                check(get(0).getProperty(propName));
            } else {
                ws.remove(propName);
            }
        }
        
        public void propertyChange(PropertyChangeEvent e) {
            assert propName.equals(e.getPropertyName());
            
            check(e.getNewValue());
        }
        
        /**
         * Example: expTime values 10, 10 and 20 give the set {10, 20} of size 2, so a warning is
         * put; values 10, 10, 10 give size 1 and the warning is removed.
         */
        private void check(Object defaultValue) {
            if (size() == 0) return;

            // Distinctness follows the values' equals and hashCode, and one null is counted as a
            // value like any other.
            final HashSet values = new HashSet();
        
            for (int i = 0; i < size(); i++) {
                final ScanWorkspace scanWorkspace = get(i);
                values.add(scanWorkspace.getProperty(propName));
            }

            // If the scans don't all share one value, then they don't match
            if (values.size() > 1) {
                addWarning(values, defaultValue);
            } else {
                ws.remove(propName);
            }
        }
    
        /**
         * Captures the set and default as they are now; each check that still finds a mismatch
         * calls this again with freshly collected values.
         */
        private void addWarning(final HashSet values, final Object defaultValue) {
            final WarningSupport.ComponentFactory componentFactory = new WarningSupport.ComponentFactory() {
                public Component createComponent() {
                    final JPanel container = new JPanel();
                    
                    container.add(new JLabel(message));
                    final JButton button = new JButton("Quick fix...");
                    button.setToolTipText("Allows user to set value for all scans");
                    button.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            fixIt(values, defaultValue);
                        }
                    });
                    container.add(button);

                    return container;
                }
            };
            // Keyed by property name, the key that check and scanRemoved use to clear it.
            ws.putWarning(propName, componentFactory, message);
        }

        /**
         * Shows the distinct values in a single-selection list and, on OK, writes the chosen one
         * to every scan.
         */
        protected void fixIt(final HashSet values, final Object defaultValue) {
            // Get the value from the user
            final JList list = new JList(values.toArray());
            list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // Preselects the default so the dialog opens with a value chosen when it is in the
            // list.
            list.setSelectedValue(defaultValue, true);
            
            // This local WarningSupport shadows the field and carries only the dialog's own error;
            // the workspace's one is reached below as ScheduleWorkspace.this.ws.
            final WarningSupport ws = new WarningSupport();
            list.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    if (list.getSelectedIndex() == -1) {
                        // The local WarningSupport itself serves as the key of its error, so the
                        // same key removes it once a value is selected again.
                        ws.putError(ws, "A value must be selected");
                    } else {
                        ws.remove(ws);
                    }
                }
            });
            
            final JPanel inputPanel = new JPanel(new BorderLayout());
            inputPanel.add(new JLabel("Available values"), BorderLayout.NORTH);
            inputPanel.add(new JScrollPane(list));
            // The scans change only if the dialog returns OK.
            if (JInputPane.showInputDialog(null, inputPanel, "Quick Fix", ws, "Select the value to apply to all scans") == JInputPane.OK) {
                final Object newValue = list.getSelectedValue();
                
                for (int i = 0; i < size(); i++) {
                    final ScanWorkspace scanWorkspace = get(i);
                    // Each set fires this enforcer's propertyChange, which reruns check as the
                    // scans come into line.
                    scanWorkspace.setProperty(propName, newValue);
                }
                
                ScheduleWorkspace.this.ws.remove(propName);
            }
        }
    }
}
