/*
 * Offers a fixed set of file filters in a combo box whose items are the filters' description
 * strings, mapped back to the filter objects.
 */
package rentarel.ssi.dtrek.swing;

import java.util.HashMap;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.filechooser.FileFilter;

public class JFilterCombo extends JComboBox {
	/**
	 * Filters that share a description collapse to the last one given.
	 */
	private final Map descToFilter = new HashMap();
	public JFilterCombo(FileFilter[] filters) {
		if (filters == null)
			throw new IllegalArgumentException();

		String[] args = new String[filters.length];
		for (int i = 0; i < filters.length; i++) {
			args[i] = filters[i].getDescription();
			descToFilter.put(args[i], filters[i]);
		}

		setModel(new DefaultComboBoxModel(args));
		if (filters.length > 0)
			setSelectedFilter(filters[0]);
	}
	public void setSelectedFilter(FileFilter f) {
		// Checked by description, so any filter with a known description is accepted.
		if (!descToFilter.containsKey(f.getDescription()))
			throw new IllegalArgumentException("Filter is not one of the original filters");

		setSelectedItem(f.getDescription());
	}
	public FileFilter getSelectedFilter() {
		String s = (String)getSelectedItem();
		return (s == null) ? null : (FileFilter)descToFilter.get(s);
	}
}
