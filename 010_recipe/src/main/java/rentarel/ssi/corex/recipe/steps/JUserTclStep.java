/*
 * Customizer for a UserTclStep: an editable combo box picks the Tcl thread by name, and a text
 * area holds the script. The combo starts with the thread names TclThread knows now and gains each
 * name reported later through its instance listener. The selected item's text goes to the step on
 * each combo action, and the script text goes to the step when the area loses focus. setObject
 * loads both fields from the step.
 */
package rentarel.ssi.corex.recipe.steps;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.beans.Customizer;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import rentarel.ssi.core.tcl.TclThread;

public class JUserTclStep extends JPanel implements Customizer {
    private UserTclStep step;
    private final JTextArea text;
    private final JComboBox threads;
    private final DefaultComboBoxModel model;

    public JUserTclStep() {
        text = new JTextArea();
        model = new DefaultComboBoxModel();

        threads = new JComboBox();
        threads.setEditable(true);
        threads.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // The combo is editable, so a typed name is passed to the step as is, even if it
                // matches no known thread.
                step.setThread(threads.getSelectedItem().toString());
            }
        });

        String[] instanceNames = TclThread.getInstanceNames();
        for (int i=0; i<instanceNames.length; i++) {
            model.addElement(instanceNames[i]);
        }
        threads.setModel(model);

        // Names of threads created after construction are appended, so the list stays current.
        TclThread.addInstanceListener(new TclThread.InstanceListener() {
            public void newInstance(String name) {
                model.addElement(name);
            }
        });

        text.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent event) {
                step.setScript(text.getText());
            }
        });

        setLayout(new BorderLayout(4, 4));
        add(threads, BorderLayout.NORTH);
        add(new JScrollPane(text));
    }

    public void setObject(Object o) {
        step = (UserTclStep)o;
        threads.setSelectedItem(step.getThread());
        text.setText(step.getScript());
    }
}
