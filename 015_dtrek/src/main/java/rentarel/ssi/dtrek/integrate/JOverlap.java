/*
 * Edits overlap checking for an Integrate step. A checkbox switches checking on or off, and a
 * max-fraction editor next to its label can be used only while the box is ticked. Clicking the box
 * writes the new state to the step and refreshes the editor; setStep loads the step into both
 * controls; setEnabled combines the panel state with the checkbox.
 */
package rentarel.ssi.dtrek.integrate;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyEditor;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import rentarel.ssi.core.swing.JValidatingPanel;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.corex.recipe.swing.StepPropertyEditorFactory;

class JOverlap extends JValidatingPanel {

    private final PropertyEditor maxFractionOverlap
            = StepPropertyEditorFactory.createComponent("maxFractionOverlap", warningSupport);

    private final JCheckBox checkOverlaps = new JCheckBox("Check overlaps");

    private final Component fractionComponent;

    private final JLabel fractionLabel = new JLabel("Max fraction:");

    private Integrate integrate;

    public JOverlap() {
        
        super();

        this.fractionComponent = maxFractionOverlap.getCustomEditor();
        
        // The listener writes through integrate, so setStep must run before the user can click the
        // box.
        checkOverlaps.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                updateEnabled();
                integrate.setCheckOverlaps(checkOverlaps.isSelected());
            }
        });

        this.setLayout(new TableLayout(new double[][] {
            {0, TableLayout.PREFERRED, 5, TableLayout.FILL, 0},
            {0, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 0},
        }));

        // The checkbox spans columns 1 to 3 of row 1, while the label and editor share row 3 with
        // a 5-pixel gap column between them.
        add(checkOverlaps, "1 1 3 1");

        add(fractionLabel, "1 3 l c");
        add(fractionComponent, "3 3 f c");     
        
    }

    protected void setStep(Integrate integrate) {
        
        this.integrate = integrate;                      

        maxFractionOverlap.setValue(integrate);
        
        checkOverlaps.setSelected(integrate.getCheckOverlaps());
        
        // setSelected fires no ActionEvent, so the listener's refresh does not run here and has to
        // be called directly.
        updateEnabled();
    }
    
    private void updateEnabled() {
        
        boolean enabled = checkOverlaps.isSelected();
        
        this.fractionComponent.setEnabled(enabled);
    }

    @Override
    public void setEnabled(boolean enabled) {
        
        super.setEnabled(enabled);

        checkOverlaps.setEnabled(enabled);
        fractionLabel.setEnabled(enabled);
        fractionComponent.setEnabled(enabled && checkOverlaps.isSelected());
    }
}
