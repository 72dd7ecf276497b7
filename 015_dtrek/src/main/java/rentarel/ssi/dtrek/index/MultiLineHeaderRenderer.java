/*
 * A JList serves as the renderer, showing one list row per header line, centred and styled with
 * the look and feel's header colours and border. One instance can be shared by every column,
 * because each call replaces the font and list data before returning itself.
 */
package rentarel.ssi.dtrek.index;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedList;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

/**
 * Render each line of the table header by splitting it at
 * newline characters.
 */
public class MultiLineHeaderRenderer extends JList implements TableCellRenderer {
	public MultiLineHeaderRenderer() {
		setOpaque(true);
		setForeground(UIManager.getColor("TableHeader.foreground"));
		setBackground(UIManager.getColor("TableHeader.background"));
		setBorder(UIManager.getBorder("TableHeader.cellBorder"));
		ListCellRenderer r=getCellRenderer();
		((JLabel)r).setHorizontalAlignment(SwingConstants.CENTER);
		setCellRenderer(r);
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		setFont(table.getFont());
		// A null header becomes an empty string, which yields no lines and so an empty list.
		// Example: "\nNumber" reads as the two lines "" and "Number".
		String text=value==null?"":value.toString();
		BufferedReader reader=new BufferedReader(new StringReader(text));
		LinkedList l=new LinkedList();
		try {
			String s;
			while ((s=reader.readLine())!=null) {
				l.add(s);
			}
		}
		catch (IOException infallible) {
			// Reading from a StringReader that is still open does not throw, so this branch is not
			// expected to run.
			assert false;
		}
		setListData(l.toArray());
		return this;
	}
}
