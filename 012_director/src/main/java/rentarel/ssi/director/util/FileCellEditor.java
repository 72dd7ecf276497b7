/*
 * Table cell editor for File values, shown as a text field with a "..." button that opens a file
 * chooser. Losing focus posts the field's action event, and the browse button stops editing when
 * the chooser is approved and cancels it when the chooser is dismissed. The value is always read
 * back from the field's trimmed text, and blank text means null. The chooser is created on the
 * first browse and reused after that.
 */
package rentarel.ssi.director.util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;

/**
 * Works with a File object as the value and allows the user to enter
 * a file name or browse for it.
 */
public class FileCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener
{
    private final JTextField textField = new JTextField(20);
    private final JButton browseButton = new JButton("...");
    private final JPanel editor;
    /**
     * Created on the first browse and kept for later ones.
     */
    private JFileChooser fc = null;

    private static final boolean DEBUG = true;

    public FileCellEditor()
    {
        textField.addFocusListener(new FocusAdapter() {

            // Fires the text field's action event, as Enter would, to any action listeners
            // registered on the field.
            public void focusLost(FocusEvent e) {
                ((JTextField) e.getSource()).postActionEvent();
                super.focusLost(e);
            }
        });
        // No border, so the field fits flush inside the table cell.
        textField.setBorder(null);

        browseButton.addActionListener(this);
        browseButton.setMargin(new Insets(1, 1, 1, 1));

        editor = new JPanel(new BorderLayout(1, 1));
        editor.add(textField);
        editor.add(browseButton, BorderLayout.EAST);
    }

    public Object getCellEditorValue()
    {
        String fname = textField.getText().trim();
        // Blank or whitespace-only text gives null, so clearing the field stores no file.
        File val = (fname.length() == 0) ? null : new File(fname);
        System.out.println("getCellEditorValue() == " + val);
        return val;
    }

    public boolean shouldSelectCell(EventObject anEvent)
    {
        return true;
    }

    public boolean stopCellEditing()
    {
        if (DEBUG)
            System.out.println("stopCellEditing");
        fireEditingStopped();
        return true;
    }

    public boolean isCellEditable(EventObject anEvent)
    {
        if (anEvent instanceof MouseEvent) {
            // Mouse edits start only on a double click; keyboard and other events always start
            // editing.
            if (((MouseEvent) anEvent).getClickCount() < 2) {
                return false;
            }
        }
        return true;
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int i, int j)
    {
        if (DEBUG)
            System.out.println("getTableCellEditorComponent(value = " + value + ")");

        // A null value shows an empty field.
        textField.setText((value == null) ? null : value.toString());
        textField.grabFocus();
        // Runs on a later event. setCaretPosition after selectAll moves both ends of the
        // selection, so the net effect is the caret placed after the last character.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                textField.selectAll();
                textField.setCaretPosition(textField.getText().length());
            }
        });
        return editor;
    }

    public void actionPerformed(ActionEvent evt)
    {
        if (DEBUG)
            System.out.println("actionPerformed " + evt);
        // Text field events always stop editing; button events stop editing or cancel it,
        // depending on whether the chooser was approved.
        if (evt.getSource() == textField) {
            fireEditingStopped();
        } else if (evt.getSource() == browseButton) {
            if (showFileChooser()) {
                fireEditingStopped();
            } else {
                fireEditingCanceled();
            }
        }
    }

    private boolean showFileChooser()
    {
        if (fc == null) {
            fc = new JFileChooser();
            fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

            fc.setMultiSelectionEnabled(false);
        }

        // The current text seeds the chooser's selection, and getDefaultDirectory is used when the
        // text is blank.
        File defDir = (File) getCellEditorValue();

        if (defDir == null) {
            fc.setSelectedFile(getDefaultDirectory());
        } else {
            fc.setSelectedFile(defDir);
        }

        // "Ok" is the label of the approve button; only approval copies the chosen file into the
        // text field.
        if (fc.showDialog(editor, "Ok") == JFileChooser.APPROVE_OPTION) {
            File file = fc.getSelectedFile();
            textField.setText((file == null) ? null : file.toString());
            return true;
        } else {
            return false;
        }
    }

    protected File getDefaultDirectory()
    {
        // A hook subclasses can override to set the chooser's starting selection when the cell is
        // empty.
        return new File("");
    }

}
