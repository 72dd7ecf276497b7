/*
 * Shows the mounted sample through JCurrentSamplePanel, without the auto-dismount note, and offers
 * Dismount and Cancel buttons. Both buttons hide the view, and Dismount also asks the instrument
 * to dismount. The Dismount button is enabled only while the instrument is idle and a mounted
 * position exists. That check is redone at construction and on each busy or mountedPosition
 * change.
 */
package rentarel.ssi.grip;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JPanel;

import rentarel.ssi.core.swing.JView;

/**
 * JDismountView displays information about the sample mounted to the diffractometer and lets
 * the user dismount it.
 * 
 */
public class JDismountView extends JView
    implements ActionListener, PropertyChangeListener  {

    public static final int CANCEL_ID = 0;
    public static final int DISMOUNT_ID = 1;
    
    private final Instrument inst;
        
    final JCurrentSamplePanel dismountPanel;
                
    final JButton overrideButton = new JButton("Override Dismount Destination");
    final JButton dismountButton = new JButton("Dismount");
    final JButton cancelButton = new JButton("Cancel");
    
    
    /**
     * Creates a new JDismountView for the specified instrument.
     * 
     */
    public JDismountView(Instrument inst)  {
        super(new BorderLayout(5, 5), "dismount", "Dismount Sample");
        
        this.inst = inst;
        
        setResizable(false);
        // Makes Dismount the default button of the view.
        setDefaultButton(dismountButton);
                
        dismountButton.addActionListener(this);
        dismountButton.setDefaultCapable(true);
        cancelButton.addActionListener(this);
        
        dismountPanel = new JCurrentSamplePanel(inst, "Sample to dismount", false);
        add(dismountPanel, BorderLayout.CENTER);
        
        // A one-row grid gives both buttons equal width. The right-aligned flow panel keeps that
        // pair at its preferred size in the bottom-right corner.
        JPanel temp = new JPanel(new GridLayout(1, 0, 5, 5));
        temp.add(dismountButton);
        temp.add(cancelButton);

        JPanel p = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 2));
        p.add(temp);
        add(p, BorderLayout.SOUTH);
        
        updateState();
        
        inst.addPropertyChangeListener("busy", this);
        inst.addPropertyChangeListener("mountedPosition", this);
    }
    
    /**
     * Widens the preferred size by 100 pixels and leaves the height unchanged.
     */
    public Dimension getPreferredSize()  {
        Dimension temp = super.getPreferredSize();
        
        return new Dimension(temp.width + 100, temp.height);
    }
    
    public void actionPerformed(ActionEvent evt)  {
        if (evt.getSource() == dismountButton)  {
            // The view is hidden before the dismount request is sent.
            setVisible(false);
            inst.dismount();
        }
        else if (evt.getSource() == cancelButton)
            setVisible(false);
    }
    
    /**
     * Both registered properties lead to the same full recompute, so the event itself is not
     * inspected.
     */
    public void propertyChange(PropertyChangeEvent evt)  {
        updateState();
    }
    
    private void updateState()  {
        boolean busy = inst.isBusy();
        boolean sample_mounted =  (inst.getMountedPosition() != null);
        
        dismountButton.setEnabled(!busy && sample_mounted);
    }
}
