/*
 * Presents the pins of a PinLengthInfo as a combo box of their labels. Choosing an entry
 * immediately stores its index as the current pin in that shared info, and setPinIndex and
 * getPinIndex let owners such as option pages read and reset the choice.
 */
package rentarel.ssi.imca.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.imca.PinLengthInfo;

public class JPinLengthPanel extends JPanel implements ActionListener {
    private final JComboBox pinLengthCombo = new JComboBox();

    private final PinLengthInfo pinInfo;

    public JPinLengthPanel(PinLengthInfo info) {
        // Three columns (fill, 80, fill) centre the combo in an 80-pixel column, and the rows give
        // no top gap and 5 pixels below it.
        super(new TableLayout(new double[][] {
                { TableLayout.FILL, 80, TableLayout.FILL },
                { 0, TableLayout.PREFERRED, 5 }
        }));
        pinInfo = info;
        for (int i = 0; i < info.getPinCount(); i++)
            pinLengthCombo.addItem(info.getPinLabel(i));
        // The stored index is selected before the listener is attached at the end, so this first
        // selection does not write back into pinInfo.
        pinLengthCombo.setSelectedIndex(info.getCurrentPinIndex());
        setBorder(BorderFactory.createTitledBorder("Pin Length"));
        add(pinLengthCombo, "1 1");
        pinLengthCombo.addActionListener(this);
    }

    public void setPinIndex(int index) {
        pinLengthCombo.setSelectedIndex(index);
    }
    
    public int getPinIndex() {
        return pinLengthCombo.getSelectedIndex();
    }

    public void actionPerformed(ActionEvent e) {
        pinInfo.setCurrentPinIndex(getPinIndex());
    }
}
