/*
 * Shows a modal pause or e-stop status window with a message, a progress bar and a single Resume
 * option. updateSignal clamps the percentage and picks the title and status word. isResumeClicked
 * reads the option pane's chosen value.
 */
package rentarel.ssi.director;

import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

public class JPauseDialog extends JDialog {
  private static final String PAUSE_TITLE = "JDirector - Paused";
  private static final String STOP_TITLE = "JDirector - E-Stopped";

  private final JLabel messageLabel = new JLabel();
  private final JLabel progressLabel = new JLabel();
  private final JProgressBar progressBar = new JProgressBar();
  private final JOptionPane contentPane = new JOptionPane(new Object[] {messageLabel, progressBar, progressLabel},
      JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, null, new String[] {"Resume"});

  public JPauseDialog(Frame parent) {
    super(parent, PAUSE_TITLE, true);
    setContentPane(contentPane);

    // The window's close box does nothing, so the dialog can only be hidden by calling code.
    setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    setResizable(false);
  }
  
  /**
   * Example: updateSignal("PAUSE", msg, 150) clamps 150 to 100, matches "pause" ignoring case, and
   * shows "Paused". Any other title is treated as a stop.
   */
  public void updateSignal(String title, String message, int percentage) {
    if (percentage < 0)
      percentage = 0;
    else if  (percentage > 100)
      percentage = 100;

    if(title.equalsIgnoreCase("pause")) {
      setTitle(PAUSE_TITLE);
      if(percentage < 100)
        messageLabel.setText("Pausing");
      else
        messageLabel.setText("Paused");
    } else {
      setTitle(STOP_TITLE);
      if(percentage < 100)
        messageLabel.setText("Stopping");
      else
        messageLabel.setText("Stopped");
    }

    progressLabel.setText(message);
    progressBar.setValue(percentage);
  }
  
  public boolean isResumeClicked() {
    // The value equals "Resume" only once that option has been selected on the pane.
    return contentPane.getValue().equals("Resume");
  }
}
