/*
 * Keeps a command-line text pane and a Custom checkbox in step with a DtrekStep model, in both
 * directions. Model property changes reach modelChanged, which rewrites the text and the checkbox.
 * User edits go out through cmdLineChanged and customChanged, which write back to the model. The
 * two flags guiChanged and modelChanged mark which side is driving an update, so each side ignores
 * the echo of its own write and no update loops back. The text pane is editable only while the
 * model is in custom mode.
 */
package rentarel.ssi.dtrek.swing;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.dtrek.DtrekStep;

/**
 * Manages a custom command line text field and its relationship with the model.
 */
public class DtCmdLineSupport {

    private DtrekStep model;
    private final JTextPane cmdLine = new JTextPane();
    private final JCheckBox custom = new JCheckBox("Custom");
    private final Listener listener = new Listener();
    /**
     * True while this class writes to the model, so the property change events that the write
     * causes do not overwrite the widgets halfway through.
     */
    private boolean guiChanged = false;
    /**
     * True while the widgets are refreshed from the model; setText fires document events, and
     * these must not be written back as a user edit.
     */
    private boolean modelChanged = false;

    public DtCmdLineSupport() {
        this(null);
    }

    public DtCmdLineSupport(DtrekStep model) {
        this.model = model;

        cmdLine.getDocument().addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e) { cmdLineChanged(); }
            public void insertUpdate(DocumentEvent e) { cmdLineChanged(); }
            public void removeUpdate(DocumentEvent e) { cmdLineChanged(); }
        });
        int h = cmdLine.getPreferredSize().height;
        cmdLine.setPreferredSize(new Dimension(250, h));

        custom.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent a) { customChanged(); }
        });

        if (model != null) {
            setModel(model);
        }
    }

    /**
     * Requires a non-null model. The listener moves from any previous model to the new one, and
     * then the widgets are refreshed at once.
     */
    public void setModel(DtrekStep model) {
        if (this.model != null) {
            this.model.removePropertyChangeListener(listener);
        }
        model.addPropertyChangeListener(listener);
        this.model = model;
        modelChanged();
    }

    /**
     * Each document change copies the whole text into the model as its custom command.
     */
    private void cmdLineChanged() {
        if (modelChanged) return;

        assert cmdLine.isEnabled();
        assert model.isCustom();

        guiChanged = true;
        model.setCustomCommand(cmdLine.getText());
        guiChanged = false;
    }

    private void customChanged() {
        int result = 0;

        // Only unchecking asks for confirmation. showOptionDialog returns 0 for OK, 1 for CANCEL
        // and -1 if the dialog is closed, and anything but 0 re-checks the box.
        if (custom.isSelected() == false) {
            Object[] opts = { "OK", "CANCEL" };
            result = JOptionPane.showOptionDialog(null,
                "Leaving custom editing mode will NOT save user changes!\n" +
                "Continue anyway?",
                "Warning", JOptionPane.DEFAULT_OPTION,
                JOptionPane.WARNING_MESSAGE, null, opts, opts[0]);
        }

        if (result == 0) {
            if (modelChanged == false) {
                guiChanged = true;

                // Entering custom mode seeds the custom command with the command line the model
                // currently shows, so editing starts from that text.
                if (custom.isSelected()) {
                    model.setCustomCommand(model.getCommandLine());
                }
                model.setCustom(custom.isSelected());

                // Keeps cmdLineChanged() from writing the new text back to the model.
                modelChanged = true;
                updateCmdLine();
                modelChanged = false;
                guiChanged = false;
            }
        } else {
            // Cancel or closing the warning restores the checked state; setSelected fires no
            // ActionEvent, so customChanged is not entered again.
            custom.setSelected(true);
        }
    }

    /**
     * Re-reads the model into the widgets; it does nothing while a GUI-driven write is in
     * progress.
     */
    public void update() {
        modelChanged();
    }

    private void modelChanged() {
        if (guiChanged) return;

        modelChanged = true;
        updateCmdLine();
        custom.setSelected(model.isCustom());
        modelChanged = false;
    }

    /** Updates the cmdLine's text and editable status. */
    private void updateCmdLine() {
        cmdLine.setText(model.getCommandLine());
        cmdLine.setEditable(model.isCustom());
    }

    /**
     * Each call builds a new panel around the one shared text pane and checkbox. A Swing component
     * has a single parent, so only the latest panel keeps them.
     */
    public JPanel createStandardPanel() {
        JScrollPane cmdLineScroll = new JScrollPane(cmdLine);

        JPanel cmdPane = new JPanel();
        double f = TableLayout.FILL;
        double p = TableLayout.PREFERRED;
        double i = 5, z = 0;
        // The columns are a zero-width edge, the label at preferred width, a 5-pixel gap, the text
        // area filling the rest, a 5-pixel gap, the checkbox at preferred width and a zero-width
        // edge; the single content row is 50 pixels high.
        double[][] s = { { z, p, i, f, i, p, z },
                         { z, 50, z } };
        cmdPane.setLayout(new TableLayout(s));
        cmdPane.add(new JLabel("Command line:"), "1 1 l c");
        cmdPane.add(cmdLineScroll, "3 1 f f");
        cmdPane.add(custom, "5 1 l c");

        return cmdPane;
    }

    /**
     * Any property change on the model, whatever its name, triggers a full refresh.
     */
    private class Listener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent pce) {
            modelChanged();
        }
    }

}
