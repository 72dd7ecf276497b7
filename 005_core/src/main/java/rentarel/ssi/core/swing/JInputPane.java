/*
 * Builds and shows a blocking modal dialog and reports whether OK was pressed. The shorter
 * overloads feed into the six-argument form and fill in a WarningSupport, a heading equal to the
 * title, and the text "OK". The dialog stacks a JHeadingPanel for the WarningSupport, the message,
 * and a button row, and it hands the OK button to the WarningSupport. The call waits in setVisible
 * until a button disposes the dialog, then returns the result.
 */
package rentarel.ssi.core.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A modal dialog asking for input: a heading with the warnings of the input, the input itself,
 * and OK and Cancel. OK is disabled while the input has errors.
 */
public class JInputPane {
    /**
     * These values equal JOptionPane's, so callers can compare them with either.
     */
    public static final int OK = JOptionPane.OK_OPTION;
    public static final int CANCEL = JOptionPane.CANCEL_OPTION;

    /**
     * A message that carries its own warnings (a JValidatingPanel's "warningSupport" property) keeps OK
     * disabled while they hold errors.
     */
    public static int showInputDialog(Component parent, Object message, String title) {
        // If the component has no such property, or the property is not a WarningSupport, a new
        // empty one is used.
        Object ws = message instanceof JComponent ? ((JComponent) message).getClientProperty("warningSupport") : null;
        return showInputDialog(parent, message, title, ws instanceof WarningSupport ? (WarningSupport) ws
                : new WarningSupport());
    }

    public static int showInputDialog(Component parent, Object message, String title, WarningSupport ws) {
        return showInputDialog(parent, message, title, ws, title);
    }

    public static int showInputDialog(Component parent, Object message, String title, WarningSupport ws,
            String heading) {
        return showInputDialog(parent, message, title, ws, heading, "OK");
    }

    /**
     * @param message the input, a component or a text
     * @return OK or CANCEL
     */
    public static int showInputDialog(Component parent, Object message, String title, WarningSupport ws,
            String heading, String okText) {
        // A null parent gives a null owner, and a Window is its own owner. Any other component
        // uses its window ancestor, which is null if it is not in a window.
        Window owner = (parent == null || parent instanceof Window) ? (Window) parent
                : SwingUtilities.getWindowAncestor(parent);
        final JDialog dialog = new JDialog(owner, title, JDialog.DEFAULT_MODALITY_TYPE);
        // The result is held in a one-element array so the listeners can write to it. It starts as
        // CANCEL, so closing the window from its frame gives the same result as pressing Cancel.
        final int[] result = { CANCEL };

        JButton ok = new JButton(okText);
        JButton cancel = new JButton("Cancel");
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                result[0] = OK;
                dialog.dispose();
            }
        });
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        });
        ws.addComponent(ok);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);

        JPanel content = new JPanel(new BorderLayout(5, 5));
        content.add(new JHeadingPanel(heading, ws), BorderLayout.NORTH);
        content.add(message instanceof Component ? (Component) message : new JLabel(String.valueOf(message)),
                BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        content.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        dialog.setContentPane(content);
        // Pressing Enter triggers OK.
        dialog.getRootPane().setDefaultButton(ok);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        // A modal dialog blocks here until it is disposed, and only then is the result read.
        dialog.setVisible(true);
        return result[0];
    }
}
