package rentarel.ssi.corex.singlextal.swing;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.HashMap;

import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;

import rentarel.ssi.core.swing.WarningSupport;
import rentarel.ssi.core.swing.table.JProcessTable;
import rentarel.ssi.corex.instr.Axis;
import rentarel.ssi.corex.instr.GonioConfig;
import rentarel.ssi.corex.singlextal.ScanWorkspace;
import rentarel.ssi.corex.singlextal.ScheduleAdapter;
import rentarel.ssi.corex.singlextal.ScheduleEvent;
import rentarel.ssi.corex.singlextal.ScheduleListener;
import rentarel.ssi.corex.singlextal.ScheduleWorkspace;

/**
 * This is a table of scans.
 */
public class JScheduleTable extends JProcessTable {
	/** color to indicate completed table rows */
	private static Color DONE_COLOR = Color.GRAY.brighter();
    
    /** the model backing this table */
    protected ScheduleTableModel tableModel = null;
    
    /** the collection of scans to display */
    private ScheduleWorkspace workspace;
    
    /** the crystal goniometer */
    protected final GonioConfig crysGonio;
    
    /** the detector goniometer */
    protected final GonioConfig detGonio;
    
    /** Whether to show collection colors or just standard ones */
    private boolean showProcessColors = true;
    
    /** a listener for changes to the schedule of scans */
    private final ScheduleListener scheduleListener = new ScheduleAdapter() {
	    public void scanInserted(ScheduleEvent e) {
	        updateSelOnInsertion(e);
	    }
	    
	    public void scanRemoved(ScheduleEvent e) {
	        updateSelOnRemoval(e);
	    }
	};
	
    
	/**
	 * Creates a new table for the given goniometers.
	 * 
 	 * @param crysGonio		the crystal goniometer
 	 * @param detGonio		the detector goniometer
	 */
	public JScheduleTable(GonioConfig crysGonio, GonioConfig detGonio) {
	    this.crysGonio = crysGonio;
	    this.detGonio = detGonio;
	    
	    // make new text editors that don't have borders that don't match the rest of the table
	    final JTextField field = new JTextField();
	    field.setBorder(null);
	    field.getDocument().addDocumentListener(new DocumentListener() {
		        public void insertUpdate(DocumentEvent e) {
		            // editingRow and editingColumn are -1 when no cell is being edited, so text
		            // changes outside an edit never reach the model.
		            if (editingRow > -1 && editingColumn > -1) {
		                // Every keystroke is written straight to the model, so the cell value
		                // stays current even if the edit is never committed.
		                setValueAt(field.getText(), editingRow, editingColumn);
		            }
		        }
		        
		        public void removeUpdate(DocumentEvent e) {
		            if (editingRow > -1 && editingColumn > -1) {
		                setValueAt(field.getText(), editingRow, editingColumn);
		            }
		        }
		                    
		        public void changedUpdate(DocumentEvent e) { 
		            if (editingRow > -1 && editingColumn > -1) {
		                setValueAt(field.getText(), editingRow, editingColumn);
		            }
		        }
		    });
	    // Applies to every column whose class has no more specific editor.
	    setDefaultEditor(Object.class, new DefaultCellEditor(field));

	    // combo box editor for axes that writes to the edited cell on every action
	    final JComboBox box = new JComboBox(crysGonio.getMoveableAxes());
	    box.setBorder(null);
	    box.addActionListener(new ActionListener() {
		        public void actionPerformed(ActionEvent e) {
		            if (editingRow > -1 && editingColumn > -1) {
		                setValueAt(box.getSelectedItem(), editingRow, editingColumn);
		            }
		        }
		    });
	    setDefaultEditor(Axis.class, new DefaultCellEditor(box));
	    
	    // terminate edits whenever the table loses focus
	    putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
	}

	
	/**
     * Sets whether this table uses the process colors for its cells.
     */
	public void setShowProcessColors(boolean b) {
	    showProcessColors = b;
	}
	
	
	/**
	 * Returns the model that backs this table.
	 */
	public ScheduleTableModel getScheduleTableModel() {
	    return tableModel;	    
	}
	
	
	/**
	 * A listener method that should set the row selection after a scan insertion.
	 */
	protected void updateSelOnInsertion(ScheduleEvent e) {
	    // If we just inserted the first scan automatically select it.
	    if (workspace.size() == 1) {
	        setRowSelectionInterval(0, 0);
	    }
	}
	
	
	/**
	 * A listener method that should set the row selection after a scan removal.
	 */
	protected void updateSelOnRemoval(ScheduleEvent e) {
	    // Try to select the row that used to be at the same index, in case there is
	    // another scan that moved into the same position.  This can happen when
	    // the user deletes several scans in a row.
	    int index = e.getIndex();
	    
	    if (index < workspace.size()) {
	        setRowSelectionInterval(index, index);
	    } else {
	        // If this was the last scan then select the new last scan as long
	        // as there are still scans in the table.
	        if (workspace.size() > 0) {
	            setRowSelectionInterval(index-1, index-1);
	        }
	    }
	}
	
	
	/**
     * Sets the collection of scans to display.
     * 
     * @param rw		the read-write set of scans to display
     */
	public void setWorkspace(ScheduleWorkspace rw) {
	    // remove the selection listener, if any
	    if (this.workspace != null) {
	        this.workspace.removeScheduleListener(scheduleListener);
	    }
	    
	    this.workspace = rw;
	    tableModel = createModel(workspace);
	    
	    // The status column is inserted at index 0 before setModel, so it is already the first
	    // column when the table reads the model.
	    StatusColumn statusCol = new StatusColumn(this, tableModel);
	    tableModel.addColumn(0, statusCol);
	    
	    setModel(tableModel);
	    
	    // turn on the selection listener if not null
	    if (this.workspace != null) {
	        this.workspace.addScheduleListener(scheduleListener);

	        // select the first scan if there is one
	        if (this.workspace.size() > 0) {
	            setRowSelectionInterval(0, 0);
	        }
	    }
	}
	
	
	/**
	 * Creates a model with the given scan workspace to be used in this table.
	 */
	protected ScheduleTableModel createModel(ScheduleWorkspace workspace) {
	    // Subclasses can override this to supply a different model. It is called on every
	    // setWorkspace, so each workspace gets a fresh model.
	    return new ScheduleTableModel(workspace, crysGonio, detGonio);
	}
	
	
	/** Returns the scan workspace the table is working with. */
	public ScheduleWorkspace getWorkspace() {
	    return workspace;
	} 
	
	
	/**
	 * Returns the scan workspaces that are selected.
	 * 
	 * @return the scan workspaces that are selected or an empty array, never <code>null</code>
	 */
	public ScanWorkspace[] getSelectedScans() {
	    // Scans are returned in the order of the rows from getSelectedRows.
	    int[] rows = getSelectedRows();
	    
	    ScanWorkspace[] selScans = new ScanWorkspace[0];
	    
	    if (rows.length > 0) {
	        selScans = new ScanWorkspace[rows.length];
    	    
    	    for (int i = 0; i < rows.length; i++) {
    	        selScans[i] = tableModel.getScan(rows[i]);
    	    }
	    }
	    
	    return selScans;
	}
	
	
	/**
	 * Returns the table background color for the specified cell,
	 * or <code>null</code> if process colors are not shown.
	 */
	public Color getCellColor(int row, int column) {
	    Color cellColor = null;
	    
	    // only use the process colors if the setting is on
	    if (showProcessColors) {
	        if (tableModel.hasCurrent()) {
	            cellColor = super.getCellColor(row, column);
	        } else {
	            cellColor = super.getCellColor(row, column);
	        }
	    }
	    
	    return cellColor;
	}

	
	/**
     * Sets the current row and scrolls it into view.
     */
	protected void setCurrentRow(int row) {
	    super.setCurrentRow(row);
	    
	    // scroll the current row into view
	    scrollRectToVisible(getCellRect(row, 0, true));
	}
	
	
	/**
	 * A column showing the warning, busy or done status of each scan.
	 */
	protected static class StatusColumn implements ScheduleTableModel.Column {
	    /** icon for no errors */
	    protected static final Icon EMPTY_ICON;
	    
	    /** icon for errors */
	    protected static final Icon ERROR_ICON;
	    
	    /** icon for warnings */
	    protected static final Icon WARNING_ICON;
	    
	    /** icon for collecting */
	    protected static final ImageIcon BUSY_ICON;

	    // icon for a check mark
	    protected static final Icon CHECK_ICON;
	    
	    // Loads the icons.
	    static {
	        ImageIcon errorIcon = null;
	        ImageIcon warningIcon = null;
	        ImageIcon emptyIcon = null;
	        ImageIcon busyIcon = null;
	        ImageIcon checkIcon = null;
		    
	        URL url = JScheduleTable.class.getResource("/images/Error16.gif");
	        if (url != null) {
	            errorIcon  = new ImageIcon(url);
	        }
	        
	        url = JScheduleTable.class.getResource("/images/Warning16.gif");
	        if (url != null) {
	            warningIcon  = new ImageIcon(url);
	        }
	
	        url = JScheduleTable.class.getResource("/images/Transparent16.gif");
	        if (url != null) {
	            emptyIcon  = new ImageIcon(url);
	        }
	        
	        url = JScheduleTable.class.getResource("/rentarel/ssi/instrument/images/Collect16.gif");
	        if (url != null) {
	            busyIcon = new ImageIcon(url);
	        }

	        url = JScheduleTable.class.getResource("/images/Check16.gif");
	        if (url != null) {
	            checkIcon = new ImageIcon(url);
	        }
	        
	        ERROR_ICON = errorIcon;
	        WARNING_ICON = warningIcon;
	        EMPTY_ICON = emptyIcon;
	        BUSY_ICON = busyIcon;
	        CHECK_ICON = checkIcon;
	    }
	    
	    /** the model to use to fire events */
	    protected final ScheduleTableModel model;
	    
	    /** table */
	    private final JTable table;
	    
	    /** listeners for changes in warning state */
	    private final HashMap listeners = new HashMap();
	    
	    /**
	     * Creates a status column.
	     * 
	     * @param table	the table using the data
	     * @param model	the model to pull the status from
	     */
	    public StatusColumn(JTable table, final ScheduleTableModel model) {
	        this.table = table;
	        this.model = model;
	    }
	    
	    public boolean isEditable(int row, int column) {
	        return false;
	    }

	    public String getName() {
	        return model.heading("Status");
	    }

	    /** Register to be notified of the need to update when warnings change. */
	    public void scanAdded(final ScanWorkspace scan, final int row) {
	        // register a listener that will be notified when the warnings change 
	        //  and send a table model event to cause the status cell to update
	        ChangeListener l = new ChangeListener() {
	            public void stateChanged(ChangeEvent e) {
	                // The column index is looked up on every event rather than captured, so it
	                // follows the column's current position in the model.
	                int col = model.indexOf(StatusColumn.this);
	                
	                // Fires an update for the single status cell of the row the scan is in now.
	                int current = -1;
	                for (int i = 0; i < model.getRowCount(); i++) {
	                    if (model.getScan(i) == scan) {
	                        current = i;
	                        break;
	                    }
	                }
	                if (current > -1) {
	                    model.fireTableChanged(new TableModelEvent(model, current, current, col));
	                }
	            }
	        };
	        // Each scan holds one entry. Adding the same scan again replaces the map entry, but
	        // the earlier listener stays attached to the warning manager.
	        listeners.put(scan, l);
	        scan.getWarningManager().addChangeListener(l);
	    }

	    /** De-register the change notifications. */
	    public void scanRemoved(ScanWorkspace scan, int row) {
	        ChangeListener l = (ChangeListener) listeners.get(scan);
	        scan.getWarningManager().removeChangeListener(l);
	        listeners.remove(scan);
	    }
	    
	    public Class getColumnClass() {
	        return Icon.class;
	    }
	    
	    public Object getValueAt(int row) {
	        ScanWorkspace rw = model.getScan(row);
	        assert rw != null;
	        
	        WarningSupport warnings = rw.getWarningManager();
	        
	        // Precedence is busy, then done (not editable), then errors, then warnings. A scan
	        // that is neither busy nor done and has no warnings or errors shows no icon.
	        Object value;
	        if (model.getCurrentRow() == row) {
	            value = BUSY_ICON;
	        } else if (!rw.isEditable()) {
	            value = CHECK_ICON;
	        } else if (warnings.hasErrors()) {
	            value = ERROR_ICON;
	        } else if (warnings.hasWarnings()) {
	            value = WARNING_ICON;
	        } else {
	            value = null;
	        }

	        return value;
	    }

	    public void setValueAt(Object value, int row) {
	        // it is not editable, so this should never be called
	        assert false;
	    }
	}
	
}
