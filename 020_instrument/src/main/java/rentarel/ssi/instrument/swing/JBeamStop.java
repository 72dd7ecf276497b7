/*
 * Builds a "Beam Stop" panel whose two stacked buttons set the given BeamStopState's position to
 * IN or OUT; both buttons are also registered with Status under "xtal" and with warningSupport.
 */
package rentarel.ssi.instrument.swing;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

import rentarel.ssi.core.Status;
import rentarel.ssi.core.swing.ButtonSizeGroup;
import rentarel.ssi.core.swing.JValidatingPanel;
import rentarel.ssi.instrument.BeamStopState;

public class JBeamStop extends JValidatingPanel {
  public JBeamStop(final BeamStopState beamStop) {
    super("Beam Stop");
    // Two rows, one column: the order of the add calls below puts "Move in" on top.
    setLayout(new GridLayout(2, 1));
    final JButton moveIn = new JButton("Move in");
    final JButton moveOut = new JButton("Move out");
    ButtonSizeGroup group = new ButtonSizeGroup();
    group.add(moveIn);
    group.add(moveOut);
    moveIn.addActionListener(
        new ActionListener() {
          public void actionPerformed(final ActionEvent event) {
            beamStop.setPosition(BeamStopState.Position.IN);
          }
        });
    moveOut.addActionListener(
        new ActionListener() {
          public void actionPerformed(final ActionEvent event) {
            beamStop.setPosition(BeamStopState.Position.OUT);
          }
        });
    // Each button sits in its own JPanel, whose default FlowLayout keeps it at preferred size
    // rather than stretched across the grid cell.
    JPanel inPanel = new JPanel();
    inPanel.add(moveIn);
    JPanel outPanel = new JPanel();
    outPanel.add(moveOut);
    add(inPanel);
    add(outPanel);
    Status.addBusyComponent("xtal", moveIn);
    Status.addBusyComponent("xtal", moveOut);
    warningSupport.addComponent(moveIn);
    warningSupport.addComponent(moveOut);
  }
}
