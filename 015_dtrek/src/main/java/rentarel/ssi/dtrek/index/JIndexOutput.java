/*
 * Shows the indexing process's results in three tabs, for solutions, orientations and the final
 * crystal, and fills them as the log is parsed. Output comes either live, from a tee of the
 * running process's output when a run starts, or from a log file chosen with Load. Both paths go
 * through parseImpl, which clears the tabs and lets parser events add a table or crystal panel to
 * the matching tab. The source label shows where the results came from: "Current run", then "Last
 * run" once the process ends, or the path of a loaded file.
 */
package rentarel.ssi.dtrek.index;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.apache.log4j.Logger;

import rentarel.ssi.core.swing.JView;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.core.util.MutableDirectory;
import rentarel.ssi.corex.crystal.Crystal;
import rentarel.ssi.dtrek.DtProcess;
import rentarel.ssi.dtrek.DtrekEvent;
import rentarel.ssi.dtrek.DtrekListener;
import rentarel.ssi.dtrek.DtrekProxy;
import rentarel.ssi.dtrek.swing.JPromptTableDialog;
import rentarel.ssi.dtrek.swing.PromptEvent;
import rentarel.ssi.dtrek.swing.PromptListener;
import rentarel.ssi.jdtrektools.swing.JCrystal;

public class JIndexOutput extends JView {

    private static final Logger LOGGER = Logger.getLogger(JIndexOutput.class);
    /**
     * Stream to the running process's input. It is set when a run starts and is used to send a
     * chosen reply.
     */
    private OutputStream outputStream;
    private boolean prompt;
    private final MutableDirectory workingDir;
    private final JTabbedPane tabs = new JTabbedPane();
    /**
     * A GridLayout with one row works out its column count from the number of children. One panel
     * fills the tab, and a second one added before the next clear would sit beside it.
     */
    private final JPanel soln = new JPanel(new GridLayout(1, 1, 5, 5));
    private final JPanel orient = new JPanel(new GridLayout(1, 1, 5, 5));
    private final JPanel result = new JPanel(new GridLayout(1, 1, 5, 5));
    private final JLabel source = new JLabel();

    public JIndexOutput(DtrekProxy dtrekProxy, MutableDirectory workingDir) {
        super("Index Output");
        this.workingDir = workingDir;
        // Registered only for the indexing executable, so the asserts in both callbacks just
        // confirm the proxy's filtering.
        dtrekProxy.addDtrekListener(DtProcess.DTINDEX, new DtrekListener() {

            public void processStarted(DtrekEvent event) {
                assert event.getExe() == DtProcess.DTINDEX;
                indexStarted(event);
            }

            public void processFinished(DtrekEvent event) {
                assert event.getExe() == DtProcess.DTINDEX;
                indexFinished(event);
            }
        });
        tabs.addTab("Solutions", soln);
        tabs.addTab("Orientations", orient);
        tabs.addTab("Result", result);
        add(tabs);

        JButton button = new JButton("Load...");
        button.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent event) {
                browse();
            }
        });
        JPanel bottom = new JPanel();
        bottom.setLayout(new TableLayout(new double[][]{
                    {5.0, TableLayout.PREFERRED, 5.0, TableLayout.FILL, 5.0, TableLayout.PREFERRED, 5.0,},
                    {5.0, TableLayout.PREFERRED, 5.0}}));
        bottom.add(new JLabel("Source:"), "1 1 r c");
        bottom.add(source, "3 1 f c");
        bottom.add(button, "5 1 c c");
        add(bottom, "South");
    }

    protected void browse() {
        JFileChooser chooser = new JFileChooser();
        chooser.addChoosableFileFilter(new FileFilter() {

            @Override
            public boolean accept(File f) {
                // matches needs the whole name to fit the pattern, so "dtindex.log" and
                // "dtindex_2.log.bak" pass, while "old_dtindex.log" does not.
                return f.getName().matches("dtindex.*log.*");
            }

            @Override
            public String getDescription() {
                return "dtindex log files";
            }
        });
        // Starts in the shared working directory instead of the chooser's default.
        chooser.setCurrentDirectory(workingDir.get());
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            try {
                parse(chooser.getSelectedFile());
            } catch (FileNotFoundException ex) {
                JOptionPane.showMessageDialog(this, "Unable to load: " + ex,
                        "Error",
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    private void indexStarted(DtrekEvent event) {
        // Reads from the run's command arguments whether the run was asked to prompt.
        prompt = Index.getPrompt(event.getArgs());
        outputStream = event.getOutputStream();
        event.getInputStreamFactory();
        // The tee stream gives the parser its own copy of the process output while the run goes
        // on.
        parseImpl(event.getInputStreamFactory().createTeeStream());
        source.setText("Current run");
    }

    public void parse(File dtIndexLog) throws FileNotFoundException {
        // A loaded log is not a live run, so prompting is switched off.
        prompt = false;
        parseImpl(new FileInputStream(dtIndexLog));
        source.setText(dtIndexLog.getAbsolutePath());
    }

    private void parseImpl(InputStream input) {
        // Clearing all three tabs first keeps results from an earlier run or file from mixing with
        // the new ones.
        soln.removeAll();
        orient.removeAll();
        result.removeAll();
        tabs.setSelectedComponent(soln);
        soln.revalidate();
        IndexLogParser parser = new IndexLogParser(input);
        parser.addLogListener(new IndexLogListener() {

            public void solutionsFound(IndexLogEvent event) {
                JIndexOutput.this.solutionsFound(event.getSolutions());
            }

            public void orientationsFound(IndexLogEvent event) {
                JIndexOutput.this.orientationsFound(event.getOrientations());
            }

            public void finalListing(IndexLogEvent event) {
                JIndexOutput.this.finalListing(event.getCrystal());
            }
        });
        // The listener is added before start, so no event raised during parsing can be missed.
        parser.start();
    }

    protected void solutionsFound(Solution[] solutions) {
        JTable table = new JTable(new SolnTableModel(solutions));
        JPanel panel = new JPanel(new BorderLayout());
        JScrollPane scroll = new JScrollPane(table);
        panel.add(scroll);
        panel.add(new JLabel(
                "Solutions:"), "North");
        soln.add(panel);
        // Each result brings its own tab to the front, so the view follows the parse from
        // solutions to orientations to the final result.
        tabs.setSelectedComponent(soln);
    }

    protected void orientationsFound(OrientSolution[] solutions) {
        JTable table = new JTable(new OrientSolnTableModel(solutions));
        JPanel panel = new JPanel(new BorderLayout());
        JScrollPane scroll = new JScrollPane(table);
        panel.add(scroll);
        panel.add(new JLabel(
                "Orientations:"), "North");
        orient.add(panel);
        tabs.setSelectedComponent(orient);
    }

    protected void finalListing(Crystal crystal) {
        JCrystal finalXtal = new JCrystal(crystal);
        // Read-only, because the listing only reports what the indexing produced.
        finalXtal.setEditable(false);
        JPanel panel = new JPanel(new BorderLayout());
        JScrollPane scroll = new JScrollPane(finalXtal);
        panel.add(scroll);
        panel.add(new JLabel(
                "Results:"), "North");
        result.add(panel);
        tabs.setSelectedComponent(result);

    }

    private void indexFinished(DtrekEvent event) {
        // Live output was labelled "Current run" at start; this marks that run as finished.
        source.setText("Last run");
    }

    private void promptForSoln(Solution[] solns) {
        final JSolutionDialog dlg;
        // The dialog needs an owner window. A Frame owner gets the Frame constructor, and any
        // other window is cast to Dialog.
        Window window = SwingUtilities.windowForComponent(this);
        if (window instanceof Frame) {
            dlg = new JSolutionDialog((Frame) window, solns);
        } else {
            dlg = new JSolutionDialog((Dialog) window, solns);
        }
        dlg.pack();
        dlg.addPromptListener(new PromptListener() {

            public void accepted(PromptEvent evt) {
                try {
                    // The reply is encoded with the platform default charset and flushed at once,
                    // so it reaches the process without sitting in a buffer.
                    outputStream.write(dlg.getReply().getBytes());
                    outputStream.flush();
                } catch (IOException ex) {
                    // A failed write is only logged as a warning and is not retried.
                    LOGGER.warn("Unable to write index solution response to d*TREK: " + ex);
                }
            }

            // Cancelling sends nothing to the process.
            public void canceled(PromptEvent evt) {
            }
        });
        dlg.setVisible(true);
    }

    private void promptForOrient(OrientSolution[] solns) {
        final JPromptTableDialog dlg;
        Window window = SwingUtilities.windowForComponent(this);
        if (window instanceof Frame) {
            // Uses the same owner choice as promptForSoln. The variable has the base dialog type
            // because only pack, the listener and getReply are used.
            dlg = new JOrientDialog((Frame) window, solns);
        } else {
            dlg = new JOrientDialog((Dialog) window, solns);
        }
        dlg.pack();
        dlg.addPromptListener(new PromptListener() {

            public void accepted(PromptEvent evt) {
                try {
                    outputStream.write(dlg.getReply().getBytes());
                    outputStream.flush();
                } catch (IOException ex) {
                    LOGGER.warn("Unable to write index solution response to d*TREK: " + ex);
                }
            }

            public void canceled(PromptEvent evt) {
            }
        });
        dlg.setVisible(true);
    }
}
