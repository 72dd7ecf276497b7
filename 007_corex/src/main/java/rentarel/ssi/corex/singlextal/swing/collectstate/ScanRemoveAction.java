/*
 * Offers a table action that removes the single selected scan, taking it off the instrument's
 * queue if it is waiting there and otherwise deleting it from the table's workspace. A selection
 * listener recomputes the enabled flag on each selection change and fires a property change when
 * it flips.
 */
package rentarel.ssi.corex.singlextal.swing.collectstate;

import java.awt.event.ActionEvent;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import rentarel.ssi.corex.singlextal.Instrument;

/**
 * An action that removes a scan from a workspace or dequeues a scan.
 */
class ScanRemoveAction extends AbstractAction
{
   private static final URL url = ScanRemoveAction.class.getResource("/images/Delete16.gif");

   private final JStateTable table;
   private final Instrument instrument;
   
   /** Creates a new scan remove action. **/
   public ScanRemoveAction(JStateTable table, Instrument instrument)
   {
      this.table = table;
      this.instrument = instrument;
      
      table.getSelectionModel().addListSelectionListener(
         new ListSelectionListener()
         {
            public void valueChanged(ListSelectionEvent e)
            {
               boolean old = enabled;
               boolean neww = isEnabled();
               firePropertyChange("enabled", old, neww);
            }
         });
         
      putValue(Action.NAME, "Remove scan");
      putValue(Action.SMALL_ICON, new ImageIcon(url));
      putValue(Action.SHORT_DESCRIPTION, "Remove the selected scan");
   }
   
   /** Gets whether the action is enabled for the current selection. **/
   public boolean isEnabled()
   {
      boolean e = false;
      // A collecting scan keeps the action disabled; actionPerformed asserts the same condition.
      if (table.getSelectedRowCount() == 1)
         e = !table.getSelectedState().isCollecting();
      return enabled = e;
   }

   /** Handles the remove button being pressed. **/
   public void actionPerformed(ActionEvent e)
   {
      assert table.getSelectedRowCount() == 1;

      ScanState state = table.getSelectedState();
      assert !state.isCollecting();
      
      // Queued scans are removed through the instrument, while complete and incomplete ones are
      // removed from the table's workspace.
      if (state.isQueued())
         instrument.dequeue(state.getScan());
      else
         table.getWorkspace().remove(state.getScan());
   }

}
