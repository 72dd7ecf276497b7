/*
 * Edits the window settings of an Integrate step. A checkbox selects automatic sizing, the width
 * and height editors can be used only while that box is clear, and the pad editor does not depend
 * on it. Clicking the box writes its state to the step and refreshes width and height; setStep
 * loads all four settings; setEnabled combines the panel state with the inverted checkbox.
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

class JWindow extends JValidatingPanel {

    /**
     * These initializers run after the JValidatingPanel constructor, so the inherited
     * warningSupport already exists.
     */
    private final PropertyEditor windowWidth
            = StepPropertyEditorFactory.createComponent("windowWidth", warningSupport);
    
    private final PropertyEditor windowHeight
            = StepPropertyEditorFactory.createComponent("windowHeight", warningSupport);
    
    private final JCheckBox automaticWindow = new JCheckBox("Determine automatically");
    
    private final PropertyEditor pad = StepPropertyEditorFactory.createComponent("pad", warningSupport);

    private final Component widthComponent;
    
    private final Component heightComponent;
    
    private final Component padComponent;

    private final JLabel widthLabel = new JLabel("Width:");
    
    private final JLabel heightLabel = new JLabel("Height:");
    
    private final JLabel padLabel = new JLabel("Pad:");

    private Integrate integrate;

    public JWindow() {
        
        super();

        this.widthComponent = windowWidth.getCustomEditor();
        this.heightComponent = windowHeight.getCustomEditor();
        this.padComponent = pad.getCustomEditor();

        // The listener writes through integrate, so setStep must have run before the box can be
        // clicked.
        automaticWindow.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                updateEnabled();
                integrate.setAutomaticWindow(automaticWindow.isSelected());
            }
        });

        // Four PREFERRED rows at indices 1, 3, 5 and 7 are split by 5-pixel rows, holding the
        // checkbox, width, height and pad.
        this.setLayout(new TableLayout(new double[][]{
            {0, TableLayout.PREFERRED, 5, TableLayout.FILL, 0},
            {0, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 0},
        }));
        
        add(automaticWindow, "1 1 3 1");
        
        add(widthLabel, "1 3 l c");
        add(widthComponent, "3 3 f c");

        add(heightLabel, "1 5 l c");
        add(heightComponent, "3 5 f c");

        add(padLabel, "1 7 l c");
        add(padComponent, "3 7 f c");
    }

    protected void setStep(Integrate integrate) {
        
        this.integrate = integrate;                      

        windowWidth.setValue(integrate);
        windowHeight.setValue(integrate);
        // Setting the checkbox fires no ActionEvent, so the flag is not written back and
        // updateEnabled is called explicitly below.
        automaticWindow.setSelected(integrate.getAutomaticWindow());
        pad.setValue(integrate);
        
        updateEnabled();
    }
    
    /**
     * Only width and height depend on the checkbox, and the pad editor is left as it is.
     */
    private void updateEnabled() {
        
        boolean automaticWindowSelected = this.automaticWindow.isSelected();
        this.widthComponent.setEnabled(!automaticWindowSelected);
        this.heightComponent.setEnabled(!automaticWindowSelected);
    }

    @Override
    public void setEnabled(boolean enabled) {

        super.setEnabled(enabled);

        automaticWindow.setEnabled(enabled);
        padComponent.setEnabled(enabled);

        widthLabel.setEnabled(enabled);
        heightLabel.setEnabled(enabled);
        padLabel.setEnabled(enabled);

        // A ticked box keeps width and height disabled even when the panel is enabled, while their
        // labels follow the panel alone.
        boolean automaticWindowSelected = this.automaticWindow.isSelected();
        widthComponent.setEnabled(enabled && !automaticWindowSelected);
        heightComponent.setEnabled(enabled && !automaticWindowSelected);
    }
}
