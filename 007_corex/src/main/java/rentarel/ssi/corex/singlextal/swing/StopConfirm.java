package rentarel.ssi.corex.singlextal.swing;

import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rentarel.ssi.core.swing.JIndeterminateProgressBar;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.corex.singlextal.Instrument;

/**
 *  This class provides the instrument specific dialog that indicates stop is in
 *  progress.  The dialog is hidden once the instrument is no longer in use.
 *
 */
public class StopConfirm implements ChangeListener {

    /**
     * Singleton instance.
     */
    private static StopConfirm stopConfirm = null;
    
    /**
     * Synchronize dialog lifecycle with this Object.
     */
    private final Object lock = new Object();
    
    /**
     * This dialog should be singleton too.
     */
    private final JDialog dlg;
    
    /**
     * Instrument to listen to.
     */
    private final Instrument instrument;
    
    /**
     * Shows the stop dialog, creating it on first use.
     *
     * @param  parent This is the parent frame/window this stop dialog
     *                should be set relative to.
     * @param  instrument An instrument to generate a stop dialog for.
     */
    public static void showDialog(Window parent, Instrument instrument) {
        // Only the first call builds the dialog; later calls reuse it together with the parent and
        // instrument it was first built with.
        if (stopConfirm == null) {
            stopConfirm = new StopConfirm(parent, instrument);
        }

        // The listener is added on each show because stateChanged removes it once the instrument
        // leaves IN_USE.
        instrument.addChangeListener(stopConfirm);
        stopConfirm.dlg.setVisible(true);
    }
    
    /**
     * Constructor initializes the stop dialog for the instrument specified.
     * 
     * @param  parent The parent frame/window this stop dialog should be
     *                set relative to.
     * @param  instrument An instrument to generate a stop dialog for.
     */
    private StopConfirm(Window parent, Instrument instrument) {                
        this.instrument = instrument;
    
        // The parent must be a Frame or a Dialog; any other Window fails the cast. The dialog is
        // modeless so the rest of the window stays usable.
        if (parent instanceof Frame) {                        
            dlg = new JDialog((Frame)parent, "Stop", false);
        } else {            
            dlg = new JDialog((Dialog)parent, "Stop", false);
        }
        // Closing only hides the dialog, so the single instance can be shown again.
        dlg.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        dlg.setResizable(false);

        JLabel topLabel = new JLabel("Attempting to stop");
        Font font = topLabel.getFont().deriveFont(Font.BOLD, 40);
        topLabel.setFont(font);
        
        JLabel lowLabel = new JLabel("instrument");
        lowLabel.setFont(font);
        
        JIndeterminateProgressBar progressBar = new JIndeterminateProgressBar(
            JIndeterminateProgressBar.WARNING);
        // The progress bar is the content pane and the labels are laid out on top of it.
        dlg.setContentPane(progressBar);

        // Lay the two labels out over the progress bar
        progressBar
            .setLayout(new TableLayout(new double[][] { { 5, TableLayout.PREFERRED,
                5 }, { 5, TableLayout.PREFERRED, 1, TableLayout.PREFERRED, 5 } }));
        // The labels sit in cells (1,1) and (1,3), centred, with a 1-pixel row between them and a
        // 5-pixel border.
        progressBar.add(topLabel, "1 1 c c");
        progressBar.add(lowLabel, "1 3 c c");

        dlg.pack();
        dlg.setLocationRelativeTo(parent);
        dlg.setVisible(true);
    }

    /**
     * Implementation of the ChangeListener, it will shutdown if the instrument
     * status is set to something other than in use.
     * 
     * @param  e ChangeEvent indicates a change of instrument state.
     */
    public void stateChanged(ChangeEvent e) {                
        synchronized (lock) {
            // Any state other than IN_USE ends the stop wait; the listener is removed and the
            // dialog hidden together under the lock.
            if (instrument.getState() != Instrument.IN_USE) {
                instrument.removeChangeListener(this);
                dlg.setVisible(false);
            }
        }
    }        
}
