package rentarel.ssi.instrument.swing;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import rentarel.ssi.core.Status;
import rentarel.ssi.core.swing.JDoubleField;
import rentarel.ssi.core.swing.JIntegerField;
import rentarel.ssi.core.swing.JValidatingPanel;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.corex.singlextal.Instrument;
import rentarel.ssi.corex.singlextal.swing.Utilities;

/**
 * <code>JDirectBeamShots</code> provides a panel that is capable of collecting
 * direct beam shot images.
 */
public class JDirectBeamShots extends JValidatingPanel implements DocumentListener {

  // The instrument used to collect images.
  private final Instrument instrument;

  // Holds the number of shots to take.
  private final JIntegerField numShots;

  // Holds the number of seconds for each shot.
  private final JDoubleField seconds;

  // Specifies whether or not the instrument should be
  // initialized before taking direct beam shots.
  private final JCheckBox init;

  // Button used to take the shots
  private final JButton take;

  /**
   * Creates a new direct beams shot panel the uses the specified instrument
   * for image collection.
   *
   * @param instrument the instrument used to collect images.
   */
  public JDirectBeamShots(Instrument instrument) {
    super("Direct Beam Shots");
    this.instrument = instrument;

    // One filled column between 5-pixel margins. Content goes in rows 1, 3, 5 and 7, each a
    // quarter-height row, with 5-pixel spacer rows between them.
    this.setLayout(
        new TableLayout(
            new double[][] {
              {5, TableLayout.FILL, 5},
              {5, 0.25, 5, 0.25, 5, 0.25, 5, 0.25, 5}
            }));

    // Both fields start valid (5 shots of 1.0 second). They share this panel as document listener,
    // so every edit revalidates.
    numShots = new JIntegerField("5");
    numShots.getDocument().addDocumentListener(this);
    seconds = new JDoubleField("1.0");
    seconds.getDocument().addDocumentListener(this);
    init = new JCheckBox("Initialize before taking direct beam shots");
    take = new JButton("Take direct beam shots");
    take.addActionListener(
        new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            take();
          }
        });

    JPanel takePanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    takePanel.add(take);

    add(
        Utilities.createPanel(new JLabel("Number of shots:"), numShots, new JLabel()),
        "1 1 f c");
    add(
        Utilities.createPanel(new JLabel("Exposure time:"), seconds, new JLabel("sec")),
        "1 3 f c");
    add(init, "1 5 l c");
    add(takePanel, "1 7 r c");

    warningSupport.addComponent(take);
    Status.addBusyComponent("xtal", take);
  }

  /**
   * @see DocumentListener#changedUpdate(DocumentEvent)
   */
  public void changedUpdate(DocumentEvent e) {
    changed(e);
  }

  /**
   * @see DocumentListener#insertUpdate(DocumentEvent)
   */
  public void insertUpdate(DocumentEvent e) {
    changed(e);
  }

  /**
   * @see DocumentListener#removeUpdate(DocumentEvent)
   */
  public void removeUpdate(DocumentEvent e) {
    changed(e);
  }

  // Updates validated values with warnings for erroneous values.
  private void changed(DocumentEvent evt) {
    // The source document decides which field to check. Any document other than the seconds field
    // is treated as numShots.
    if (evt.getDocument() == seconds.getDocument()) {
      try {
        // Only negative values get this error, and zero passes. Text that does not parse reaches
        // the catch and gets a separate message.
        if (seconds.doubleValue() < 0.0) {
          warningSupport.putError(seconds, "Exposure time must be a positive number");
        } else {
          warningSupport.remove(seconds);
        }
      } catch (NumberFormatException e) {
        warningSupport.putError(seconds, "Exposure time must be a number");
      }
    } else {
      try {
        if (numShots.intValue() < 0) {
          warningSupport.putError(numShots, "Number of shots must be a positive integer");
        } else {
          warningSupport.remove(numShots);
        }
      } catch (NumberFormatException e) {
        warningSupport.putError(numShots, "Number of shots must be an integer");
      }
    }
  }

  // Take the direct beam shots.
  private void take() {
    try {
      // The values are parsed when the button is pressed. Text that is not a number throws before
      // the instrument is called, and the dialog below reports it.
      take.setEnabled(false);
      instrument.takeDirectBeamShots(init.isSelected(), seconds.doubleValue(), numShots.intValue());
      take.setEnabled(true);
    } catch (NumberFormatException ex) {
      take.setEnabled(true);
      JOptionPane.showMessageDialog(null, "Illegal value", "Error", JOptionPane.ERROR_MESSAGE);
    }
  }
}
