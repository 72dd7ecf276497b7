/*
 * Shows dewar samples as a four-column Swing table, read from a snapshot copy taken from the
 * proxy. The snapshot is refreshed on change events. Updates run on the event dispatch thread,
 * refreshing either a single row or, for an out-of-range index, the whole table.
 */
package rentarel.ssi.robot.dewar;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

public class DewarTableModel extends AbstractTableModel implements DewarContentsListener {

	private static final int POSITION = 0;
	private static final int STATUS = 1;
	private static final int NAME = 2;
	private static final int BARCODE = 3;
	
	private static final String[] COLUMN_NAMES = { 
		"Position", "Status", "Name", "Barcode" 
	};
	
	private final DewarProxy dewar;
	private DewarContents cachedContents;
	
	/**
	 * Snapshot and registration happen under a read lock, so a proxy write that needs the write
	 * lock waits until registration is done and its change event is not missed.
	 */
	public DewarTableModel(DewarProxy dewar) {
		this.dewar = dewar;
		try {
			dewar.lock(DewarProxy.READ);
			cachedContents = dewar.getDewarContents();
			dewar.addDewarContentsListener(this);
		} finally {
			dewar.unlock(DewarProxy.READ);
		}
	}
	
	public int getColumnCount() {
		return COLUMN_NAMES.length;
	}

	public String getColumnName(int column) {
		return COLUMN_NAMES[column];
	}

	/**
	 * Row count is read from the proxy rather than from cachedContents.
	 */
	public int getRowCount() {
		return dewar.getSampleCount();
	}

	public Object getValueAt(int row, int column) {
		DewarSample sample = cachedContents.getSample(row);
		switch (column) {
		case POSITION:
			return sample.getPosition();
		// A non-empty sample whose mount point is zero or below counts as in the dewar; a mount
		// point of 2 shows as "Mounted (2)".
		case STATUS:
			if (sample.isEmpty()) {
				return "Empty";
			} else if (sample.getMountPoint() <= 0) {
				return "In Dewar";
			} else {
				return "Mounted (" + sample.getMountPoint() + ")";
			}
		case NAME:
			return sample.getName();
		case BARCODE:
			return sample.getBarcode();
		default:
		}
		throw new IndexOutOfBoundsException("DewarTableModel has no column " + column);		
	}
	
	/**
	 * Events arrive on whichever thread changed the proxy; the update runs directly on Swing's
	 * thread or is queued there, so table events fire only on that thread.
	 */
	public void dewarContentsChanged(DewarContentsEvent event) {
		final int index = event.getIndex();
		if (SwingUtilities.isEventDispatchThread()) {
			updateDewarContents(index);
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					updateDewarContents(index);
				}
			});
		}
	}
	
	/**
	 * An index outside 0..size-1, such as the -1 sent after a full contents reply, replaces the
	 * whole snapshot and redraws every row; otherwise only that row is re-read from the proxy.
	 */
	private void updateDewarContents(int index) {
		if (index < 0 || index >= cachedContents.getSampleCount()) {
			cachedContents = dewar.getDewarContents();
			fireTableDataChanged();
			return;
		}
		DewarSample sample = dewar.getSample(index);
		cachedContents.setSample(index, sample);
		fireTableRowsUpdated(index, index);
	}
	
}
