/*
 * Edits the profitNumReflections and profitMaxImageRange settings of an Integrate step, each shown
 * as a label beside a custom editor from StepPropertyEditorFactory. setStep hands the step to both
 * editors and refreshes them, and setEnabled passes the panel's state on to the labels and
 * editors.
 */
package rentarel.ssi.dtrek.integrate;

import java.awt.Component;
import java.beans.PropertyEditor;

import javax.swing.JLabel;

import rentarel.ssi.core.swing.JValidatingPanel;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.corex.recipe.swing.StepPropertyEditorFactory;

class JProfit extends JValidatingPanel {

    private final PropertyEditor numReflections
            = StepPropertyEditorFactory.createComponent("profitNumReflections", warningSupport);
    private final PropertyEditor numImages
            = StepPropertyEditorFactory.createComponent("profitMaxImageRange", warningSupport);
    private final Component reflnsComponent;
    private final Component imagesComponent;
    private final JLabel reflnsLabel = new JLabel("Num reflns:");
    private final JLabel imagesLabel = new JLabel("Max images:");
    private Integrate integrate;

    public JProfit() {

        super();

        this.reflnsComponent = numReflections.getCustomEditor();
        this.imagesComponent = numImages.getCustomEditor();

        // Rows 1 and 2 have zero size, so the editor rows at indices 3 and 5 start at the top with
        // a 5-pixel row between them.
        this.setLayout(new TableLayout(new double[][]{
            {0, TableLayout.PREFERRED, 5, TableLayout.FILL, 0},
            {0, 0, 0, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 0},}));

        add(reflnsLabel, "1 3 l c");
        add(reflnsComponent, "3 3 f c");

        add(imagesLabel, "1 5 l c");
        add(imagesComponent, "3 5 f c");
    }

    protected void setStep(Integrate integrate) {

        this.integrate = integrate;

        numReflections.setValue(integrate);
        numImages.setValue(integrate);

        updateEnabled();
    }

    private void updateEnabled() {

        // The flag is a constant true, so this enables both editors whatever the step holds.
        final boolean optionSelected = true;

        this.reflnsComponent.setEnabled(optionSelected);
        this.imagesComponent.setEnabled(optionSelected);
    }

    @Override
    public void setEnabled(boolean enabled) {

        super.setEnabled(enabled);

        reflnsLabel.setEnabled(enabled);
        imagesLabel.setEnabled(enabled);

        // Because the flag is true, each editor just follows the panel's enabled state.
        final boolean optionSelected = true;

        reflnsComponent.setEnabled(enabled && optionSelected);
        imagesComponent.setEnabled(enabled && optionSelected);
    }
}
