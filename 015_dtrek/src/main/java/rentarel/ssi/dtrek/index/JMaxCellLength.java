/*
 * Edits the Index step's maximum cell length, together with a checkbox that turns the explicit
 * value on or off. The value editor is enabled only while the box is ticked. setStep loads both
 * values, and it must run before any user click, because the listener writes to the stored step.
 */
package rentarel.ssi.dtrek.index;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyEditor;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import rentarel.ssi.core.swing.JValidatingPanel;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.corex.recipe.swing.StepPropertyEditorFactory;

/**
 * User interface for adv indexing options
 */
class JMaxCellLength extends JValidatingPanel {

    private final PropertyEditor length = StepPropertyEditorFactory.createComponent("maxCellLength", warningSupport);
    private final JCheckBox useLength = new JCheckBox("Explicit max cell length:");
    private final Component lengthComponent;
    private final JLabel lengthLabel = new JLabel("Max cell length:");
    private Index index;

    public JMaxCellLength() {
        lengthComponent = length.getCustomEditor();
        useLength.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent event) {
                // Refreshes the editor's enabled state, then stores the new flag in the step.
                updateEnabled();
                index.setUseMaxCellLength(useLength.isSelected());
            }
        });
        setLayout(new TableLayout(new double[][]{
                    {0.0, TableLayout.PREFERRED, 5.0, TableLayout.FILL, 0.0},
                    {0.0, TableLayout.PREFERRED, 5.0, TableLayout.PREFERRED, 0.0}}));
        add(useLength, "1 1 3 1");
        add(lengthLabel, "1 3 l c");
        add(lengthComponent, "3 3 f c");
    }

    protected void setStep(Index index) {
        this.index = index;
        length.setValue(index);
        // setSelected fires no action event, so updateEnabled has to be called explicitly after
        // it.
        useLength.setSelected(index.getUseMaxCellLength());
        updateEnabled();
    }

    private void updateEnabled() {
        lengthComponent.setEnabled(useLength.isSelected());
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        useLength.setEnabled(enabled);
        // Both conditions must hold. Enabling the panel while the box is unticked keeps the editor
        // greyed out, because true && false gives false.
        lengthComponent.setEnabled(enabled && useLength.isSelected());
        lengthLabel.setEnabled(enabled);
    }
}
