/*
 * Edits table cells with a supplied JComboBox: getTableCellEditorComponent selects the cell's
 * value and sets the editing flag, and pressing Enter, or the popup closing, stops editing so the
 * table reads the selected item. Mouse events start editing only on a double click. A main method
 * shows it on the provider column of a small table.
 */
package rentarel.ssi.core.swing.table;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.TableCellEditor;

public class ComboBoxCellEditor extends AbstractCellEditor
	implements TableCellEditor, PopupMenuListener, ActionListener
{
	private final static boolean DEBUG = false;

	private boolean editing = false;
	protected final JComboBox comboBox;

	public ComboBoxCellEditor (final JComboBox comboBox)
	{
		this.comboBox = comboBox;
		comboBox.setBorder (null);
		// Marks the box with the client property Swing's combo box UI checks when the box serves
		// as a table cell editor.
		comboBox.putClientProperty ("JComboBox.isTableCellEditor", Boolean.TRUE);
		comboBox.addActionListener (this);
		comboBox.addKeyListener(new KeyAdapter() 
		{
		  public void keyPressed(KeyEvent evt)
		  {
		  	if (evt.getKeyCode() == KeyEvent.VK_ENTER)
		    {
		    	// Stopping is deferred until after the combo box has handled the Enter key itself;
		    	// the editing check skips it when editing already ended.
		    	SwingUtilities.invokeLater(new Runnable()
		      {
		      	public void run()
            {
              if (editing)
              {
              	stopCellEditing();
              }
            }
          });
        }
			}
		});
	}

	// === CellEditor Implementation ===

	public Object getCellEditorValue ()
	{
		return comboBox.getSelectedItem ();
	}

	public boolean shouldSelectCell (EventObject evt)
	{
		if (evt instanceof MouseEvent)
		{
			MouseEvent mevt = (MouseEvent)evt;
			// do not select the cell while dragging
			return mevt.getID () != MouseEvent.MOUSE_DRAGGED;
		}

		return true;
	}

	public boolean isCellEditable (EventObject evt)
	{
		if (evt instanceof MouseEvent)
		{
			// Mouse events need two or more clicks; keyboard and other events start editing at
			// once.
			return ((MouseEvent)evt).getClickCount () >= 2;
		}

		return true;
	}

	/**
	 * Never rejects the value, so it always returns true after notifying listeners.
	 */
	public boolean stopCellEditing ()
	{
		editing = false;
		fireEditingStopped ();
		return true;
	}

	public void cancelCellEditing ()
	{
		editing = false;
		fireEditingCanceled ();
	}

	// === TableCellEditor Implementation ===

	public Component getTableCellEditorComponent (JTable table, Object value,
		boolean isSelected, int row, int col)
	{
		// The flag set here is what lets a later Enter key or popup close end the edit.
		editing = true;
		comboBox.setSelectedItem (value);
		return comboBox;
	}

	// === ActionListener Implementation ===

	public void actionPerformed (ActionEvent evt)
	{
	}

	public void popupMenuCanceled (PopupMenuEvent e)
	{
		cancelCellEditing ();
	}

	public void popupMenuWillBecomeVisible (PopupMenuEvent e)
	{
	}

	/**
	 * Closing the popup commits the choice, but only during an edit.
	 */
	public void popupMenuWillBecomeInvisible (PopupMenuEvent e)
	{
		if (editing)
		{
			stopCellEditing ();
		}
	}

	// A simple test main
	public static void main (String[] args) throws Exception
	{
		UIManager.setLookAndFeel (UIManager.getSystemLookAndFeelClassName ());

		Object[] items =
		{
			"AraAra! SL",
			"Aragones Transports SA",
			"Rocca SL",
			"Rodriguez e Hijos SA",
			"Rimbau Motors SL",
		};

		JComboBox combo = new JComboBox (items);
		combo.setEditable (true);

		String[][] data =
			{
				{"98-43", "AraAra! SL"},
				{"81-31", "Aragones Transports SA"},
				{"12-72", "Rocca SL"},
				{"99-10", "Rodriguez e Hijos SA"},
				{"00-65", "Rimbau Motors SL"},
				{null, null}
			};
		JTable table = new JColorTable (data, new String[] {"Part No", "Provider"});
		// Only the second column uses the combo editor; the combo is editable, so typed values
		// outside the list can be entered too.
		table.getColumnModel ().getColumn (1).setCellEditor (new ComboBoxCellEditor (combo));

		JPanel panel = new JPanel (new BorderLayout ());
		panel.add (new JScrollPane (table));
		panel.add (new JButton ("Take focus"), BorderLayout.SOUTH);

		JFrame frame = new JFrame ("ComboBoxCellEditor");
		frame.setContentPane (panel);
		frame.setDefaultCloseOperation (WindowConstants.EXIT_ON_CLOSE);
		frame.setSize (300, 300);
		frame.setLocation (100, 100);
		frame.setVisible (true);
	}
}
