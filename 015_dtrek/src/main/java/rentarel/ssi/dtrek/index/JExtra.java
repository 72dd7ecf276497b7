/*
 * Shows the advanced indexing switches for difference vectors and deicing, plus a maximum-residual
 * editor, and writes each user change straight into the current Index step. setStep loads the
 * step's values into the controls, and it must run before the user can click, because the checkbox
 * listeners call methods on the stored step.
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
class JExtra extends JValidatingPanel {

    private final JCheckBox useDiffs = new JCheckBox("Use difference vectors");
    private final JCheckBox deice = new JCheckBox("Deice");
     /**
      * Built from the inherited warningSupport, which the superclass constructor has already set.
      * Field initializers run in textual order, so this line must stay above maxComponent, which
      * asks this editor for its component.
      */
     private final PropertyEditor maxResidual = StepPropertyEditorFactory.createComponent("maxResidual", warningSupport);
    private final JLabel maxLabel = new JLabel("Max residual:");
    private final Component maxComponent = maxResidual.getCustomEditor();
    private Index index;

    public JExtra() {
        useDiffs.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent event) {
                index.setUseDiffs(useDiffs.isSelected());
            }
        });
        deice.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent event) {
                index.setDeice(deice.isSelected());
            }
        });
        setLayout(new TableLayout(new double[][]{
                    {0.0, TableLayout.PREFERRED, 5.0, TableLayout.FILL, 0.0},
                    {0.0, TableLayout.PREFERRED, 5.0, TableLayout.PREFERRED, 5.0, TableLayout.PREFERRED, 0.0},}));
        add(useDiffs, "1 1 3 1");
        add(deice, "1 3 3 3");
        add(maxLabel, "1 5 l c");
        add(maxComponent, "3 5 f c");
    }

    protected void setStep(Index index) {
        this.index = index;
        useDiffs.setSelected(index.getUseDiffs());
        deice.setSelected(index.getDeice());
        // The editor receives the whole step rather than a number, and works on the property named
        // when the editor was created.
        maxResidual.setValue(index);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        useDiffs.setEnabled(enabled);
        deice.setEnabled(enabled);
        maxComponent.setEnabled(enabled);
        maxLabel.setEnabled(enabled);
    }
}
