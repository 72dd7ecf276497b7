/*
 * Panel with one check box that edits the beam check flag of an Index step. setStep loads the flag
 * into the box, and each click writes the box's state back with setBeamCheck. setStep must come
 * before the first click, because the listener uses whatever index it holds at that moment.
 */
package rentarel.ssi.dtrek.index;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

import rentarel.ssi.core.swing.JValidatingPanel;
import rentarel.ssi.core.swing.TableLayout;

/**
 * User interface for the beam position check of indexing
 */
class JBeamCheck extends JValidatingPanel {

    private final JCheckBox beamCheck = new JCheckBox("Check beam position");
    private Index index;

    public JBeamCheck() {
        beamCheck.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent event) {
                index.setBeamCheck(beamCheck.isSelected());
            }
        });
        // Zero-size border rows and columns around one cell, in which the box sits at the left and
        // is centred vertically.
        setLayout(new TableLayout(new double[][]{
                    {0.0, TableLayout.FILL, 0.0},
                    {0.0, TableLayout.PREFERRED, 0.0}}));
        add(beamCheck, "1 1 l c");
    }

    protected void setStep(Index index) {
        this.index = index;
        // setSelected fires no ActionEvent, so loading the value does not write it straight back
        // to the step.
        beamCheck.setSelected(index.getBeamCheck());
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Disabling a panel does not disable its children, so the check box is switched too.
        beamCheck.setEnabled(enabled);
    }
}
