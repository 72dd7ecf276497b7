package rentarel.ssi.instrument.swing;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import rentarel.ssi.core.swing.JDoubleField;
import rentarel.ssi.core.swing.JValidatingPanel;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.core.util.Units;
import rentarel.ssi.corex.singlextal.Instrument;
import rentarel.ssi.corex.singlextal.swing.Utilities;
import rentarel.ssi.instrument.BinMode;

/**
 * <code>JExposeAndRead</code> provides Swing components for exposure and read
 * functions of the Instrument.  This panel is used to collect an image outside
 * of a scan.  The runtime parameters of this panel are the time taken to acquire
 * the detector image, the binning mode of the detector, the shutter state and
 * whether to dezinger.
 */
public class JExposeAndRead extends JValidatingPanel {

  /**
   * Exposure time text in the unit chosen in timeUnitsCombo. It starts at "60" in seconds.
   */
  private final JDoubleField expTime;

  // Holds the time units of the exposure.  Defaults to seconds.
  private Units timeUnits;

  // A combo box allowing selection for various time units
  private final JComboBox timeUnitsCombo;

  /**
   * Passed to exposeAndRead as the dezinger flag and starts unchecked.
   */
  private final JCheckBox dezinger;

  // Select among various binning options.
  private final InstanceButtonGroup binning;

  // Select between open and closed shutter.
  private final InstanceButtonGroup shutter;

  // Button to start the exposure
  private final JButton expose;

  private final Instrument instrument;

  /**
   * Creates a new exposure and reading image collection component configured
   * to use the specified instrument for image collection, having a list of binning
   * options specified by modes
   *
   * @param instrument the instrument used for image collection.
   * @param modes a list of available binning modes for the collected image.
   */
  public JExposeAndRead(Instrument instrument, BinMode[] modes) {
    super("Expose and Read");
    this.instrument = instrument;

    expTime = new JDoubleField("60");

    expTime
        .getDocument()
        .addDocumentListener(
            new DocumentListener() {
              public void changedUpdate(DocumentEvent e) {
                changed();
              }

              public void insertUpdate(DocumentEvent e) {
                changed();
              }

              public void removeUpdate(DocumentEvent e) {
                changed();
              }

              // Negative values get an error and zero is accepted. Text that does not parse gets a
              // separate error, which is tracked by the same warning support as the expose button.
              private void changed() {
                try {
                  if (expTime.doubleValue() < 0.0) {
                    warningSupport.putError(
                        expTime, "Exposure time must be a positive number");
                  } else {
                    warningSupport.remove(expTime);
                  }
                } catch (NumberFormatException e) {
                  warningSupport.putError(expTime, "Exposure time must be a number");
                }
              }
            });

    // timeUnits must always match the combo's selection, because timeUnitsChanged converts from
    // this stored value. The listener is added after the initial selection, so setting it triggers
    // no conversion.
    timeUnits = Units.SECONDS;
    timeUnitsCombo = new JComboBox(new Units[] {Units.SECONDS, Units.MINUTES});
    timeUnitsCombo.setSelectedItem(timeUnits);
    timeUnitsCombo.addActionListener(
        new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            timeUnitsChanged();
          }
        });

    JPanel expPanel =
        Utilities.createPanel(
            new JLabel("Exposure time"), expTime, timeUnitsCombo);
    dezinger = new JCheckBox("Dezinger");
    dezinger.setSelected(false);
    JRadioButton openButton;

    // GridLayout with a fixed row count adds columns as needed. For example, four bin modes lay
    // out as 2 rows by 2 columns.
    JPanel binPanel = new JPanel(new GridLayout(2, 1));
    binPanel.setBorder(BorderFactory.createTitledBorder("Bin mode"));
    binning = new InstanceButtonGroup();
    // Each button carries its BinMode in the "BinMode" client property, which doExpose reads back.
    // The first mode starts selected, so a selection exists whenever modes is non-empty.
    for (int i = 0; i < modes.length; i++) {
      JRadioButton modeButton = new JRadioButton(modes[i].toString());
      modeButton.putClientProperty("BinMode", modes[i]);
      binning.add(modeButton);
      binPanel.add(modeButton);
      if (i == 0) {
        modeButton.setSelected(true);
      }
    }

    JPanel shutterPanel = new JPanel(new GridLayout(2, 1));
    shutterPanel.setBorder(BorderFactory.createTitledBorder("Shutter"));
    shutter = new InstanceButtonGroup();
    openButton = new JRadioButton("Open");
    shutter.add(openButton);
    shutterPanel.add(openButton);
    // Open is the default. Only the open button is read when exposing; Closed is simply the other
    // choice in the group.
    openButton.setSelected(true);
    JRadioButton closedButton = new JRadioButton("Closed");
    shutter.add(closedButton);
    shutterPanel.add(closedButton);

    JPanel optionsPanel = new JPanel(new GridLayout(1, 2));
    optionsPanel.add(binPanel);
    optionsPanel.add(shutterPanel);

    JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

    expose = new JButton("Expose and read");
    final JRadioButton finalOpenButton = openButton;
    expose.addActionListener(
        new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            // The shutter choice is read when the button is pressed, not when the panel is built.
            doExpose(finalOpenButton.isSelected());
          }
        });

    buttonPanel.add(expose);
    warningSupport.addComponent(expose);
    warningSupport.addBusyStateType("xtal");

    // Content in rows 1, 3, 5 and 7 at preferred height, separated by 5-pixel spacer rows.
    setLayout(
        new TableLayout(
            new double[][] {
              {5, TableLayout.FILL, 5},
              {5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5,
                  TableLayout.PREFERRED, 5}
            }));
    add(expPanel, "1 1");
    add(dezinger, "1 3");
    add(optionsPanel, "1 5");
    add(buttonPanel, "1 7");
  }

  // Signal the instrument to start the exposure.
  private void doExpose(boolean openShutter) {
    // The selected button's client property supplies the BinMode, and its getValue() is what the
    // instrument receives.
    BinMode mode = (BinMode) binning.getSelectedButton().getClientProperty("BinMode");
    instrument.exposeAndRead(openShutter, timeUnits.convert(expTime.doubleValue(), Units.SECONDS), mode.getValue(), dezinger.isSelected());
  }

  // Update the units of the exposure time to reflect user selections
  private void timeUnitsChanged() {
    Units old = timeUnits;
    // timeUnits is updated before the text is parsed. If the text is not a number, the new unit
    // stays selected and the text is left as typed.
    timeUnits = (Units) timeUnitsCombo.getSelectedItem();
    String text = expTime.getText();
    try {
      double value = Double.parseDouble(text);
      value = old.convert(value, timeUnits, null);
      // All fraction digits of the value, a period as decimal separator and no grouping separators.
      // For example, 1234.5 shows as 1234.5 rather than 1,234.5.
      NumberFormat fmt = NumberFormat.getNumberInstance(Locale.ROOT);
      fmt.setMaximumFractionDigits(Integer.MAX_VALUE);
      fmt.setGroupingUsed(false);
      expTime.setText(fmt.format(value));
    } catch (NumberFormatException e) {
      // leave a non-numeric exposure time unchanged
    }
  }
}
