/*
 * Opens choice dialogs under the given frame while an indexing run is in progress, but only when
 * that run was started with prompting on. Each run start supplies the process's input stream and a
 * tee of its log. The parser's solution and orientation events open a dialog, and an accepted
 * reply is written back to the process; the final listing is ignored.
 */
package rentarel.ssi.dtrek.index;

import java.awt.Frame;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

import rentarel.ssi.dtrek.DtProcess;
import rentarel.ssi.dtrek.DtrekEvent;
import rentarel.ssi.dtrek.DtrekListener;
import rentarel.ssi.dtrek.DtrekProxy;
import rentarel.ssi.dtrek.swing.JPromptTableDialog;
import rentarel.ssi.dtrek.swing.PromptEvent;
import rentarel.ssi.dtrek.swing.PromptListener;

public class JIndexPrompt {

    private static final Logger LOGGER = Logger.getLogger(JIndexPrompt.class);

    /**
     * listen keeps no reference, so the new instance stays reachable only through the listener its
     * constructor registers with the proxy.
     */
    public static void listen(DtrekProxy dtrekProxy, Frame parentFrame) {
        new JIndexPrompt(dtrekProxy, parentFrame);
    }
    /**
     * Replaced at every run start, so a reply always goes to the most recent run's process.
     */
    private OutputStream outputStream;
    private boolean prompt;
    private final Frame parentFrame;

    private JIndexPrompt(DtrekProxy dtrekProxy, Frame parentFrame) {
        this.parentFrame = parentFrame;
        dtrekProxy.addDtrekListener(DtProcess.DTINDEX, new DtrekListener() {

            public void processStarted(DtrekEvent event) {
                assert event.getExe() == DtProcess.DTINDEX;
                indexStarted(event);
            }

            public void processFinished(DtrekEvent event) {
                assert event.getExe() == DtProcess.DTINDEX;
            }
        });
    }

    private void indexStarted(DtrekEvent event) {
        // Taken from the run's command arguments. When it is false, both find events below do
        // nothing.
        prompt = Index.getPrompt(event.getArgs());
        outputStream = event.getOutputStream();
        event.getInputStreamFactory();
        // The tee gives the parser its own copy of the output while the process keeps running.
        parseImpl(event.getInputStreamFactory().createTeeStream());
    }

    private void parseImpl(InputStream input) {
        IndexLogParser parser = new IndexLogParser(input);
        parser.addLogListener(new IndexLogListener() {

            public void solutionsFound(IndexLogEvent event) {
                JIndexPrompt.this.solutionsFound(event.getSolutions());
            }

            public void orientationsFound(IndexLogEvent event) {
                JIndexPrompt.this.orientationsFound(event.getOrientations());
            }

            // Final results need no reply, so this event is ignored here.
            public void finalListing(IndexLogEvent event) {
            }
        });
        parser.start();
    }

    private void solutionsFound(Solution[] solns) {
        if (prompt) {
            promptForSoln(solns);
        }
    }

    private void orientationsFound(OrientSolution[] solns) {
        if (prompt) {
            promptForOrient(solns);
        }
    }

    private void promptForSoln(Solution[] solns) {
        final JSolutionDialog dlg = new JSolutionDialog(parentFrame, solns);
        dlg.pack();
        dlg.addPromptListener(new PromptListener() {

            public void accepted(PromptEvent evt) {
                try {
                    // The reply is encoded with the platform default charset and flushed, so the
                    // process receives it at once.
                    outputStream.write(dlg.getReply().getBytes());
                    outputStream.flush();
                } catch (IOException ex) {
                    // The failure is logged at error level, and no reply reaches the process.
                    LOGGER.error("Unable to write index solution response to d*TREK: " + ex);
                }
            }

            // Cancelling writes nothing back.
            public void canceled(PromptEvent evt) {
            }
        });
        dlg.setVisible(true);
    }

    private void promptForOrient(OrientSolution[] solns) {
        // The variable has the base dialog type because only pack, the listener and getReply are
        // used.
        final JPromptTableDialog dlg = new JOrientDialog(parentFrame, solns);
        dlg.pack();
        dlg.addPromptListener(new PromptListener() {

            public void accepted(PromptEvent evt) {
                try {
                    outputStream.write(dlg.getReply().getBytes());
                    outputStream.flush();
                } catch (IOException ex) {
                    LOGGER.error("Unable to write index solution response to d*TREK: " + ex);
                }
            }

            public void canceled(PromptEvent evt) {
            }
        });
        dlg.setVisible(true);
    }
}
