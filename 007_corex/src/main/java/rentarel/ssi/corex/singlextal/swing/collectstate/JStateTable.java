package rentarel.ssi.corex.singlextal.swing.collectstate;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import rentarel.ssi.corex.singlextal.CollectionEvent;
import rentarel.ssi.corex.singlextal.CollectionListener;
import rentarel.ssi.corex.singlextal.Instrument;
import rentarel.ssi.corex.singlextal.Scan;
import rentarel.ssi.corex.singlextal.ScanWorkspace;
import rentarel.ssi.corex.singlextal.ScheduleEvent;
import rentarel.ssi.corex.singlextal.ScheduleWorkspace;
import rentarel.ssi.corex.singlextal.swing.JScheduleTable;

/**
 * Display the schedule table. Allow the user to select a scan from the
 * table to view data collection status and scan parameters.
 *
 */
class JStateTable extends JScheduleTable {
	final private Instrument instrument; //Fields to access device to get status.
	/**
	 * Keys are Scan objects. Each state change puts a new ScanState in place of the old one.
	 */
	final private Map scanStates = new HashMap(); //Maps scans to ScanState objects.
	
	/**
	 * Create a new JStateTable.
	 * @param instrument instrument whose collection is shown
	 */
	public JStateTable(final Instrument instrument) {
		// instrument is dereferenced here, so it must be non-null.
		super(instrument.getCrysGonio().getGonioConfig(), instrument.getDetGonio().getGonioConfig());
	
		this.instrument = instrument;
		// Field initializers run after super() and before this line, so collectionListener is
		// already set although it is declared at the end.
		instrument.addCollectionListener(collectionListener);
		 
		//Add a popup.
		addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent ev) {
				//Look for a double click.
				if (ev.getClickCount() == 2) {
					int row = rowAtPoint(ev.getPoint());
					showScan(row); //Show viewer.
				}
			}

			public void mouseEntered (MouseEvent ev) {}

			public void mouseExited (MouseEvent ev) {}

			// Platforms differ on whether press or release is the popup trigger, so both are
			// checked.
			public void mousePressed (MouseEvent ev) {
				menu(ev);
			}
			public void mouseReleased (MouseEvent ev) {
				menu(ev);
			}
		});
		
		
		//Create a popup menu that will show for this table.
		menu = new JPopupMenu();
		
		//Show Action.
		JMenuItem state = new JMenuItem(new ScanStateAction(JStateTable.this));
		menu.add(state);
		
		JMenuItem recollect = new JMenuItem(new ScanRecollectAction(this, instrument));
		menu.add(recollect);
		
		JMenuItem remove = new JMenuItem(new ScanRemoveAction(this, instrument));
		menu.add(remove);
		
	}

	private void menu(MouseEvent ev) {
		//Show menu on a popup trigger (such as a right mouse click).
		if (ev.isPopupTrigger()) {
			int row = rowAtPoint(ev.getPoint());
			
			//Select the row at the mouse point.
			getSelectionModel().setSelectionInterval(row, row);
			
			menu.pack();
			menu.show(this, ev.getX(), ev.getY());
		}
	}
	
	/**
	 * Return the currently selected scan state or null if nothing is selected.
	 */
	public ScanState getSelectedState() {
		// Returns null for no selection, for several selected rows, or when the scan never got a
		// state.
		ScanWorkspace[] selScans = getSelectedScans();
		if(selScans.length != 1)
			return null;
		return (ScanState) scanStates.get(selScans[0].getScan());
	}

	/**
	 * Show the scan at the specified row.
	 * @param row to show as a valid index in the table model.
	 */
	private void showScan(int row) {}
	
	public void setWorkspace(ScheduleWorkspace ws) {
		super.setWorkspace(ws);
		//Add the status icon.
		tableModel.removeColumn(0);
		// The inherited first column is swapped for a status column that shows collection state.
		StatusColumn statusColumn =
			new StatusColumn(this, tableModel) {
				// The current row shows busy and rows above it show done. With no current row,
				// rows above the next row show done.
				public Object getValueAt(int row) {
					if (model.getCurrentRow() == row) //Collecting the row.
						return BUSY_ICON;
					else if (model.hasCurrent() && model.getCurrentRow() > row) //Completed collecting the row.
						return getDoneIcon(row);
					else if (model.getNextRow() > row) { //Showed that the row is _about_ to start collecting.
						return getDoneIcon(row);
						}
					else
						return null;
				}
				public Icon getDoneIcon(int row) {
					if (JStateTable.this.getStatus(model.getScan(row).getScan()).isComplete()) {
						return CHECK_ICON;
					}
					else {
						return WARNING_ICON;
					}
				}
			};

		//Column properties:
		tableModel.addColumn(0, statusColumn);
	}
	
	//Returns the state of a scan.
	private ScanState getStatus(Scan scan) {
		return (ScanState) scanStates.get(scan);
	}

	
	/**
	 * Selection is left unchanged when rows are inserted or removed.
	 */
	protected void updateSelOnInsertion(ScheduleEvent ev) {}
	protected void updateSelOnRemoval(ScheduleEvent ev) {}
	
	public String getToolTipText(MouseEvent e) {
		java.awt.Point p = e.getPoint();
		int row = rowAtPoint(p);
		ScanWorkspace w = tableModel.getScan(row);
		if( w != null )
		{
			ScanState ss = (ScanState) scanStates.get(w.getScan());
			if( ss != null )
				return(ss.toString());
		}
				
		return super.getToolTipText(e);
	}
		
	private class CollectListener implements CollectionListener {
		public void scanQueued(CollectionEvent ev) {
			scanStates.put(ev.getScan(), ScanState.createQueued(ev.getScan()));
		}

		public void scanDequeued(CollectionEvent ev) {}

		public void scanCollecting(CollectionEvent ev) {
			Scan scan = ev.getScan();
			ScanState state = ScanState.createCollecting(scan, new Integer(0));
			scanStates.put(scan, state);
		}
		
		public void scanCollected(CollectionEvent ev) {
			// An incomplete scan records how many images were taken. Example: start 10 and last
			// image 12 gives 3. An image number before the start is clamped to 0.
			if(ev.isComplete()) {
				Scan scan = ev.getScan();
				ScanState state = ScanState.createComplete(scan, (ScanState) scanStates.get(scan));
				scanStates.put(scan, state);
			}
			else {
				Scan scan = ev.getScan();
				int numCol = ev.getImageNumber() - scan.getStartImageNumber().intValue() + 1;
				numCol = Math.max(0, numCol);
				ScanState state = ScanState.createIncomplete(scan, new Integer(numCol), (ScanState) scanStates.get(scan));
				scanStates.put(scan, state);
			}
		}
		
		public void imageCollected(CollectionEvent ev) {
			Scan scan = ev.getScan();
			int numCol = ev.getImageNumber() - scan.getStartImageNumber().intValue() + 1;

			// Only scans that already have a state are updated, so images for unknown scans are
			// ignored.
			ScanState collecting = (ScanState) scanStates.get(scan);
			if (collecting != null) {
				collecting = ScanState.updateCollecting(scan, new Integer(numCol), collecting);
				scanStates.put(scan, collecting);
			}
		}
		
		public void collectionUpdate(CollectionEvent ev) {}
			
	}
	private final CollectionListener collectionListener = new CollectListener();
	private final JPopupMenu menu;
}
