/*
 * Shows two editors for the mosaicity model of an Integrate step, one for its multiply setting and
 * one for its add setting. Each is a label beside the custom editor of a property editor from
 * StepPropertyEditorFactory. setStep hands the step to both editors, and setEnabled passes the
 * panel's enabled state on to all four components.
 */
package rentarel.ssi.dtrek.integrate;

import java.awt.Component;
import java.beans.PropertyEditor;

import javax.swing.JLabel;

import rentarel.ssi.core.swing.JValidatingPanel;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.corex.recipe.swing.StepPropertyEditorFactory;

class JMosaicityModel extends JValidatingPanel {

    /**
     * Field initializers run after the JValidatingPanel constructor, so the inherited
     * warningSupport is ready when both editors are created.
     */
    private final PropertyEditor mul
            = StepPropertyEditorFactory.createComponent("mosaicityModelMultiply", warningSupport);

    private final PropertyEditor add
            = StepPropertyEditorFactory.createComponent("mosaicityModelAdd", warningSupport);

    private final JLabel mulLabel = new JLabel("Multiply");

    private final Component mulComponent = mul.getCustomEditor();

    private final JLabel addLabel = new JLabel("Add");

    private final Component addComponent = add.getCustomEditor();

    private Integrate integrate;

    public JMosaicityModel() {
        
        super();
        
        this.setLayout(new TableLayout(new double[][] {
            {0, TableLayout.PREFERRED, 5, TableLayout.FILL, 0},
            {0, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 0},
        }));
        
        add(mulLabel, "1 1 l c");
        add(mulComponent, "3 1 f c");

        add(addLabel, "1 3 l c");
        add(addComponent, "3 3 f c");               
    }
    
    /**
     * Each editor is given the whole Integrate step rather than a single value, and works from
     * that step.
     */
    protected void setStep(Integrate integrate) {
        
        this.integrate = integrate;
                      
        mul.setValue(integrate);
        add.setValue(integrate);
    }

    @Override
    public void setEnabled(boolean enabled) {
        
        super.setEnabled(enabled);

        mulLabel.setEnabled(enabled);
        mulComponent.setEnabled(enabled);
        addLabel.setEnabled(enabled);
        addComponent.setEnabled(enabled);
    }
}
