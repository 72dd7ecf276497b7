package rentarel.ssi.instrument.swing;

import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rentarel.ssi.core.swing.JView;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.corex.instr.GonioStateMoveAdapter;
import rentarel.ssi.corex.instr.swing.JHardwareState;
import rentarel.ssi.corex.singlextal.Instrument;
import rentarel.ssi.instrument.AbortConfirm;

/**
 * <code>JInstrStateView</code> provides a window for displaying the state of the
 * <code>Instrument</code> at any given moment.  It shows the shutter state, the
 * moveable goniometers and a label with the current instrument state together
 * with an attached <code>Abort</code> button.
 * <p>
 * Aborting the instrument results in an `Abort' state.  This is initiated by
 * pressing the <code>Abort</code> button.  To return from the aborted state, the
 * <code>Reset</code> button is used to finish the abort procedure.
 * <p>
 * Pressing the <code>Abort</code> button shows the <code>AbortConfirm</code>
 * dialog before the instrument is aborted.
 *
 * @see rentarel.ssi.instrument.AbortConfirm
 * @see rentarel.ssi.core.swing.JView
 */
public class JInstrStateView extends JView {

  // The icon used to signify a status view  window.
  private static final URL url = JInstrStateView.class.getResource("/rentarel/ssi/instrument/images/InstrState16.gif");

  // Icon used for the abort button when the ABORT_TEXT label is set
  private static final URL abortUrl = JInstrStateView.class.getResource("/rentarel/ssi/instrument/images/Abort16.gif");

  // Icon used for the abort button when the RESET_TEXT label is set
  private static final URL resetUrl = JInstrStateView.class.getResource("/rentarel/ssi/instrument/images/Reset16.gif");

  // The icon used for the abort button when the ABORT_TEXT label is set
  private static final Icon abortIcon = new ImageIcon(abortUrl);

  // The icon used for the abort button when the RESET_TEXT label is set
  private static final Icon resetIcon = new ImageIcon(resetUrl);

  // The label for the Abort button specifying that the button
  // will abort the instrument
  private static final String ABORT_TEXT = "Abort!";

  // The label for the Abort button specifying that the button
  // will reset the instrument
  private static final String RESET_TEXT = "Reset";

  // Panel specifying the state of the instruments shutter
  private final JShutterStatePanel shutterPanel;

  // The label that displays instrument-wide state messages.
  private final JLabel msgLabel;

  // The button used to abort instrument scans.
  private final JButton abort;

  // The instrument specified by this panel.
  private final Instrument instrument;

  /**
   * Constructs a hardware status view for the instrument having panels for the
   * shutter, the moveable goniometers and the instrument-wide state.
   *
   * @param instrument reference to the instrument for geometry information.
   */
  public JInstrStateView(Instrument instrument) {
    super("Instrument State");
    // getResource yields null when the image is not on the classpath, and then no icon property is
    // set.
    if (url != null) {
      putClientProperty("icon", new ImageIcon(url));
    }

    this.instrument = instrument;
    JPanel crysPanel = new JHardwareState(new GonioStateMoveAdapter(instrument.getCrysGonio()));
    crysPanel.setBorder(BorderFactory.createTitledBorder("Crystal Goniometer"));
    JPanel detPanel = new JHardwareState(new GonioStateMoveAdapter(instrument.getDetGonio()));
    detPanel.setBorder(BorderFactory.createTitledBorder("Detector Goniometer"));

    JPanel gonioPanel = new JPanel(new GridLayout(1, 2));
    gonioPanel.add(crysPanel);
    gonioPanel.add(detPanel);

    shutterPanel = new JShutterStatePanel(instrument.getShutter());
    shutterPanel.setBorder(BorderFactory.createTitledBorder("Shutter"));

    msgLabel = new JLabel();

    // Starts disabled. instrStateChanged enables it only while the instrument is in a state other
    // than IDLE.
    abort = new JButton(ABORT_TEXT, abortIcon);
    abort.setEnabled(false);
    abort.addActionListener(
        new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            abortClicked();
          }
        });

    JPanel abortPanel = new JPanel();
    // Message label on the left, filler in the middle, button on the right.
    abortPanel.setLayout(
        new TableLayout(
            new double[][] {{5, TableLayout.PREFERRED, TableLayout.FILL, TableLayout.PREFERRED, 5}, {5, TableLayout.PREFERRED, 5}}));
    abortPanel.add(msgLabel, "1 1 l c");
    abortPanel.add(abort, "3 1 r c");

    // Content rows are 1, 3, 5, 7, 9 and 11. They hold shutter, crystal goniometer, detector
    // goniometer, addCustom, nothing from this class, and the abort bar.
    this.setLayout(
        new TableLayout(
            new double[][] {
              {5, TableLayout.FILL, 5},
              {5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5,
                  TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5}
            }));

    add(shutterPanel, "1 1");
    // Both goniometer panels are built, but each is added only when its goniometer has at least
    // one moveable axis. Otherwise its row stays empty.
    if (crysGonioIsMoveable()) {
      add(crysPanel, "1 3");
    }
    if (detGonioIsMoveable()) {
      add(detPanel, "1 5");
    }
    add(abortPanel, "1 11 f f");
    // Hidden until a state change reports a state other than IDLE.
    msgLabel.setVisible(false);

    instrument.addChangeListener(
        new ChangeListener() {
          public void stateChanged(ChangeEvent e) {
            // instrStateChanged asserts it runs on the event dispatch thread, so the update is
            // queued there whatever thread fires the change.
            SwingUtilities.invokeLater(
                new Runnable() {
                  public void run() {
                    instrStateChanged();
                  }
                });
          } // end stateChanged
        });
  } // end Constructor

  private boolean detGonioIsMoveable() {
    return instrument.getDetGonio().getGonioConfig().getMoveableAxes().length > 0;
  }

  private boolean crysGonioIsMoveable() {
    return instrument.getCrysGonio().getGonioConfig().getMoveableAxes().length > 0;
  }

  // Called when the physical state of the instrument changes.
  private void instrStateChanged() {
    assert (SwingUtilities.isEventDispatchThread());

    // IDLE hides the message and disables the button. Every other state shows both.
    msgLabel.setVisible(instrument.getState() != Instrument.IDLE);
    abort.setEnabled(instrument.getState() != Instrument.IDLE);

    // The text is reset to ABORT_TEXT each time, so the button reads Reset only while the state is
    // ABORTED. abortClicked branches on this text.
    abort.setText(ABORT_TEXT);
    abort.setIcon(abortIcon);
    if (instrument.getState() == Instrument.ABORTED) {
      msgLabel.setText("Instrument has been aborted");
      abort.setText(RESET_TEXT);
      abort.setIcon(resetIcon);
    } else if (instrument.getState() == Instrument.UNKNOWN) {
      msgLabel.setText("Instrument state is unknown");
    } else {
      msgLabel.setText(instrument.getState().getComment());
    }
  }

  // Handle click of abort button.
  private void abortClicked() {
    Runnable r = null;
    // The label decides the action: ABORT_TEXT aborts and any other text resets. Changing either
    // constant changes the behaviour.
    if (abort.getText().equals(ABORT_TEXT)) {
      // show the abort confirmation dialog before aborting
      instrument.setSubState("Aborting...");
      // The view's root must be a Frame for this cast. The dialog is shown before the abort thread
      // starts.
      AbortConfirm.showDialog((Frame) SwingUtilities.getRoot(this), instrument);
      r =
          new Runnable() {
            public void run() {
              instrument.abort();
            }
          };
    } else {
      // The instrument was aborted before and one only needs to
      // reset the abort.
      instrument.setSubState("Resetting...");
      r =
          new Runnable() {
            public void run() {
              instrument.resetAbort();
            }
          };
    } // end if / else the instrument can be aborted.

    // Invoke the abort (reset abort) now that the confirm
    // dialog is done.
    Thread t = new Thread(r);
    // The abort or reset runs on its own named thread instead of the event dispatch thread. The
    // resulting state change comes back through the change listener.
    t.setName("Abort instrument");
    t.start();

  } // end abortClicked

  // Adds a custom Swing(J) component to the instrument status view.
  public void addCustom(JComponent c) {
    // The custom component goes in row 7, between the detector goniometer and the abort bar.
    add(c, "1 7");
  }
}
