/*
 * Persists column widths and visual order in Preferences, keyed by model index as width<n> and
 * pos<n>. Construction loads both lists through restoreColumnData. addColumn applies a saved width
 * and slides the column left into its saved position, while moveColumn and width property changes
 * write values back.
 */
package rentarel.ssi.core.swing.table;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.prefs.Preferences;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

public class SmartTableColumnModel extends DefaultTableColumnModel {
	
	private static final int MAX_COL_WIDTH = 5000;
	
	private ArrayList widthList, posList;
	private Preferences prefs;

    public SmartTableColumnModel(String key) {
		super();
		if (key == null) {
			throw new IllegalArgumentException();
		}
		prefs = Preferences.userNodeForPackage(getClass()).node("TableColumns").node(key);
		restoreColumnData();
    }
	
	public SmartTableColumnModel(Preferences prefs) {
		super();
		if (prefs == null) {
			throw new IllegalArgumentException();
		}
		this.prefs = prefs.node("TableColumns");
		restoreColumnData();
	}
	
	public void setPreferences(String key) {
		prefs = Preferences.userNodeForPackage(getClass()).node("TableColumns").node(key);
		restoreColumnData();
	}
	
	public void addColumn(TableColumn aColumn) {
		int columnIndex = aColumn.getModelIndex();
		if (columnIndex < widthList.size()) {

            aColumn.setPreferredWidth( ((Integer)widthList.get(columnIndex)).intValue() );

		} else {
			// A column with no saved width has its current width stored and its model index saved
			// as its position.
			saveColumnData(aColumn, columnIndex);
		}
		super.addColumn(aColumn);
		if (columnIndex < posList.size()) {
			// note that the swapping starts from the end, so that the
			//   top of the array will contain the final positions.
			int i = getColumnCount() - 1;
			// The new column starts last and is swapped left while its saved position is below its
			// left neighbour's; super.moveColumn skips the save done in the override. Saved
			// positions 2 then 0 put model column 1 first.
			while (i > 0) {
				int theirPos = ((Integer)posList.get(columnIndex)).intValue();
				int prevPos = ((Integer)posList.get(getColumn(i-1).getModelIndex())).intValue();
				if (theirPos >= prevPos) return;
				super.moveColumn(i--, i);
			}
		} else {
			return;
		}
	}
	
	public void moveColumn(int oldVisPos, int newVisPos) {
		super.moveColumn (oldVisPos, newVisPos);
		// Equal indices change nothing, so no preferences are written.
		if (oldVisPos != newVisPos) {
			saveColumnData();
		}
	}
	
	public void propertyChange(PropertyChangeEvent event) {
		// if one of our columns changed width, make a note of that.
		if (event.getPropertyName().equals("width")) {
			Object obj = event.getSource();
			if (obj instanceof TableColumn) {
				TableColumn changedCol = (TableColumn) obj;
				// A width change records the width and current view index of the matching column.
				for (int i=0; i < tableColumns.size(); i++) {
				    TableColumn aCol = tableColumns.get(i);
				    if (aCol.equals(changedCol)) {
				    	saveColumnData(changedCol, i);
				    }
				}
			}
		}
		super.propertyChange(event);
		
	}

	protected final void restoreColumnData() {
		int index;
		// Load the widths.
		widthList = new ArrayList();
		index = 0;
		while (true) {
			int width = prefs.getInt("width"+index,  -1);
			// Loading stops at the first missing index or at a width outside 0..5000; with width0
			// and width2 saved but no width1, only width0 is restored.
			if (width < 0 || width > MAX_COL_WIDTH) {
				break;
			}
			widthList.add(index, new Integer(width));
			index++;
		}
		// Now get the position data
		posList = new ArrayList();
		index = 0;
		while (true) {
			int pos = prefs.getInt("pos"+index,  -1);
			if (pos < 0) {
				break;
			}
			posList.add(index, new Integer(pos));
			index++;
		}
	}
	
	protected final void saveColumnData() {
		for (int i=0; i < getColumnCount(); i++) {
		    saveColumnData(getColumn(i), i);
		}
	}
	
	protected final void saveColumnData(TableColumn col, int visPos) {
		prefs.putInt("width"+col.getModelIndex(), col.getWidth());
		prefs.putInt("pos"+col.getModelIndex(), visPos);
	}
}
