/*
 * Offers a table action that, when exactly one finished or stopped scan is selected, opens a modal
 * dialog asking for a range of image numbers and queues a copy of that scan limited to that range.
 * A selection listener recomputes the enabled flag on every selection change, so buttons and menu
 * items bound to the action follow the table. The JRecollect panel holds the start and end fields
 * and checks them as they are edited. Its Collect button closes the dialog and passes the two
 * numbers to collect, which builds a one-scan schedule for the instrument.
 */
package rentarel.ssi.corex.singlextal.swing.collectstate;

import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import rentarel.ssi.core.swing.JIntegerField;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.core.swing.WarningSupport;
import rentarel.ssi.corex.singlextal.Instrument;
import rentarel.ssi.corex.singlextal.Scan;
import rentarel.ssi.corex.singlextal.ScanUtilities;
import rentarel.ssi.corex.singlextal.Schedule;

/**
 * Action for recollecting all or part of a scan.
 */
class ScanRecollectAction extends AbstractAction
{
   private static final URL url = ScanRecollectAction.class.getResource("/rentarel/ssi/instrument/images/Recollect16.gif");
   
   /**
    * Source of the selected scan state and the instrument that receives the recollection schedule.
    */
   private final JStateTable table;
   private final Instrument instrument;
      
   /** Creates a new scan recollect action. **/
   public ScanRecollectAction(JStateTable table, Instrument instrument)
   {
      this.table = table;
      this.instrument = instrument;
      
      // Reads old from the cached enabled field before isEnabled overwrites it, so listeners see
      // the change; AbstractAction fires no event when old and new are equal.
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
         
      putValue(Action.NAME, "Recollect");
      putValue(Action.SMALL_ICON, new ImageIcon(url));
      putValue(Action.SHORT_DESCRIPTION, "Recollect all or part of the selected scan");
   }
   
   /** Gets whether the action is enabled for the current selection. **/
   public boolean isEnabled()
   {
      boolean e = false;
      // Queued and collecting scans stay disabled because getDefaultRecollectStart, which the
      // dialog calls, asserts the scan is in neither state.
      if (table.getSelectedRowCount() == 1)
      {
         ScanState state = table.getSelectedState();
         e = state.isComplete() || state.isIncomplete();
      }
      // Storing into AbstractAction's enabled field makes this result the old value the selection
      // listener reads next time.
      return enabled = e;
   }

   /** Shows the recollect dialog for the selected scan. **/
   public void actionPerformed(ActionEvent e)
   {
      assert table.getSelectedRowCount() == 1;

      final ScanState state = table.getSelectedState();
      final JRecollect recollect = new JRecollect(state);
      
      // The dialog's owner is the window holding the table; anything that is not a Frame is cast
      // to Dialog, so the table has to sit in one of the two.
      Window w = SwingUtilities.windowForComponent(table);
      final JDialog dialog;
      if (w instanceof Frame)
         dialog = new JDialog((Frame)w, "Collect", true);
      else
         dialog = new JDialog((Dialog)w, "Collect", true);

      // Cancel only closes and frees the dialog; nothing is queued.
      recollect.cancel.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            dialog.setVisible(false);
            dialog.dispose();
         }
      });

      // The field values are read here, after editing is done, and the dialog is gone before the
      // schedule is built.
      recollect.collect.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            dialog.setVisible(false);
            dialog.dispose();
            collect(state.getScan(), recollect.start.intValue(), recollect.end.intValue());
         }
      });

      dialog.getContentPane().add(recollect);
      dialog.pack();
      dialog.setLocationRelativeTo(w);
      // The dialog is modal, so this call blocks until it is hidden.
      dialog.setVisible(true);
   }
   
   /** Queues a copy of the scan covering images start to end. **/
   private void collect(Scan scan, int start, int end)
   {
      // Changes go to a new Scan built from the original, while angles come from the original
      // scan, so start and end stay in its image numbering.
      Scan s = new Scan(scan);
      s.setStartAngle(ScanUtilities.getAngle(scan, start));
      // Adds one image width so image end is covered in full. For example, images 5 to 10 run from
      // the angle of image 5 to the angle of image 10 plus the width.
      s.setEndAngle(ScanUtilities.getAngle(scan, end).add(scan.getImageWidth()));
      // Keeps the original numbering: images 41 to 90 of a scan that starts at 1 become a new scan
      // whose first image is 41.
      s.setStartImageNumber(new Integer(start));
      // A schedule holding only the new scan, handed to the instrument to run later.
      Schedule schedule = new Schedule();
      schedule.add(s);
      instrument.collectLater(schedule);
   }
   
   /**
    * Dialog body: shows the original image range beside two editable fields seeded with the
    * suggested start and the last image.
    */
   private static final class JRecollect extends JPanel
   {
      /**
       * Inclusive bounds of the original scan's image numbers; changed() rejects entries outside
       * them.
       */
      private final int startNum;
      private final int endNum;
      
      private final JIntegerField start;
      private final JIntegerField end;
      
      private final JButton collect;
      private final JButton cancel;
      
      private final WarningSupport ws = new WarningSupport();
      
      public JRecollect(ScanState state)
      {
         // A scan numbered from 1 with 90 images gives startNum 1 and endNum 90; if it stopped
         // after 40 images the default start is 1+40 = 41, and a complete scan starts again at 1.
         startNum = state.getScan().getStartImageNumber().intValue();
         int s = state.getDefaultRecollectStart();
         int n = state.getScan().getNumImages();
         endNum = startNum+n-1;
         
         start = new JIntegerField(String.valueOf(s));
         end = new JIntegerField(String.valueOf(endNum));
                           
         // Every text change in either field runs changed(), so the warnings follow each
         // keystroke.
         start.getDocument().addDocumentListener(
            new DocumentListener()
            {
               public void changedUpdate(DocumentEvent e) { changed(); }
               public void insertUpdate(DocumentEvent e) { changed(); }
               public void removeUpdate(DocumentEvent e) { changed(); }
            });
         end.getDocument().addDocumentListener(
            new DocumentListener()
            {
               public void changedUpdate(DocumentEvent e) { changed(); }
               public void insertUpdate(DocumentEvent e) { changed(); }
               public void removeUpdate(DocumentEvent e) { changed(); }
            });

         collect = new JButton("Collect");
         cancel = new JButton("Cancel");
         JPanel flow = new JPanel(new FlowLayout(FlowLayout.RIGHT));
         flow.add(collect);
         flow.add(cancel);
         
         // Links the Collect button to the warning support that changed() reports errors into.
         ws.addComponent(collect);

         // First array sets columns, second rows; even indexes are 5 or 15 pixel gaps, odd ones
         // hold content, and the start and end columns get 0.4 of the spare width each against 0.2
         // for the dash.
         double[][] sizes = {{5, TableLayout.PREFERRED, 15, 0.4, 5, 0.2, 5, 0.4, 5},
                             {5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5,
                              TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5}};
         setLayout(new TableLayout(sizes));
         
         add(new JLabel("<html><b>Start #</b></html>"), "3 1 l c");
         add(new JLabel("<html><b>End #</b></html>"), "7 1 l c");
         add(new JLabel("<html><b>Original scan</b></html>"), "1 3 f c");
         add(new JLabel(String.valueOf(startNum)), "3 3 l c");
         add(new JLabel("-"), "5 3 c c");
         add(new JLabel(String.valueOf(startNum+n-1)), "7 3 l c");
         add(new JLabel("<html><b>New scan</b></html>"), "1 5 f c");
         add(start, "3 5 f c");
         add(new JLabel("-"), "5 5 c c");
         add(end, "7 5 f c");
         // The button row spans from column 1 to column 7.
         add(flow, "1 7 7 7");
      }
      
      private void changed()
      {
         // Earlier warnings are cleared first, so only the current problem is shown.
         ws.removeAll();
         
         try
         {
            int s = start.intValue();
            int e = end.intValue();
            
            // Checks stop at the first failure: with an original range of 1 to 90, a start of 95
            // reports only the start error even if the end is also bad.
            if (s < startNum || s > endNum)
            {
               ws.putError(this, "Start number is outside of range");
               return;
            }
            
            if (e < startNum || e > endNum)
            {
               ws.putError(this, "End number is outside of range");
               return;
            }
            
            // Equal numbers pass, which recollects a single image.
            if (s > e)
            {
               ws.putError(this, "Start number must be less than or equal to end number");
               return;
            }
         }
         catch (NumberFormatException e)
         {
            // An empty or non-numeric field is reported as an error with no message text.
            ws.putError(this, null);
         }
      }
   }
      
}
