/*
 * Dialog with one tab per named TclThread instance, where each tab is a read-only, time-stamped
 * log of the scripts evaluated on that instance. The constructor builds tabs for the instances
 * that already exist and registers an instance listener that adds tabs for later ones on the Swing
 * event thread. Each JHistory tab registers itself as a TclListener on its thread and appends an
 * entry whenever an EVAL event completes.
 */
package rentarel.ssi.core.tcl;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * A Dialog for displaying TCL interpreter instance histories.
 */
public class JHistoryDialog extends JDialog {
  /**
   * DateFormat instances are not thread-safe, and this one is shared by every tab, so each use
   * synchronizes on it.
   */
  private static final DateFormat format =
          DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

  /**
   * Constructs a JHistoryDialog.
   */
  public JHistoryDialog(Frame frame) {
    super(frame, "TCL History");

    Action escapeAction = new AbstractAction("Close") {
      public void actionPerformed(ActionEvent e) {
        setVisible(false);
      }
    };

    JButton closeButton = new JButton(escapeAction);
    JPanel btnHolder = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    btnHolder.add(closeButton);

    // Create a tabbed pane for the each histories
    final JTabbedPane tabbedPane = new JTabbedPane();

    // Create a history string buffer for each instance
    String[] names = TclThread.getInstanceNames();
    // Existing instances get their tabs here, with the tab title equal to the instance name.
    for (int i = 0; i < names.length; i++) {
      JHistory history = new JHistory(TclThread.getInstance(names[i]));
      tabbedPane.addTab(names[i], history);
    }

    JPanel contents = new JPanel(new BorderLayout());
    contents.add(tabbedPane);
    contents.add(btnHolder, BorderLayout.SOUTH);
    setContentPane(contents);

    // Set KeyStrokes
    KeyStroke escapeStroke = KeyStroke.getKeyStroke("ESCAPE");
    getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escapeStroke, "EscapeKey");
    getRootPane().getActionMap().put("EscapeKey", escapeAction);

    // Add a tab for each instance created later
    TclThread.addInstanceListener(new TclThread.InstanceListener() {
      public void newInstance(final String name) {
        // The tab is added on the Swing event thread. The indexOfTab check skips any name that
        // already has a tab, such as one created in the loop above.
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            if (tabbedPane.indexOfTab(name) == -1) {
              JHistory history = new JHistory(TclThread.getInstance(name));
              tabbedPane.addTab(name, history);
            }
          }
        });
      }
    });
  }

  //-- Display TCL History -------------------------------------------------//

  /**
   * Display TCL History in a JTextArea.
   */
  private static class JHistory extends JPanel implements TclListener {
    /**
     * Holds the full log for this instance; the text area is refilled from it after each entry.
     */
    private final StringBuffer history = new StringBuffer();
    private int dot, mark;
    private final JTextArea textArea = new JTextArea();

    public JHistory(TclThread tclThread) {
      tclThread.addTclListener(this, null);
      textArea.setEditable(false);

      setLayout(new BorderLayout());
      add(new JScrollPane(textArea));
    }

    public void eventCompleted(TclThreadEvent event, Object source) {
      // Only EVAL events are recorded; every other event type is ignored.
      switch (event.getType()) {
      case TclThreadEvent.EVAL: // eval event
        String stamp;
        synchronized (format) {
          stamp = format.format(new Date());
        }
        // Each entry is a blank line, then "# " with a short date-time stamp, then the script. For
        // example: "\n# 1/2/03 4:05 PM\nputs hi\n".
        history.append("\n# " + stamp + "\n");
        history.append(((TclEvalEvent) event).getScript()).append("\n");
        // setText replaces the whole text with the entire buffer, so the work per event grows with
        // the length of the history.
        textArea.setText(history.toString());
        break;
      }
    }

    /**
     * Nothing is logged until an event completes.
     */
    public void eventProcessing(TclThreadEvent event, Object source) {
    }
  }
}
