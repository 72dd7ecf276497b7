/*
 * Watches each dtcell run started through the proxy and parses its output for Laue log events. For
 * each question dtcell asks, it shows a Swing dialog and writes the user's reply back to the
 * process. On start, laueStarted stores the run's output stream and the prompt flag taken from its
 * arguments. parseImpl then attaches a LaueLogParser whose listener shows the dialogs, and each
 * answer goes through send as one flushed line.
 */
package rentarel.ssi.dtrek.laue;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

import rentarel.ssi.corex.crystal.JUnitCell;
import rentarel.ssi.dtrek.DtProcess;
import rentarel.ssi.dtrek.DtrekEvent;
import rentarel.ssi.dtrek.DtrekListener;
import rentarel.ssi.dtrek.DtrekProxy;
import rentarel.ssi.dtrek.swing.JPromptTableDialog;
import rentarel.ssi.dtrek.swing.PromptEvent;
import rentarel.ssi.dtrek.swing.PromptListener;

/**
 * Present the user with information to prompt for responses from dtcell during a laue run
 */
public class LauePrompt {
  private static final Logger LOGGER = Logger.getLogger(LauePrompt.class);

  /**
   * The new instance is not returned; it stays reachable through the listener it registers on the
   * proxy.
   */
  public static void listen(DtrekProxy proxy, Frame parentFrame) {
    new LauePrompt(proxy, parentFrame);
  }

  private final Frame parentFrame;
  /**
   * Replaced on every dtcell start, so replies always go to the most recently started run.
   */
  private OutputStream outputStream;
  /**
   * When false, solution tables are not shown, but the yes/no questions are still asked.
   */
  private boolean prompt;

  private LauePrompt(DtrekProxy proxy, Frame parentFrame) {
    this.parentFrame = parentFrame;

    proxy.addDtrekListener(DtProcess.DTCELL, new DtrekListener() {
      public void processStarted(DtrekEvent event) {
        assert event.getExe() == DtProcess.DTCELL;
        laueStarted(event);
      }

      public void processFinished(DtrekEvent event) {
        assert event.getExe() == DtProcess.DTCELL;
      }
    });
  }

  private void laueStarted(DtrekEvent event) {
    prompt = LaueCheck.getPrompt(event.getArgs());
    outputStream = event.getOutputStream();

    parseImpl(event.getInputStreamFactory().createTeeStream());
  }

  private void parseImpl(InputStream dTrekOutput) {
    LaueLogParser parser = new LaueLogParser(dTrekOutput);

    parser.addLogListener(new LaueLogListener() {
      public void resultsFound(LaueLogEvent event) {
        // Without the flag no dialog is shown and nothing is written for this event.
        if (prompt) {
          promptForSoln(event.getResults());
        }
      }

      public void reindexPrompt(LaueLogEvent event) {
        send(promptYesNo("Do you wish to reindex?"));
      }

      public void changeCellPrompt(LaueLogEvent event) {
        JPanel toShow = new JPanel(new GridLayout(1, 2));
        // Index 0 holds the current cell and index 1 the suggested one; they are shown side by
        // side under the question.
        JUnitCell present = new JUnitCell(event.getCells()[0]);
        present.setBorder(BorderFactory.createTitledBorder("Present cell"));
        toShow.add(present);
        JUnitCell reindexed = new JUnitCell(event.getCells()[1]);
        reindexed.setBorder(BorderFactory.createTitledBorder("Suggested cell"));
        toShow.add(reindexed);
        JPanel asPrompt = new JPanel(new BorderLayout());
        asPrompt.add(new JLabel("Do you wish to change the cell?"), "North");
        asPrompt.add(toShow);
        send(promptYesNo(asPrompt));
      }

      public void writeReindexed(LaueLogEvent event) {
        send(promptYesNo("Write reindexed information to " + event.getRefFilename() + "?"));
      }
    });

    parser.start();
  }

  private void promptForSoln(ResultsTable data) {
    final JPromptTableDialog dlg = new JResultsDialog(parentFrame, data);
    dlg.pack();
    dlg.addPromptListener(new PromptListener() {
      // Only acceptance writes a reply; cancelling the dialog sends nothing to dtcell.
      public void accepted(PromptEvent event) {
        send(dlg.getReply());
      }

      public void canceled(PromptEvent event) {
      }
    });
    dlg.setVisible(true);
  }

  private void send(String line) {
    try {
      // The newline ends the answer line, and flush pushes it to the process at once instead of
      // leaving it buffered.
      outputStream.write((line + "\n").getBytes());
      outputStream.flush();
    } catch (IOException e) {
      // A failed write is only logged, so the caller carries on and dtcell receives no answer.
      LOGGER.error("Unable to write laue solution response to d*TREK: " + e);
    }
  }

  private String promptYesNo(Object msg) {
    int ans = JOptionPane.showConfirmDialog(parentFrame, msg, "Laue Check", JOptionPane.YES_NO_OPTION);
    // Any result other than Yes, including closing the dialog, is sent as "N".
    return (ans == JOptionPane.YES_OPTION ? "Y" : "N");
  }
}
