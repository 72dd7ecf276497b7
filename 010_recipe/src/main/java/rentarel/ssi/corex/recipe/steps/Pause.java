/*
 * A recipe step that halts the running thread until the user clicks Resume in a non-modal dialog,
 * or until abort is called. run, okClicked and abort all synchronize on the step. run shows the
 * dialog on the Swing event thread, waits on the step's monitor until done is set, then hides the
 * dialog and throws if the wait ended through abort. Setting the step context registers the step
 * with the recipe context as a blocking step.
 */
package rentarel.ssi.corex.recipe.steps;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import rentarel.ssi.core.Status;
import rentarel.ssi.corex.recipe.AbstractStep;
import rentarel.ssi.corex.recipe.RecipeManager;
import rentarel.ssi.corex.recipe.StepContext;

public class Pause extends AbstractStep {
    private static final ImageIcon PLAY_ICON =
        new ImageIcon(Pause.class.getResource("/images/PlayNormal.gif"));
    private static final ImageIcon PAUSE_ICON =
        new ImageIcon(Pause.class.getResource("/images/Pause32.gif"));

    /**
     * Standalone entry point that shows the pause once. The explicit exit ends the process,
     * because the hidden dialog still keeps the AWT event thread running.
     */
    public static void main(String[] args) {
        new Pause().run();
        System.exit(0);
    }

    private final JDialog dialog;
    /**
     * done ends the wait in run, and abort records that the wait ended through abort. Both flags
     * are read and written only while holding the step's lock.
     */
    private boolean done = false;
    private boolean abort = false;

    public Pause() {
        super("Pause");

        JButton button = new JButton("Resume", PLAY_ICON);
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                okClicked();
            }
        });
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(button);
        
        JLabel label = new JLabel("Click \"Resume\" to continue running the recipe.");
        JPanel messagePanel = new JPanel();
        messagePanel.add(label);

        JOptionPane optionPane = new JOptionPane(label,
            JOptionPane.INFORMATION_MESSAGE, JOptionPane.OK_OPTION,
            PAUSE_ICON, new Object[] { button } );

        // When there is no visualization the dialog has no owner frame and is centred on the
        // screen.
        Frame frame = null;
        if (RecipeManager.defaultInstance().getVisualization() != null) {
              frame = RecipeManager.defaultInstance().getVisualization()
                      .getParentFrame();
        }

        // The dialog is non-modal, so showing it does not block the event thread; the wait in run
        // does the blocking. Closing from the title bar does nothing, so only Resume or abort can
        // end the pause.
        dialog = new JDialog(frame, false);
        dialog.setTitle("Pause");
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.getContentPane().add(optionPane);
        dialog.pack();
        dialog.setLocationRelativeTo(frame);
    }

    /**
     * Called on the Swing event thread. It can take the lock because run releases it while inside
     * wait.
     */
    private synchronized void okClicked() {
        done = true;
        notify();
    }

    public void setStepContext(StepContext context) {
        super.setStepContext(context);
        context.getRecipeContext().addBlockingStep(this);
    }

    public synchronized void run() {
        Status.dispatchMessage("Pausing");

        // The flags are reset on each run, so a step that was resumed or aborted earlier pauses
        // again.
        done = false;
        abort = false;

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                dialog.setVisible(true);
            }
        });

        // Looping on done guards against spurious wakeups, and an interrupt does not end the
        // pause.
        while (!done) {
            try {
                wait();
            } catch (InterruptedException e) {
                // ignore, we'll recheck the loop
            }
        }

        dialog.setVisible(false);
        if (abort) {
            throw new RuntimeException("Pause was aborted");
        }
    }

    public synchronized void abort() {
        done = true;
        abort = true;
        notify();
    }
}
