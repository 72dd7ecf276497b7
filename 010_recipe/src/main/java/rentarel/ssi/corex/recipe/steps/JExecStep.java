/*
 * Customizer panel with one labelled text field for an ExecStep's command line. setObject copies
 * the command into the field, and the field writes its text back to the step only when it loses
 * focus.
 */
package rentarel.ssi.corex.recipe.steps;

import java.awt.BorderLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.beans.Customizer;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class JExecStep extends JPanel implements Customizer {
    private ExecStep step;
    private final JTextField text;

    public JExecStep() {
        text = new JTextField();
        text.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent event) {
                // Relies on setObject having already set step, which is null until then.
                step.setCommand(text.getText());
            }
        });

        JPanel panel = new JPanel(new BorderLayout());
        panel.add(new JLabel("Command line:"), BorderLayout.WEST);
        panel.add(text);

        setLayout(new BorderLayout(4, 4));
        add(panel, BorderLayout.NORTH);
    }

    public void setObject(Object o) {
        step = (ExecStep)o;
        text.setText(step.getCommand());
    }
}
