/*
 * Base for prompts where the user picks one row of a table. Single-row selection is enforced, and
 * the first row is selected at setup. An empty selection puts an error on the warning support, and
 * any selection clears it. Double-clicking a selected row accepts the prompt. Subclasses still
 * supply the heading and the reply.
 */
package rentarel.ssi.dtrek.swing;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableModel;

/**
 * Prompts the user to select an option.
 */
public abstract class JPromptTableDialog extends JPromptDialog
{
  protected JTable table;
  protected TableModel model;

  
  public JPromptTableDialog(Frame parent, String title, Preferences prefs, 
                            TableModel model)
  {
    super(parent, title, prefs);
    setup(model);
  }


  
  public JPromptTableDialog(Dialog parent, String title, Preferences prefs, 
                            TableModel model)
  {
    super(parent, title, prefs);
    setup(model);
  }


  private void setup(TableModel model)
  {
    this.model = model;
    table = new JTable(model);
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    table.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
          public void valueChanged(ListSelectionEvent event)
            {
              // Intermediate events fired while a selection is still being dragged are ignored.
              if (! event.getValueIsAdjusting())
              {
                selectionChanged();
              }
            }
        });
    table.addMouseListener(new MouseAdapter()
      {
        public void mouseClicked(MouseEvent e)
        {
          if (e.getClickCount() == 2)
          {
            // A double-click that leaves no row selected does nothing.
            if (table.getSelectedRow() != -1)
            {
              accept();
            }
          }
        }
      });
      
    
    // Preselects the first row, which also runs selectionChanged and clears any error on the
    // table.
    table.getSelectionModel().setSelectionInterval(0, 0);
  }
    

  protected JComponent getContents()
  {
    return new JScrollPane(table);
  }



  /**
   * The error is keyed by the table, so it can be removed once a row is chosen again.
   */
  protected void selectionChanged()
  {
    if (table.getSelectedRow() == -1)
    {
      ws.putError(table, "No choice is selected");
    }
    else
    {
      ws.remove(table);
    }
  }

}
