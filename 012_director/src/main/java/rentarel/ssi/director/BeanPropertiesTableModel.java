/*
 * Presents one bean's properties as a two-column Swing table, with names on the left and values on
 * the right, and hands all property lookup and conversion to a BeanWrapper. setWrapperAndBean
 * installs the pair and fires a full data change, and from then on the row count comes from the
 * wrapper; with no wrapper the table has zero rows. Edits to the value column are parsed and
 * written back through the wrapper. A failed parse or write is reported in an error dialog
 * parented to the component given at construction.
 */
package rentarel.ssi.director;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.table.DefaultTableModel;

import rentarel.ssi.director.util.BeanWrapper;

public class BeanPropertiesTableModel extends DefaultTableModel
{
	private final JComponent comp;
	private BeanWrapper wrapper = null;
	private Object bean = null;

	public BeanPropertiesTableModel(JComponent comp)
	{
		this.comp = comp;
	}

	public BeanWrapper getWrapper()
	{
		return wrapper;
	}

	public Object getBean()
	{
		return bean;
	}

	public void setWrapperAndBean(BeanWrapper wrapper, Object bean)
	{
		// Wrapper and bean must be both null or both set, and the wrapper must describe exactly
		// the bean's runtime class; this is checked only when assertions are enabled.
		assert (wrapper == null && bean == null) ||
			(wrapper != null && bean != null && wrapper.getBeanClass().equals(bean.getClass()));
		this.wrapper = wrapper;
		this.bean = bean;
		// A full data change makes attached tables re-query the row count and every cell, since a
		// new wrapper may have a different property list.
		fireTableDataChanged();
	}

	public int getColumnCount()
	{
		return 2;
	}

	public String getColumnName(int column)
	{
		if (column == 0)
			return "Property";
		return "Value";
	}

	/**
	 * Every column reports String; JBeanPropertiesTable chooses a Boolean renderer per row itself.
	 */
	public Class getColumnClass(int column)
	{
		return String.class;
	}

	public boolean isCellEditable(int row, int column)
	{
		if (column == 0)
			return false;
		if (wrapper == null)
			return false;
		return wrapper.isPropertyEditable(row);
	}

	public int getRowCount()
	{
		int count = 0;
		if (wrapper != null) count = wrapper.getPropertyCount();
		return count;
	}

	public Object getValueAt(int row, int column)
	{
		// Reads through the wrapper without a null check; the table has no rows when the wrapper
		// is null, so this is only reached once one is installed.
		if (column == 0)
			return wrapper.getPropertyDisplayName(row);
		return wrapper.getPropertyValue(bean, row);
	}

	public void setValueAt(Object value, int row, int column)
	{
		if (column == 0) return;
		// Values for rows the wrapper marks read-only are dropped without any message.
		if (wrapper.isPropertyEditable(row))
		{
			try
			{
				Object parsedValue = wrapper.parsePropertyValue(row, value);
				wrapper.setPropertyValue(bean, row, parsedValue);
			}
			catch (Throwable e)
			{
				// Builds an HTML message, for example 'abc' is an invalid value for the Count
				// property, followed by the exception's message after a blank line when it has
				// one.
				StringBuffer buffer = new StringBuffer("<html>");
				if (value == null)
					buffer.append("null");
				else
				{
					buffer.append("'");
					buffer.append(value);
					buffer.append("'");
				}
				buffer.append(" is an invalid value for the ");
				buffer.append(wrapper.getPropertyDisplayName(row));
				buffer.append(" property.");

				if (e.getMessage() != null)
				{
					buffer.append("<br><br>");
					buffer.append(e.getMessage());
				}
				JOptionPane.showMessageDialog(comp, buffer.toString(), "Bad Value", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
}
