/*
 * Three checkboxes switch the ranker's peak search, ice ring and index/refine rules, and each
 * writes its state straight to the step when clicked. A button opens a text view of the rules,
 * fetched by running the external dtranker command. setStep loads the checkbox states and must
 * precede any click, since the listeners write through the ranker field.
 */
package rentarel.ssi.dtrek.ranker;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import rentarel.ssi.core.comm.StreamGobbler;
import rentarel.ssi.dtrek.DtrekStep;

public class JRules extends JPanel {

  private Ranker ranker;

  private final JCheckBox peak = new JCheckBox("Peak search");
  private final JCheckBox ice = new JCheckBox("Ice rings");
  private final JCheckBox refine = new JCheckBox("Index and refine");

  /**
   * Built on the first successful showRules call and re-shown on later clicks, so the rule text is
   * fetched only once. If fetching throws, the field stays null and the next click tries again.
   */
  private JDialog rulesDlg = null;


  public JRules() {
    peak.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        updatePeak();
      }
    });

    ice.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        updateIce();
      }
    });

    refine.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        updateRefine();
      }
    });

    JButton force = new JButton("Show rules...");
    force.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        try {
          showRules();
        } catch(IOException ioe) {
          // Failures to start the command or to read its output land here and are shown in a
          // message box owned by this panel's window.
          JOptionPane.showMessageDialog(SwingUtilities.windowForComponent(JRules.this), "Error getting rules: " + ioe.getMessage());
        }
      }
    });
    JPanel forcePanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    forcePanel.add(force);

    JPanel chkPanel = new JPanel(new GridLayout(3,1));
    chkPanel.add(peak);
    chkPanel.add(ice);
    chkPanel.add(refine);

    setLayout(new BorderLayout());
    add(chkPanel);
    add(forcePanel,BorderLayout.SOUTH);
  }

  protected void setStep(DtrekStep camera) {
    ranker = (Ranker)camera;
    peak.setSelected(ranker.getDoPeakSearchRules());
    ice.setSelected(ranker.getDoIceRingsRules());
    refine.setSelected(ranker.getDoRefineRules());
  }

  private void updatePeak() {
    ranker.setDoPeakSearchRules(peak.isSelected());
  }

  private void updateIce() {
    ranker.setDoIceRingsRules(ice.isSelected());
  }

  private void updateRefine() {
    ranker.setDoRefineRules(refine.isSelected());
  }

  private void showRules() throws IOException {
    if(rulesDlg == null) {
      final JTextPane rules = new JTextPane();
      rules.setEditable(false);

      Process proc = Runtime.getRuntime().exec("dtranker -help rules");
      // stderr is drained on a daemon thread so that a full error pipe cannot stall the process
      // while stdout is being read. Because the thread is a daemon, it does not keep the JVM
      // alive.
      Thread drain = new StreamGobbler(proc.getErrorStream());
      drain.setDaemon(true);
      drain.start();
      BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()));

      StringBuffer sb = new StringBuffer();
      try {
        //skip init output
        String line = in.readLine();
        // Output is discarded up to and including the line that echoes the command. If that line
        // never appears, this loop consumes everything and the dialog shows empty text.
        while(line != null) {
          if(line.indexOf("dtranker -help rules") != -1) break;
          line = in.readLine();
        }
        line = in.readLine();
        while(line != null) {
          sb.append(line + "\n");
          line = in.readLine();
        }
      } finally {
        try { in.close(); } catch(IOException ioe) { }
        // These cleanup steps run even when reading throws, so the child process is always closed
        // and destroyed.
        try { proc.getOutputStream().close(); } catch(IOException ioe) { }
        proc.destroy();
      }
      rules.setText(sb.toString());
      // Moving the caret to the start makes the scroll pane open at the top of the text instead of
      // the end.
      rules.setCaretPosition(0);

      JButton done = new JButton("Close");
      done.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent evt) {
          rulesDlg.setVisible(false);
        }
      });
      JPanel donePanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
      donePanel.add(done);

      // Any owner window that is not a Frame is cast to Dialog. A null window (when the panel is
      // not yet shown) casts to a null Dialog, which gives an ownerless dialog.
      Window frame = SwingUtilities.windowForComponent(JRules.this);
      if(frame instanceof Frame)
        rulesDlg = new JDialog((Frame)frame, "Ranking Rules", false);
      else
        rulesDlg = new JDialog((Dialog)frame, "Ranking Rules", false);
      rulesDlg.getContentPane().setLayout(new BorderLayout());
      rulesDlg.getContentPane().add(new JScrollPane(rules));
      rulesDlg.getContentPane().add(donePanel, BorderLayout.SOUTH);
      rulesDlg.pack();
      // Calling setSize after pack fixes the dialog at 450 by 450 pixels, whatever the text's
      // preferred size is.
      rulesDlg.setSize(450,450);
      rulesDlg.setLocationRelativeTo(frame);
    }
    rulesDlg.setVisible(true);
  }

}
