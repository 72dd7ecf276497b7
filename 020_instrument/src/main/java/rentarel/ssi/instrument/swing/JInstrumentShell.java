/*
 * Lets a user type a command string and send it to the Tcl thread for evaluation, showing parse
 * problems in a label above the text area. On Send, the text is parsed into TclParams, converted
 * by InstrTclParams.createFromTclParams, and its string form is passed to tclThread.eval with this
 * panel as the source. Close hides the window that holds the panel rather than disposing it.
 */
package rentarel.ssi.instrument.swing;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import rentarel.ssi.core.tcl.TclParams;
import rentarel.ssi.core.tcl.TclParseException;
import rentarel.ssi.core.tcl.TclThread;
import rentarel.ssi.instrument.InstrTclParams;

public class JInstrumentShell extends JPanel {
    /**
     * Shows the last parse error; it is cleared at the start of each send, so an earlier message
     * does not outlive a later successful send.
     */
    JLabel warning = new JLabel();

    public JInstrumentShell(final TclThread tclThread) {
        super(new BorderLayout());

        final JTextArea textArea = new JTextArea();
        JScrollPane scroller = new JScrollPane(textArea);
        scroller.setPreferredSize(new Dimension(400, 100));

        final JButton sendButton = new JButton("Send");
        sendButton.setMnemonic(KeyEvent.VK_S);

        sendButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                warning.setText("");
                TclParams params = null;
                try {
                   // An empty text area is turned into a TclParseException so that it is reported
                   // through the same catch block as a malformed string.
                   if(textArea.getText().length() == 0)
                        throw new TclParseException("No string specified");

                    params = new TclParams(textArea.getText());
                    params = InstrTclParams.createFromTclParams(params);

                    tclThread.eval(params.toString(), JInstrumentShell.this);
                } catch (TclParseException e) {
                    warning.setText("Illegal string: " + e.getMessage());
                    return;
                }
            }
        });

        JButton closeButton = new JButton("Close");
        closeButton.setMnemonic(KeyEvent.VK_C);
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // getRoot finds the top-level container holding this panel; it is only hidden, so
                // the typed text stays in place.
                SwingUtilities.getRoot(JInstrumentShell.this).setVisible(false);
            }
        });

        JPanel buttons = new JPanel();
        buttons.add(sendButton);
        buttons.add(closeButton);

        add(warning, BorderLayout.NORTH);
        add(scroller);
        add(buttons, BorderLayout.SOUTH);
    }

}
