package rentarel.ssi.corex.singlextal.swing;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.TableModelEvent;

import rentarel.ssi.core.swing.table.ProcessTableModel;
import rentarel.ssi.core.util.Greek;
import rentarel.ssi.corex.instr.Axis;
import rentarel.ssi.corex.instr.GonioConfig;
import rentarel.ssi.corex.instr.GonioType;
import rentarel.ssi.corex.singlextal.Scan;
import rentarel.ssi.corex.singlextal.ScanWorkspace;
import rentarel.ssi.corex.singlextal.ScheduleAdapter;
import rentarel.ssi.corex.singlextal.ScheduleEvent;
import rentarel.ssi.corex.singlextal.ScheduleWorkspace;

/**
 * <b> Comments: </b> The <code>{@link ScheduleTableModel}</code> is used to adapt a
 * <code>{@link ScheduleWorkspace}</code> to a
 * <code>{@link javax.swing.table.TableModel}</code>. Each row is a scan of the schedule
 * and each column is a <code>{@link Column}</code>. Different views of a schedule can be
 * created by controlling the number and type of columns added to the model. The main
 * entry points are:
 * <ul>
 * <li>Editable: {@link #isCellEditable(int, int)}</li>
 * <li>Getting Values: {@link #getValueAt(int, int)} and
 * {@link #getRow(ScanWorkspace)}</li>
 * <li>Setting Values: {@link #setValueAt(Object, int, int)}</li>
 * <li>Adding/Removing New Columns: {@link #addColumn(Column)}/
 * {@link #addColumn(int, Column)} and {@link #removeColumn(int)}</li>
 * <li>Default Columns:
 * <ul>
 * <li>Scan Rot Axis: {@link #addRotAxisColumn(GonioConfig)}</li>
 * <li>Image Width: {@link #addImageWidthColumn()}</li>
 * <li>Image Step: {@link #addImageStepColumn()}</li>
 * <li>Start Angle: {@link #addStartAngleColumn()}</li>
 * <li>End Angle: {@link #addEndAngleColumn()}</li>
 * <li>Number Images: {@link #addNumImagesColumn()}</li>
 * <li>Start Number: {@link #addStartNumberColumn()}</li>
 * <li>Exposure Time: {@link #addExpTimeColumn()}</li>
 * <li>Other Goniometer Axes: {@link #addGonioColumns(GonioConfig, GonioConfig)}</li>
 * </ul></ul>
 */
public class ScheduleTableModel extends ProcessTableModel {
	/**
	 * Rows are read straight from this workspace, so row i of the table is always scan i of the
	 * schedule.
	 */
	private final ScheduleWorkspace scheduleWorkspace;
	/**
	 * List order is the table's column order; getColumn, indexOf and fireChanged all turn a column
	 * into its index through this list.
	 */
	protected final java.util.List columns = new ArrayList();
	/**
	 * A row counts as done only while its entry holds a non-null value.
	 */
	private final HashMap done = new HashMap();

	public ScheduleTableModel(ScheduleWorkspace sWS, GonioConfig crystalConfig, GonioConfig detectorConfig) {
		scheduleWorkspace = sWS;
		// The listener keeps the base row list and each column's property listeners in step with
		// scans that are inserted into or removed from the workspace later.
		scheduleWorkspace.addScheduleListener(new ScheduleAdapter() {
			public void scanInserted(ScheduleEvent e) {
				int i = e.getIndex();
				ScheduleTableModel.super.add(i, scheduleWorkspace.get(e.getScan()));
				ScanWorkspace scan = scheduleWorkspace.get(e.getScan());
				notifyColumnsOfAdd(i, scan);
			}
		
			// This runs before the scan leaves the workspace, so getScan(i) still returns it and
			// the columns can detach their listeners; once scanRemoved fires the scan is gone.
			public void scanRemoving(ScheduleEvent e) {
				int i = e.getIndex();
				ScanWorkspace scanWS = getScan(i);
				notifyColumnsOfRemove(i, scanWS);
			}

			public void scanRemoved(ScheduleEvent e) {
				int i = e.getIndex();
				// Goes to the superclass directly because this class's removeRow always throws.
				ScheduleTableModel.super.removeRow(i);
			}
		});
		initColumns(crystalConfig, detectorConfig);
	}

	/**
	 * The default set of <code>Column</code>s created by the table model.
	 */
	private void initColumns(GonioConfig crystalConfig, GonioConfig detectorConfig) {
		// The call order here is the left-to-right column order: rotation axis, image width, image
		// step, start and end angle, image count, start number, exposure time, then goniometer
		// axes.
		addRotAxisColumn(crystalConfig);
		addImageWidthColumn();
		addImageStepColumn();
		addStartAngleColumn();
		addEndAngleColumn();
		addNumImagesColumn();
		addStartNumberColumn();
		addExpTimeColumn();
		addGonioColumns(crystalConfig,detectorConfig);

		// Add each Scan to the model to propagate it
		for (int i = 0; i < scheduleWorkspace.size(); i++) {
            ScanWorkspace scanWS = scheduleWorkspace.get(i);
            // Scans already in the workspace when the model is built get no scanInserted event, so
            // each one is added and announced to the columns here.
            super.add(scanWS);
            notifyColumnsOfAdd(i, scanWS);
		}
	}

	/**
	 * Lets the user choose which crystal axis a scan rotates; only added when more than one ROT
	 * axis can move.
	 */
	private class RotAxisColumn extends AbstractColumn {

		public RotAxisColumn() {
			super(heading("Rot", "axis"), ScheduleTableModel.this, true, "rotAxis");
		}

		public Object getValueAt(int row) {
			return getScan(row).getRotAxis();
		}

		public void setValueAt(Object value, int row) {
			getScan(row).setRotAxis((Axis) value);
		}

		protected void fireChanged(int row) {
			// The axis columns show "----" for the rotation axis, so the whole row refreshes.
			fireTableRowsUpdated(row, row);
		}

		public Class getColumnClass() {
			return Axis.class;
		}
	}

	/**
	 * Crystal axes get columns only when more than one can move; every moveable detector axis
	 * always gets a column.
	 */
	protected final void addGonioColumns(GonioConfig crystalConfig, GonioConfig detectorConfig) {
		Axis[] crystalAxes = crystalConfig.getMoveableAxes();
		if (crystalAxes.length > 1) // There is more than one moveable axis
			for (int i = 0; i < crystalAxes.length; i++) {
				columns.add(new AxisColumn(crystalAxes[i], GonioType.CRYSTAL));
			}

		Axis[] detectorAxes = detectorConfig.getMoveableAxes();
		for (int i = 0; i < detectorAxes.length; i++) {
			columns.add(new AxisColumn(detectorAxes[i], GonioType.DETECTOR));
		}
	}

	protected final void addExpTimeColumn() {
		columns.add(new ExpTimeColumn(heading("Exp", "time")));
	}

	protected final void addNumImagesColumn() {
		columns.add(new NumImagesColumn(heading("Num", "images")));
	}

	protected final void addStartNumberColumn() {
		columns.add(new DefaultColumn(heading("Start", "number"), this, "startImageNumber"));
	}

	protected final void addEndAngleColumn() {
		columns.add(new DefaultColumn(heading("End", "angle"), this, "endAngle"));
	}

	protected final void addStartAngleColumn() {
		columns.add(new DefaultColumn(heading("Start", "angle"), this, "startAngle"));
	}

	protected final void addImageWidthColumn() {
		columns.add(new DefaultColumn(heading("Image", "width"), this, "imageWidth"));
	}

	protected final void addImageStepColumn() {
		columns.add(new DefaultColumn(heading("Image", "step"), this, "imageStep"));
	}

	protected final void addRotAxisColumn(GonioConfig crystalConfig) {
		Axis[] crystalAxes = crystalConfig.getMoveableAxes(Axis.ROT);
		if (crystalAxes.length > 1) // There is more than one moveable axis
			columns.add(new RotAxisColumn());
	}

	private void notifyColumnsOfAdd(int index, ScanWorkspace s) {
		// Notify all columns that a Scan has been added
		Iterator finished = columns.iterator();
		while (finished.hasNext()) {
			((Column) finished.next()).scanAdded(s, index);
		}
	}

	private void notifyColumnsOfRemove(int index, ScanWorkspace s) {
		// Notify all columns that a Scan is being removed
		Iterator finished = columns.iterator();
		while (finished.hasNext()) {
			((Column) finished.next()).scanRemoved(s, index);
		}
	}

	/**
	 * Adds the specified column to the end of this model.
	 * 
	 * @param column the column to add
	 */
	public void addColumn(ScheduleTableModel.Column column) {
		// -1 means append, as handled by addColumn(int, Column).
		addColumn(-1, column);
	}

	/**
	 * Adds the specified column to the specified slot in this model.
	 * 
	 * @param index the index in the columns list to place this column
	 * @param column the column to add
	 */
	public void addColumn(int index, Column column) {
		// Any index other than -1 goes to List.add, so it must lie between 0 and the current
		// column count.
		if (index == -1)
			columns.add(column);
		else
			columns.add(index, column);

		// Notify the column of all Scans already in the model
		for (int i = 0; i < scheduleWorkspace.size(); i++) {
			// A column added after scans exist would otherwise have no listeners on them, and its
			// cells would not refresh when those scans change.
			column.scanAdded(scheduleWorkspace.get(i), i);
		}
		fireTableStructureChanged();
	}

	/**
	 * Removes the column at the specified slot.
	 * 
	 * @param i index of the column to be removed
	 */
	public void removeColumn(int i) {
		Column col = (Column) columns.remove(i);
		// Detaches the column's listeners from every scan so the removed column receives no more
		// change events.
		for (int j = 0; j < scheduleWorkspace.size(); j++) {
			col.scanRemoved(scheduleWorkspace.get(j), j);
		}
		fireTableStructureChanged();
	}

	protected void clearColumns() {
		// Always removes index 0 until the list is empty, firing one structure change per column.
		while (columns.size() > 0) {
			removeColumn(0);
		}
	}

	public int indexOf(Column c) {
		return columns.indexOf(c);
	}

	public String heading(String s) {
		// The leading <br> puts a one-word heading on the second line, level with the second line
		// of two-line headings.
		return "<html><div align=\"center\"><br>" + s + "</div></html>";
	}

	public String heading(String s1, String s2) {
		return "<html><div align=\"center\">" + s1 + "<br>" + s2 + "</div></html>";
	}

	public Class getColumnClass(int columnIndex) {
		return getColumn(columnIndex).getColumnClass();
	}

	public ScanWorkspace getScan(int row) {
		return scheduleWorkspace.get(row);
	}

	public ScanWorkspace getNextScan() {
		if (hasNext()) { return getScan(getNextRow()); }
		return null;
	}

	public int getRow(ScanWorkspace scan) {
		return scheduleWorkspace.indexOf(scan);
	}

	public int getRowCount() {
		return scheduleWorkspace.size();
	}

	public int getColumnCount() {
		return columns.size();
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		return getColumn(columnIndex).getValueAt(rowIndex);
	}

	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// A cell is editable only when both its scan and its column allow it.
		if (getScan(rowIndex).isEditable()) { return getColumn(columnIndex).isEditable(rowIndex, columnIndex); }
		return false;
	}

	private Column getColumn(int index) {
		return (Column) columns.get(index);
	}

	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		getColumn(columnIndex).setValueAt(value, rowIndex);
		// Refreshes just the edited cell.
		fireTableChanged(new TableModelEvent(this, rowIndex, rowIndex, columnIndex));
	}

	public String getColumnName(int column) {
		return getColumn(column).getName();
	}

	protected Object createRow(int index) {
		// Rows come only from the workspace, never from the base class.
		throw new UnsupportedOperationException();
	}

	protected boolean isRowDone(Object row) {
		return done.get(row) != null;
	}

	protected void setRowDone(Object row, boolean done) {
		// Clearing stores null instead of removing the entry; isRowDone reads null as not done
		// either way.
		if (done)
			this.done.put(row, new Object());
		else
			this.done.put(row, null);
	}

	public void insertRow(int row) {
		// Rows follow the workspace; changing it triggers the listener, which updates this model.
		throw new UnsupportedOperationException("Work on the ScheduleWorkspace rather than this model");
	}

	public void removeRow(int row) {
		throw new UnsupportedOperationException("Work on the ScheduleWorkspace rather than this model");
	}

	// subclasses to implement Columns
	// for each scan
	private class AxisColumn extends ScheduleTableModel.AbstractColumn {
		private final GonioType type;

		private final Axis axis;

		/**
		 * The heading shows the axis name in Greek letters; the bound property is the scan
		 * property for that axis on this goniometer type.
		 */
		public AxisColumn(Axis a, GonioType type) {
			super(heading(Greek.englishToGreek(a.getName())), ScheduleTableModel.this, true, Scan.getPropertyName(type,
					a));

			this.type = type;
			this.axis = a;
		}

		public Object getValueAt(int row) {
			// Axes are compared by identity. A scan's own rotation axis shows "----" in place of a
			// value and cannot be edited here.
			if (getScan(row).getRotAxis() != axis) { return getScan(row).getProperty(property); }
			return "----";
		}

		public void setValueAt(Object value, int row) {
			getScan(row).setProperty(property, value);

		}

		public boolean isEditable(int row, int column) {
			return getScan(row).getRotAxis() != axis;
		}
	}

	private class ExpTimeColumn extends ScheduleTableModel.DefaultColumn {
		public ExpTimeColumn(String name) {
			super(name, ScheduleTableModel.this, "expTime", true);
		}

		public Object getValueAt(int row) {
			try {
				// Converts the stored exposure time to display units; a value that does not parse
				// is shown as stored.
				return ExpTimeUnits.modelToGui(getScan(row).getProperty(property));
			}
			catch (NumberFormatException e) {
				return getScan(row).getProperty(property);
			}
		}

		public void setValueAt(Object value, int row) {
			try {
				// Any value is parsed from its toString form and stored as a String in model
				// units; input that does not parse is stored unchanged.
				double modelExpTime = ExpTimeUnits.guiToModel(Double.parseDouble(value.toString()));
				getScan(row).setProperty(property, String.valueOf(modelExpTime));
			}
			catch (NumberFormatException e) {
				getScan(row).setProperty(property, value);
			}
		}
	}

	public static class DefaultColumn extends ScheduleTableModel.AbstractColumn {
		public DefaultColumn(String name, ScheduleTableModel tableModel, String property) {
			this(name, tableModel, property, true);
		}

		public DefaultColumn(String name, ScheduleTableModel tableModel, String property, boolean editable) {
			super(name, tableModel, editable, property);
		}

		public Object getValueAt(int row) {
			// The assert only runs when assertions are enabled with -ea.
			assert model.getScan(row) != null : "Scan for row " + row + " is null in table model";
			return model.getScan(row).getProperty(property);
		}

		public void setValueAt(Object value, int row) {
			model.getScan(row).setProperty(property, value);
		}
	}

	/**
	 * Shows the scan's image count; also listens for startImageNumber changes so the row repaints
	 * when the start number changes.
	 */
	private class NumImagesColumn extends DefaultColumn {

		public NumImagesColumn(String name) {
			super(name, ScheduleTableModel.this, "numberImages", true);
		}

		public Object getValueAt(int row) {
			ScanWorkspace scan = getScan(row);
			try {
				Integer numImages = new Integer(scan.getNumImages());
				Integer startImageNum = new Integer(scan.getStartImageNumber());
				Integer endImageNum = new Integer(startImageNum.intValue() + numImages.intValue() - 1);

				return numImages;

			}
			catch (NumberFormatException ex) {
				// can't figure out the numImages right now so just show the raw
				// value direct from the property
				return scan.getNumImages();
			}

		}

		public void scanAdded(ScanWorkspace scan, int index) {
			super.scanAdded(scan, index);
			scan.addPropertyChangeListener("startImageNumber", scanListener);
		}

		public void scanRemoved(ScanWorkspace scan, int index) {
			super.scanRemoved(scan, index);
			// Must remove exactly the extra listener added in scanAdded, or the scan keeps a
			// reference to this column.
			scan.removePropertyChangeListener("startImageNumber", scanListener);
		}

	}

	public abstract static class AbstractColumn implements ScheduleTableModel.Column {
		final String name;

		protected final ScheduleTableModel model;

		final boolean editable;

		protected final String property;

		/**
		 * One listener per column is shared by all scans; it finds the row from the event source
		 * at fire time, so rows shifted by inserts or removals still repaint correctly.
		 */
		protected final PropertyChangeListener scanListener = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				fireChanged(model.getRow((ScanWorkspace) evt.getSource()));
			}
		};

		public AbstractColumn(String name, ScheduleTableModel tableModel, boolean editable, String property) {
			this.name = name;
			this.model = tableModel;
			this.editable = editable;
			this.property = property;
		}

		public boolean isEditable(int row, int column) {
			return editable;
		}

		public String getName() {
			return name;
		}

		protected void fireChanged(int row) {
			// The column index is looked up on each event because columns can be added or removed
			// after this listener is attached.
			int columnNumber = model.columns.indexOf(this);
			model.fireTableChanged(new TableModelEvent(model, row, row, columnNumber));
		}

		public void scanAdded(ScanWorkspace scan, int index) {
			scan.addPropertyChangeListener(property, scanListener);
		}

		public void scanRemoved(ScanWorkspace scan, int index) {
			scan.removePropertyChangeListener(property, scanListener);
		}

		public Class getColumnClass() {
			return Object.class;
		}

		public abstract Object getValueAt(int row);

		public abstract void setValueAt(Object value, int row);
	}

	/**
	 * A column receives scanAdded and scanRemoved for every scan in the model and must attach or
	 * detach its property listeners there.
	 */
	public interface Column {

		public boolean isEditable(int row, int column);

		public String getName();

		public void scanAdded(ScanWorkspace scan, int index);

		public void scanRemoved(ScanWorkspace scan, int index);

		public Class getColumnClass();

		public Object getValueAt(int row);

		public void setValueAt(Object value, int row);

	}

}
