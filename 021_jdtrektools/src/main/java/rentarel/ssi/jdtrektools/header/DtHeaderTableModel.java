package rentarel.ssi.jdtrektools.header;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

import org.apache.log4j.Logger;

import rentarel.ssi.jdtrektools.DtFormatException;
import rentarel.ssi.jdtrektools.DtHeader;

/**
 * Simple utility class designed to provide the ability to easily 'attach' a
 * DtHeader to a JTable of some kind.  NOTE: Because the underlying header has a
 * collection of properties this class will listen for changes in the individual
 * properties and notify through the model.
 */
public class DtHeaderTableModel extends AbstractTableModel implements PropertyChangeListener {
	/**
	 *	Model whose value column can be edited; edits are written back to the header.
	 */
	private static class EditableModel extends DtHeaderTableModel {
		/**
		 * Only column 1 (the value) is editable. Rows index the key array fixed at construction.
		 */
		public EditableModel(DtHeader h) { super(h); }
		public EditableModel(DtHeader h, String filter) { super(h,filter); }
		public boolean isCellEditable(int row, int col) { return col == 1; }
        public void setValueAt(Object value, int row, int col) {
            // A null value throws NullPointerException here. The header always receives the
            // value's string form.
            super.header.put(super.keys[row],value.toString());
        }
	}
	/** The header we use for all interaction with keys */
	private final DtHeader header;
	/** The keys - restricted to those that meet the regex */
	private final String[] keys;
	/** Maps  key -> Integer that represents the index position in the model */
	private final Map idxMap = new HashMap();
	
	/**
	 * Creates the model associated with a given DtHeader.  This model will
	 * display all the keys from the header.
	 * 
	 * @param h	the header
	 */
	public DtHeaderTableModel(DtHeader h) {
		this(h, ".*");
	}
	
	/**
	 * Creates the model associated with a given DtHeader.  This model will
	 * display only the keys from the header meeting the given filter
	 * (regular expression) pattern.
	 * 
	 * @param h	the header
	 * @param filter	the regular expression
	 */
	public DtHeaderTableModel(DtHeader h, String filter) {
		// If the filter fails to compile, the empty pattern is used. Because matches() needs a
		// whole-key match, that shows no rows unless a key is empty.
		Pattern filterPat = Pattern.compile("");
		try { // if this is a bad expression fall back to the empty pattern
			filterPat = Pattern.compile(filter);
		} catch (PatternSyntaxException pse) {}
		this.header = h;
        Set allKeys = h.keySet();
		List display = new ArrayList(allKeys.size());
        for (Iterator it = allKeys.iterator(); it.hasNext();) {
			String key = (String)it.next();
			// The whole key must match, so the filter "DETECTOR" shows nothing and "DETECTOR.*" is
			// needed.
			if (filterPat.matcher(key).matches()) display.add(key);
		}
		// The row set is a snapshot. Keys added to the header later get no row, and their change
		// events are logged as unknown.
		this.keys = (String[])display.toArray(new String[display.size()]);
		for (int i=0; i<keys.length; i++) idxMap.put(keys[i],new Integer(i));
        // Registered last, so propertyChange never sees a partly filled idxMap. From here on the
        // header holds a reference to this model.
        h.addPropertyChangeListener(this);
	}
	
	/**
	 * Part of the AbstractTableModel API.
	 */
	public int getRowCount() { return this.keys.length; }
	/**
	 * Part of the AbstractTableModel API.
	 */
	public int getColumnCount() { return 2; }
	
	/**
	 * Part of the standard AbstractTableModel API.
	 * @param rowIndex - the row
	 * @param columnIndex - the column
	 * @return the object to be placed in the associated cell
	 */
	public Object getValueAt(int rowIndex, int columnIndex) {
	    if (columnIndex == 0) {
	        return this.keys[rowIndex];
	    } else {
	        try {
                return this.header.get(this.keys[rowIndex]);
            } catch (DtFormatException e) {
                // Wrapped because getValueAt cannot declare the checked DtFormatException.
                throw new RuntimeException(e);
            }
	    }
	}
	
	/**
	 * Part of the standard AbstractTableModel API.
	 */
	public String getColumnName(int column) {
		if (column==0) {
			return "Key";
		} else {
			return "Value";
		}
	}

	/**
	 *	This method provides for models that we can edit - i.e. those that allow
	 *  the user to set values.  These binding will allow us to properly write
	 *  back changes.
	 */
	public static DtHeaderTableModel createEditable(DtHeader h) {
		return new EditableModel(h);
	}

	/**
	 * This method provides for models that allow the user to edit the values
	 * stored in a given header.  The edit ability is tied to the keys displayed
	 * according to the given regular expression filter.
	 * 
	 * @param h the header
	 * @param filter the regular expression
	 * @return the editable model
	 */
	public static DtHeaderTableModel createEditable(DtHeader h, String filter) {
		return new EditableModel(h,filter);
	}

	/**
	 *	Required for implementation of PropertyChangeListener.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		String propName = evt.getPropertyName();
		// The property name is taken as the header key. Keys excluded by the filter have no entry
		// and land in the warning branch.
		Integer rowOfEl = (Integer)idxMap.get(propName);
		if (rowOfEl != null) {
			int row = rowOfEl.intValue();
			// only the value column of that row changed
			fireTableChanged(new TableModelEvent(this, row, row, 1));
		} else {
			// In a filtered model, this warning fires for every change to a key outside the
			// filter.
			Logger.getLogger(DtHeaderTableModel.class).warn(propName + " not a known key in this table");
		}
	}
}
