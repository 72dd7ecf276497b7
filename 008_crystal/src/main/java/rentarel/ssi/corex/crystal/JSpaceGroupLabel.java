/*
 * Shows a read-only HTML summary of a crystal's current space group (number, name, crystal system
 * and Laue group) and refreshes it whenever the crystal reports a space-group change. setCrystal
 * moves the listener from the old crystal to the new one and uses a fresh default Crystal in place
 * of null.
 */
package rentarel.ssi.corex.crystal;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JLabel;

import rentarel.ssi.core.swing.JValidatingPanel;

public class JSpaceGroupLabel
    extends JValidatingPanel
{
    private static final String SYSTEM = "System";
    private static final String NUMBER = "Number";
    private static final String NAME   = "Name";
    private static final String LAUE   = "Laue group";

    private Crystal crystal;
        
    private final JLabel info;
    
    public JSpaceGroupLabel()
    {
        this(new Crystal());
    }
    
    public JSpaceGroupLabel(Crystal crystal) {
        super();
        // info must be assigned before setCrystal, which ends in updateInfo writing to it. pcl is
        // a field initializer, so it is already set by the time this constructor body runs.
        info = new JLabel("", JLabel.CENTER);
        setCrystal(crystal);
        setLayout(new BorderLayout());
        add(info);
    }
    
    private final PropertyChangeListener pcl = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
            assert e.getPropertyName().equals(Crystal.SPACEGROUP_PROPERTY);
            updateInfo();
        }};
        
    public void setCrystal(Crystal newCrystal) {
        if (newCrystal == null) newCrystal = new Crystal();
        if (crystal != null) 
            crystal.removePropertyChangeListener(Crystal.SPACEGROUP_PROPERTY, pcl);
        crystal = newCrystal;
        crystal.addPropertyChangeListener(Crystal.SPACEGROUP_PROPERTY, pcl);
        updateInfo();
    }
    
    public void setSpaceGroup(SpaceGroup group) { crystal.setSpaceGroup(group); }
    
    /**
     * The text is wrapped in <html> so that JLabel renders each <br> as a line break, giving four
     * lines.
     */
    private void updateInfo() {
        SpaceGroup sg = crystal.getSpaceGroup();
        info.setText("<html>" +
                "Number: " + sg.getNumber() + "<br>" +
                "Name: " + sg.getName() + "<br>" +
                "Crystal system: " + sg.getSystem() + "<br>" +
                "Laue group: " + sg.getLaue() +
                "</html>");
    }
}
