/*
 * Offers a table action that shows the progress and timing text of the single selected scan in a
 * plain message dialog. A selection listener keeps the enabled flag in step with the table and
 * fires a property change when it flips.
 */
package rentarel.ssi.corex.singlextal.swing.collectstate;

import java.awt.event.ActionEvent;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Action for displaying a scans state information.
 */
class ScanStateAction extends AbstractAction
{
   private static final URL infoUrl = ScanStateAction.class.getResource("/images/Info16.gif");
   
   private final JStateTable table;
   
   /** Creates a new scan state action. **/
   public ScanStateAction(JStateTable table)
   {
      this.table = table;
      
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
         
      putValue(Action.NAME, "Scan status");
      putValue(Action.SMALL_ICON, new ImageIcon(infoUrl));
      putValue(Action.SHORT_DESCRIPTION, "View status information for the selected scan");
   }
   
   /** Gets whether the action is enabled for the current selection. **/
   public boolean isEnabled()
   {
      // Any scan state qualifies as long as exactly one row is selected; the result is also cached
      // in the enabled field the listener reads as the old value.
      return enabled = (table.getSelectedRowCount() == 1);
   }
   
   /** Shows the status of the selected scan. **/
   public void actionPerformed(ActionEvent e)
   {
      assert table.getSelectedRowCount() == 1;
      ScanState state = table.getSelectedState();
      // The verbose text gives the image count plus queued, started and completed or stopped times
      // where they are set; the null parent leaves the dialog unattached to the table's window.
      JOptionPane.showMessageDialog(null, state.toVerboseString(), "Scan status", JOptionPane.PLAIN_MESSAGE);
   }
   
}
