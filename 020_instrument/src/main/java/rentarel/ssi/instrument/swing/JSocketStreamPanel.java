/*
 * Shows every Tcl string received from a TclStreamBroadcaster as a line of text. Each string is
 * printed into a pipe, and the pipe's reading end feeds a JTextStreamPanel. An Update checkbox
 * decides whether arriving text is added to the displayed document.
 */
package rentarel.ssi.instrument.swing;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.io.PrintStream;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

import lombok.SneakyThrows;

import rentarel.ssi.core.comm.BufferedPipedInputStream;
import rentarel.ssi.core.comm.TclStreamAdapter;
import rentarel.ssi.core.comm.TclStreamBroadcaster;
import rentarel.ssi.core.comm.TclStreamEvent;
import rentarel.ssi.core.swing.JTextStreamPanel;

public class JSocketStreamPanel extends JPanel
{
    private final JCheckBox update = new JCheckBox("Update");

    /**
     * Lombok's SneakyThrows lets checked exceptions leave the constructor without a throws clause.
     */
    @SneakyThrows
    public JSocketStreamPanel(TclStreamBroadcaster broadcaster)
    {
        super();
        BufferedPipedInputStream bpis = new BufferedPipedInputStream(8192);
        PipedOutputStream pos = null;
        try {
            pos = new PipedOutputStream(bpis);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        // Auto-flush is on, so each println pushes its line through the pipe immediately.
        final PrintStream ps = new PrintStream(pos, true);

        broadcaster.addTclStreamListener(new TclStreamAdapter() {
            public void tclStringReceived(TclStreamEvent evt)
            {
                ps.println(evt.getTclString().toString());
            }
        });

        JTextStreamPanel textPanel = new JTextStreamPanel(bpis,
                new TclStringDocument() {
                    public void insertString(int offs, String str, AttributeSet a)
                            throws BadLocationException
                    {
                        // Text that arrives while Update is unticked is not passed to super, so it
                        // is dropped rather than queued and is never shown.
                        if (update.isSelected()) {
                            super.insertString(offs, str, a);
                        }
                    }
        });

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttons.add(update);

        setLayout(new BorderLayout());
        add(textPanel);
        add(buttons, BorderLayout.SOUTH);
    }
}
