/*
 * Panel with an explanatory label and a single Relocate button that calls `inst.relocate()`. The
 * button is registered with `Status` under the "xtal" key as a busy component. The panel reports a
 * preferred width of 150 px whatever its content.
 */
package rentarel.ssi.grip;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import rentarel.ssi.core.Status;
import rentarel.ssi.core.swing.TableLayout;

public class JRelocatePanel extends JPanel implements ActionListener
{
    private final Instrument inst;
    private final JButton relocateButton = new JButton("Relocate");

    public JRelocatePanel(Instrument instrument)
    {
        super(new TableLayout(new double[][]{{TableLayout.FILL,10,TableLayout.PREFERRED},
			                                 {TableLayout.PREFERRED,TableLayout.FILL}}));

        this.setName("Relocate");
        this.inst = instrument;

        relocateButton.addActionListener(this);
        Status.addBusyComponent("xtal", relocateButton);

        String text = "<html>Relocate instructs the robot to update mount points " +
                      "by searching for special reference locations.  This is a " +
                      "typical action if the instrumentation has been moved.";
        add(new JLabel(text), "0 0");

        add(relocateButton, "2 0 f t");
    }

    public void actionPerformed(ActionEvent evt)
    {
        // Every action event from the button calls `relocate` directly, with no confirmation step.
        inst.relocate();
    }

    public Dimension getPreferredSize()
    {
        Dimension size = super.getPreferredSize();
        // Only the width is fixed. The height still comes from the layout's own preferred size.
        size.width = 150;
        return size;
    }
}
