/*
 * Shows a modal Parameters dialog for a JModel and reports whether the user accepted it. show
 * builds the dialog under the parent's window and blocks in setVisible until OK, Cancel or the
 * close box calls close. close detaches the model listener and disposes the dialog. Any property
 * change on the step model in the meantime marks the dialog as modified. The OK button is
 * registered with a WarningSupport that also takes in the model's own warning support and is shown
 * in the heading.
 */
package rentarel.ssi.dtrek.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

import rentarel.ssi.core.swing.JHeadingPanel;
import rentarel.ssi.core.swing.WarningSupport;
import rentarel.ssi.core.swing.util.WindowUtilities;
import rentarel.ssi.dtrek.DtrekStep;

/**
 * Allows the user to modify arguments.
 */
public class JArgsDialog extends JDialog {
    
    // Return values for show().
    public static final Result OK_RESULT = new Result("OK"),
                               CANCEL_RESULT = new Result("Cancel");
    
    private final JModel jmodel;
    private final DtrekStep model;
    /**
     * Set by ok or cancel before close, so show can read it after setVisible returns.
     */
    private Result result = null;
    private boolean modified = false;
    private final ModifiedListener modifiedListener = new ModifiedListener();
    private final WarningSupport ws = new WarningSupport();
    
    /**
     * Opens a child dialog.
     *
     * @return either {@link #OK_RESULT} or {@link #CANCEL_RESULT}
     * @see #OK_RESULT
     * @see #CANCEL_RESULT
     */
    public static Result show(Component parent, JModel jmodel) {
        // The owner window decides which JDialog constructor applies; anything that is not a Frame
        // is cast to Dialog.
        Window w = WindowUtilities.windowForComponent(parent);
        JArgsDialog dialog = null;
        if (w instanceof Frame) {
            dialog = new JArgsDialog((Frame)w, jmodel);
        } else {
            dialog = new JArgsDialog((Dialog)w, jmodel);
        }
        
        dialog.setLocationRelativeTo(w);
        
        // The dialog is modal, so this call returns only after close has run.
        dialog.setVisible(true);
        assert dialog.result != null;
        
        return dialog.result;
    }

    private JArgsDialog(Frame parent, JModel jmodel) {
        super(parent, "Parameters", true);
        this.jmodel = jmodel;
        model = jmodel.getModel();
        init();
    }
    
    private JArgsDialog(Dialog parent, JModel jmodel) {
        super(parent, "Parameters", true);
        this.jmodel = jmodel;
        model = jmodel.getModel();
        init();
    }
    
    private void init() {
        model.addPropertyChangeListener(modifiedListener);
        
        // The close box goes through cancel, so closing the window also sets a result.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) { cancel(); }
        });
        
        JButton ok = new JButton("OK");
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) { ok(); }
        });
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) { cancel(); }
        });
        
        JPanel buttons = new JPanel(new GridLayout(1, 0, 5, 0));
        buttons.add(ok);
        buttons.add(cancel);
        
        JPanel buttonsContainer = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonsContainer.add(buttons);
        
        // ws takes in the model's WarningSupport and the OK button, and is then handed to the
        // heading panel.
        ws.addComposite(jmodel.getWarningSupport());
        ws.addComponent(ok);
        
        JHeadingPanel heading = new JHeadingPanel(jmodel.getName() + " parameters", ws);
        JSsiPanel content = new JSsiPanel(heading, jmodel, buttonsContainer);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(content);
        pack();
    }
    
    private void cancel() {
        if (modified) {
        }
        result = CANCEL_RESULT;
        close();
    }
    
    private void ok() {
        result = OK_RESULT;
        close();
    }
    
    /**
     * Removing the listener stops the model from holding on to this dialog after it is disposed.
     */
    private void close() {
        jmodel.getModel().removePropertyChangeListener(modifiedListener);
        setVisible(false);
        dispose();
    }
    
    private class ModifiedListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent pce) {
            modified = true;
        }
    }
    
    /**
     * The private constructor means only the two public constants ever exist, so results can be
     * compared by identity.
     */
    private static class Result {
        private final String name;
        private Result(String name) { this.name = name; }
        public String toString() { return name; }
    }
}
