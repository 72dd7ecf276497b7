/*
 * Edits the pre-refine options of an Integrate step. Two checkboxes, find and predict, each enable
 * a combo box that picks 1 to 6 refine batches. Each listener writes its control's value straight
 * to the step, and the checkbox listeners also refresh which combo can be used. setStep loads the
 * step into all four controls, and setEnabled combines the panel state with each checkbox.
 */
package rentarel.ssi.dtrek.integrate;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;

import rentarel.ssi.core.swing.JValidatingPanel;
import rentarel.ssi.core.swing.TableLayout;

class JPrerefine extends JValidatingPanel {

    private final JCheckBox prerefine = new JCheckBox("Predict and pre-refine");

    private final JCheckBox prefind = new JCheckBox("Find and pre-refine");

    /**
     * Item index i stands for i+1 batches, so the entries must stay in this order.
     */
    private final JComboBox prerefineNum = new JComboBox(new Object[] {
        "1 refine batch",
        "2 refine batches",
        "3 refine batches",
        "4 refine batches",
        "5 refine batches",
        "6 refine batches",
    });

    private final JComboBox prefindNum = new JComboBox(new Object[] {
        "1 refine batch",
        "2 refine batches",
        "3 refine batches",
        "4 refine batches",
        "5 refine batches",
        "6 refine batches",
    });

    private Integrate integrate;
    
    public JPrerefine() {
        
        super();

        // All four listeners write through integrate, so setStep must run before any user action.
        prerefine.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                updateEnabled();
                integrate.setPrerefine(prerefine.isSelected());
            }
        });

        prefind.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                updateEnabled();
                integrate.setPrefind(prefind.isSelected());
            }
        });

        prerefineNum.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // Index plus one gives the count, so picking the third entry (index 2) stores 3.
                integrate.setPrerefineNum(prerefineNum.getSelectedIndex()+1);
            }
        });

        prefindNum.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                integrate.setPrefindNum(prefindNum.getSelectedIndex()+1);
            }
        });

        this.setLayout(new TableLayout(new double[][] {
            {0, TableLayout.PREFERRED, 5, TableLayout.FILL, 0},
            {0, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 0},
        }));

        add(prefind, "1 1 l c");
        add(prefindNum, "3 1 f c");
        add(prerefine, "1 3 l c");
        add(prerefineNum, "3 3 f c");        
    }

    protected void setStep(Integrate integrate) {
        
        // integrate is assigned first because setSelectedIndex below fires the combo listeners,
        // which write the same count back to the step.
        this.integrate = integrate;                      

        prerefine.setSelected(integrate.getPrerefine());
        prefind.setSelected(integrate.getPrefind());
        // A stored count of 3 selects index 2. A count of 0 gives -1, which clears the selection,
        // and any count above 6 makes setSelectedIndex throw.
        prerefineNum.setSelectedIndex(integrate.getPrerefineNum()-1);
        prefindNum.setSelectedIndex(integrate.getPrefindNum()-1);
        
        // setSelected on a checkbox fires no ActionEvent, so the enabled state of each combo is
        // refreshed here.
        updateEnabled();
    }
    
    private void updateEnabled() {
        
        prerefineNum.setEnabled(prerefine.isSelected());
        prefindNum.setEnabled(prefind.isSelected());
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        
        super.setEnabled(enabled);

        prerefine.setEnabled(enabled);
        prefind.setEnabled(enabled);
        prerefineNum.setEnabled(enabled && prerefine.isSelected());
        prefindNum.setEnabled(enabled && prefind.isSelected());
    }
}
