/*
 * Swing view with Start and Stop buttons that open and close listening on the instrument, process
 * and viewer TclServerThreads handed in through setServer. Two labels show Listening or Stopped,
 * and the instrument label also shows any text passed to statusChanged. The listening flag keeps
 * Start and Stop from acting twice in a row, and both return at once while no viewer server is
 * set, so setServer must be called before the buttons do anything.
 */
package rentarel.ssi.core;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

import rentarel.ssi.core.comm.TclServerThread;
import rentarel.ssi.core.swing.JView;
import rentarel.ssi.core.swing.TableLayout;

public class RemoteServerControl extends JView implements RemoteStatusListener {
    private final JButton startBtn;
    private final JButton stopBtn;

    private boolean listening = false;
    private String sendText = new String("");
    private JLabel iStatus = new JLabel("Stopped");
    private JLabel vStatus = new JLabel("Stopped");
    private JTextField sendField = new JTextField("");
    private TclServerThread remoteInstrumentServer = null;
    private TclServerThread remoteProcessServer = null;
    private TclServerThread remoteViewerServer = null;

    public RemoteServerControl(String name) {
        super(name);

        // Five columns (5-pixel gaps around a 40/60 split) and fifteen rows alternating 5-pixel
        // gaps with preferred-height rows; the constraint strings below give column, row and
        // alignment, so 1, 3 means the 40 percent column, second content row.
        setLayout(new TableLayout(new double[][] { { 5, 0.4, 5, 0.6, 5 },
                                           { 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5,
                                             TableLayout.PREFERRED, 5,TableLayout.PREFERRED,5,
                                             TableLayout.PREFERRED,5,TableLayout.PREFERRED,5,
                                             TableLayout.PREFERRED,5} } ));
        // Listen Button
        startBtn = new JButton("Start");
        startBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                start();
            }
        });
        stopBtn = new JButton("Stop");
        stopBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                stop();
            }
        });
        add(new JLabel("Instrument Control Server"), "1, 1, l, c");
        JPanel panelCont = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        panelCont.add(new JLabel("Instrument Control Server Status: "));
        panelCont.add(this.iStatus);
        add(panelCont, "1, 3, l, c");
        JPanel panelGen = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        panelGen.add(new JLabel("Image Viewer Server Status: "));
        panelGen.add(this.vStatus);
        add(panelGen, "1, 5, l, c");
        JPanel panelFocus = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        panelFocus.add(startBtn);
        panelFocus.add(stopBtn);
        add(panelFocus, "1, 7, l, c");
    }

    /**
     * Stores tst in the field whose RemoteModule tag constant matches s; any other value leaves
     * all three fields unchanged.
     */
    public void setServer(String s, TclServerThread tst) {
        if (s == RemoteModule.INSTRUMENT_TAG)
            remoteInstrumentServer = tst;
        else if (s == RemoteModule.PROCESS_TAG)
            remoteProcessServer = tst;
        else if (s == RemoteModule.VIEWER_TAG)
            remoteViewerServer = tst;

    }

    private void start() {
        if (remoteViewerServer == null)
            return;
        if ( ! this.listening ) {
            // Counts servers already started so a failure shuts down only those: if the process
            // server throws, started is 1 and only the instrument server stops listening; if the
            // viewer server throws, started is 2 and both earlier ones stop.
            int started = 0;
            try {
                remoteInstrumentServer.start();
                started++;
                remoteProcessServer.start();
                started++;
                remoteViewerServer.start();
                this.listening = true;
                this.iStatus.setText("Listening");
                this.vStatus.setText("Listening");
                // After a successful start only Stop is enabled; stop reverses this so exactly one
                // button is active.
                this.startBtn.setEnabled(false);
                this.stopBtn.setEnabled(true);
                Logger.getLogger(RemoteServerModule.class).info("***RemoteServer: Listening");
            } catch (java.io.IOException ioe) {
                if (started > 0)
                    remoteInstrumentServer.stopListening();
                if (started > 1)
                    remoteProcessServer.stopListening();
                ioe.printStackTrace();
            }
        }
    }

    private void stop() {
        if (remoteViewerServer == null)
            return;
        if ( this.listening ) {
            remoteInstrumentServer.stopListening();
            remoteProcessServer.stopListening();
            remoteViewerServer.stopListening();
            this.iStatus.setText("Stopped");
            this.vStatus.setText("Stopped");
            this.stopBtn.setEnabled(false);
            this.startBtn.setEnabled(true);
            iStatus.repaint();
            vStatus.repaint();
            this.listening = false;
            Logger.getLogger(RemoteServerModule.class).info("***RemoteServer: Stoped Listening");
        }
    }

    private void send(String str) {
        if (remoteInstrumentServer == null )
            return;
        if ( this.listening )  try {
            remoteInstrumentServer.write(null, str);
        } catch (IOException e) {
                e.printStackTrace();
        }
    }

    /**
     * Shows the reported text on the instrument label only; the viewer label keeps its value.
     */
    public void statusChanged(String status) {
        iStatus.setText(status);
    }

}
