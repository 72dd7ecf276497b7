/*
 * A table over the job queue model that shares the queue's selection model and builds its columns
 * by hand, one per model column. The active column is a fixed 22-pixel column with a blank header.
 * The overrides choose per-cell behaviour: the status cell of a job with errors gets the bad-value
 * renderer, and editors are picked by column. The name column shows the job file's full path as a
 * tooltip.
 */
package rentarel.ssi.director;

import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JComboBox;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import rentarel.ssi.core.swing.table.ComboBoxCellEditor;
import rentarel.ssi.core.swing.table.SmartTableColumnModel;
import rentarel.ssi.director.util.ArrayComboBoxModel;
import rentarel.ssi.director.util.BadValueRenderer;
import rentarel.ssi.director.util.FileCellEditor;
import rentarel.ssi.director.util.JConcurrentProcessTable;

public class JJobQueueTable extends JConcurrentProcessTable {
	private final BadValueRenderer badValueRenderer = new BadValueRenderer(this);
	private final FileCellEditor fileCellEditor = new FileCellEditor();
	/**
	 * One combo box and editor serve every enumerated column; getCellEditor reloads this model
	 * with the column's values before handing out the editor.
	 */
	private final ArrayComboBoxModel comboBoxModel = new ArrayComboBoxModel();
	private final JComboBox comboBox = new JComboBox(comboBoxModel);
	private final ComboBoxCellEditor comboBoxCellEditor = new ComboBoxCellEditor(comboBox);

	public JJobQueueTable(JobQueue jobQueue) {
		super(jobQueue, new SmartTableColumnModel("Job Queue"), jobQueue.getSelectionModel());

		TableColumnModel cm = getColumnModel();
		for (int column = 0; column < jobQueue.getColumnCount(); column++) {
			TableColumn tc;
			// The active column is narrow, has a blank header and cannot be resized.
			if (column == JobInfo.ACTIVE) {
				tc = new TableColumn(column, 22);
				tc.setHeaderValue(" ");
				tc.setMaxWidth(22);
				tc.setResizable(false);
				cm.addColumn(tc);
			} else {
				tc = new TableColumn(column);
				tc.setHeaderValue(jobQueue.getColumnName(column));
				cm.addColumn(tc);
			}
		}

	}

	/**
	 * The viewport asks for at most five rows of height: 12 rows at 16 pixels gives 80 pixels, and
	 * 3 rows gives 48.
	 */
	public Dimension getPreferredScrollableViewportSize() {
		int rows = getRowCount();
		int rowHeight = getRowHeight();
		return new Dimension(100, Math.min(rows, 5) * rowHeight);
	}

	public Dimension getPreferredSize() {
		int rows = getRowCount();
		int rowHeight = getRowHeight();
		// Unlike the viewport size, this covers every row, so the scroll pane can scroll through
		// the whole queue.
		return new Dimension(100, rows * rowHeight);
	}

	public TableCellRenderer getCellRenderer(int row, int column) {
		JobQueue jobQueue = (JobQueue)getModel();
		Job job = jobQueue.getJob(row);

		// Only the status column of a job that has errors is drawn with the bad-value renderer;
		// all other cells use the default renderer.
		if (job.hasErrors() && convertColumnIndexToModel(column) == JobInfo.STATUS)
			return badValueRenderer;
		else
			return super.getCellRenderer(row, column);
	}

	public TableCellEditor getCellEditor(int row, int column) {
		JobQueue jobQueue = (JobQueue)getModel();
		int modelColumn = convertColumnIndexToModel(column);

		// A non-null value list means the column takes one of fixed choices and gets the combo
		// box. Otherwise File columns get the file editor, and anything else falls back to the
		// default editor.
		Object arr[] = jobQueue.getColumnValueEnumeration(modelColumn);
		if (arr != null) {
			comboBoxModel.setArray(arr);
			return comboBoxCellEditor;
		} else {
			Class c = jobQueue.getColumnClass(modelColumn);
			if (c.equals(File.class))
				return fileCellEditor;
		}
		return super.getCellEditor(row, column);
	}

	public String getToolTipText(MouseEvent event) {
		int row = rowAtPoint(event.getPoint());
		int column = columnAtPoint(event.getPoint());

		// The column index is converted to the model index, so the tooltip follows the name column
		// even after columns are reordered. Jobs with no file show no tooltip.
		if (convertColumnIndexToModel(column) == JobInfo.NAME) {
			File file = ((JobQueue)getModel()).getJob(row).getFile();
			if (file != null)
				return file.getAbsolutePath();
		}

		return null;
	}
}
