/*
 * An options page named "General" with two check boxes tied to GripModule settings. restore copies
 * the module's auto-initialize and remind-on-mounted flags into the boxes, and save writes the
 * boxes back. Nothing else links the boxes to the module, so edits take effect only when save is
 * called.
 */
package rentarel.ssi.grip;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import rentarel.ssi.core.swing.OptionSet;

/**
 * JGeneralOptionsPanel displays and allows the user to modify various options settings specific to 
 * the grip module package.
 *  
 */
public class JGeneralOptionsPanel extends JPanel
    implements OptionSet {
    
    private final GripModule grip;

    
    private final JCheckBox autoInitialize = new JCheckBox("Ask to initialize the instrument at start up");
    private final JCheckBox remindOnMounted = new JCheckBox("Remind me if a sample is mounted at start up");
    
    /**
     * Creates a new JGeneralOptionsPanel.
     * 
     * @param grip The grip module.
     * 
     */
    public JGeneralOptionsPanel(GripModule grip)  {
        super(new BorderLayout(5, 5));
        this.grip = grip;
        
        setName("General");
    
        // The one-column grid sits at NORTH so the check boxes keep their preferred height instead
        // of stretching.
        JPanel p = new JPanel(new GridLayout(0, 1, 2, 2));
        add(p, BorderLayout.NORTH);
        
        p.add(autoInitialize);
        p.add(remindOnMounted);
    }
    
    public void save()  {
        grip.setAutoInitialize(autoInitialize.isSelected());
        grip.setRemindOnMounted(remindOnMounted.isSelected());
    }
    
    public void restore()  {
        autoInitialize.setSelected(grip.getAutoInitialize());
        remindOnMounted.setSelected(grip.getRemindOnMounted());
    }
    
    public JComponent getComponent()  {
        return this;
    }
}
