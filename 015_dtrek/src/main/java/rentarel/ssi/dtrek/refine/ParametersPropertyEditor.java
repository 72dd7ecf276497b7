/*
 * Edits a Parameters value through a compact field showing its flag string and a button that opens
 * an OK/Cancel dialog on a copy. Only OK stores the copy as the new value, so cancelling leaves
 * the current object untouched.
 */
package rentarel.ssi.dtrek.refine;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyEditorSupport;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import rentarel.ssi.core.swing.JCompAndHeading;
import rentarel.ssi.core.swing.TableLayout;

/**
 * Edits the Parameters in a dialog
 *
 */
public class ParametersPropertyEditor extends PropertyEditorSupport {

//------------------------------------------------------------------------------
// PROPERTY EDITOR METHODS
//------------------------------------------------------------------------------

    /**
     *
     * @return true
     */
    public boolean supportsCustomEditor() {
        return true;
    }

    /**
     * Gets the current parameter
     *
     * @return the current parameter
     */
    private Parameters getParams() {
        return (Parameters)getValue();
    }

    /**
     * Gets the editor
     *
     * @return the editor
     */
    public Component getCustomEditor() {
        final JPanel ret = new JPanel();
        ret.setLayout(new TableLayout(new double[][] { { 0.0, TableLayout.FILL, 1.0, TableLayout.PREFERRED, 0.0 },
                {0.0,TableLayout.FILL,0.0}}));
        // The field is read-only; changes happen only through the dialog.
        final JTextField text = new JTextField(getParams().getCmdLine());
        text.setEditable(false);
        final JButton button = new JButton("...");
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                showDlg(ret);
                // Refreshed after the dialog closes, whether or not the value changed.
                text.setText(getParams().getCmdLine());
            }
        });
        ret.add(text,"1 1");
        ret.add(button,"3 1");
        return ret;
    }

    /**
     * Shows the editor in a dialog
     */
    private void showDlg(JComponent comp) {
        // Editing a copy leaves the current value's check boxes unchanged until the user confirms.
        final Parameters params = Parameters.copy(getParams());
        if(JCompAndHeading.showOkCancel(comp,params.getComponent(),"Parameters") == JOptionPane.OK_OPTION)
            setValue(params);
    }




}
