/*
 * A bean property table that picks an editor and a renderer for each row from the property type
 * the model's BeanWrapper reports. Boolean properties get the table's check box editor and
 * renderer, and File properties get a file editor. Properties with a list of allowed values get a
 * shared combo box, and all others a text field. Each editor is created once with the table and
 * reused for every row.
 */
package rentarel.ssi.director;

import java.io.File;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import rentarel.ssi.core.swing.table.ComboBoxCellEditor;
import rentarel.ssi.director.util.ArrayComboBoxModel;
import rentarel.ssi.director.util.BeanWrapper;
import rentarel.ssi.director.util.FileCellEditor;

public class JBeanPropertiesTable extends JTable
{
	private final BeanPropertiesTableModel model;
	private final JTextField textField = new JTextField();
	private final TableCellEditor textCellEditor = new DefaultCellEditor(textField);
	private final ArrayComboBoxModel comboBoxModel = new ArrayComboBoxModel();
	private final JComboBox comboBox = new JComboBox(comboBoxModel);
	private final ComboBoxCellEditor comboBoxCellEditor = new ComboBoxCellEditor(comboBox);
	private final FileCellEditor fileCellEditor = new FileCellEditor();

	public JBeanPropertiesTable(BeanPropertiesTableModel model)
	{
		super(model);
		this.model = model;
	}

	/**
	 * Assumes a wrapper is installed, which holds because the model has no rows without one; the
	 * type checks come before the value list, so a Boolean or File property never gets the combo
	 * box.
	 */
	public TableCellEditor getCellEditor(int row, int column)
	{
		BeanWrapper wrapper = model.getWrapper();
		if (wrapper.getPropertyType(row).equals(Boolean.class))
			return getDefaultEditor(Boolean.class);
		else if (wrapper.getPropertyType(row).equals(File.class))
			return fileCellEditor;
		String[] array = wrapper.getPropertyEnumeration(model.getBean(), row);
		if (array != null)
		{
			// The single combo box is refilled with this row's choices each time editing starts,
			// so the choices follow the bean's current state.
			comboBoxModel.setArray(array);
			return comboBoxCellEditor;
		}
		return textCellEditor;
	}

	public TableCellRenderer getCellRenderer(int row, int column)
	{
		// The name column always renders as text; only Boolean values in the value column get the
		// check box renderer.
		if (column == 0)
			return getDefaultRenderer(String.class);
		else if (model.getWrapper().getPropertyType(row).equals(Boolean.class))
			return getDefaultRenderer(Boolean.class);
		else
			return getDefaultRenderer(String.class);
	}
}
