/*
 * Shows a non-modal dialog that cannot be closed while an instrument abort is pending, and keeps
 * asking for the abort until the instrument reports the aborted state. The constructor builds the
 * dialog and starts a timer. Every two seconds the timer task checks the state under a shared lock
 * and, if the instrument is not yet aborted, calls abort on a new thread. The object also listens
 * for instrument changes. Once the state is aborted it unregisters itself, disposes the dialog and
 * cancels the timer under the same lock. Calling the constructor does all of this, so callers keep
 * no reference.
 */
package rentarel.ssi.instrument;

import java.awt.Font;
import java.awt.Frame;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rentarel.ssi.core.swing.JIndeterminateProgressBar;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.corex.singlextal.Instrument;

public class AbortConfirm implements ChangeListener {
   /**
    * Makes the timer task's state check and the teardown in stateChanged run one at a time rather
    * than interleaved.
    */
   private final Object lock = new Object();
   private final JDialog dlg;
   private final Instrument instrument;
   private final Timer resendTimer;
   
   public static void showDialog(Frame parentFrame, Instrument instrument) {
      new AbortConfirm(parentFrame, instrument);
   }
   
   private AbortConfirm(Frame parentFrame, Instrument instrument) {
      this.instrument = instrument;
      this.dlg = new JDialog(parentFrame, "Abort", false);
      // Closing the window from its frame is ignored; the dialog goes away only when stateChanged
      // sees the aborted state.
      dlg.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
      dlg.setResizable(false);

      JLabel label1 = new JLabel("Attempting to abort");
      Font f = label1.getFont();
      f = f.deriveFont(Font.BOLD, 40.0f);
      label1.setFont(f);

      JLabel label2 = new JLabel("instrument");
      label2.setFont(f);

      JIndeterminateProgressBar pb = new JIndeterminateProgressBar(JIndeterminateProgressBar.ERROR);
      dlg.setContentPane(pb);
      pb.setLayout(new TableLayout(new double[][] {
            { 5, TableLayout.PREFERRED, 5 },
            { 5, TableLayout.PREFERRED, 1, TableLayout.PREFERRED, 5 }
            }));

      pb.add(label1, "1 1 c c");
      pb.add(label2, "1 3 c c");

      dlg.pack();
      dlg.setLocationRelativeTo(parentFrame);
      dlg.setVisible(true);
      
      // Re-send the abort request every two seconds until the instrument reports it is aborted
      this.resendTimer = new Timer();
      resendTimer.schedule(new TimerTask() {
         public void run() {
            synchronized (lock) {
               if (AbortConfirm.this.instrument.getState() != Instrument.ABORTED) {
                  // The abort call runs on its own thread, so a slow abort neither holds the lock
                  // nor stalls the timer thread.
                  new Thread("Attempt abort") {
                     public void run() {
                        AbortConfirm.this.instrument.abort();
                     }
                  }.start();
               }
            }
         }
      }, 2000, 2000);
      
      // The listener is registered before the check. If the instrument was already aborted, no
      // change event may arrive, so stateChanged is called directly with a null event, which it
      // never reads.
      instrument.addChangeListener(this);
      if (instrument.getState() == Instrument.ABORTED) {
         stateChanged(null);
      }
   }
   
   public void stateChanged(ChangeEvent event) {
      synchronized (lock) {
         if (instrument.getState() == Instrument.ABORTED) {
            instrument.removeChangeListener(this);
            dlg.dispose();
            resendTimer.cancel();
         }
      }
   }
}
