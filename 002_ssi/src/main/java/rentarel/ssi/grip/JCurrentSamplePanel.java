/*
 * Shows the sample position the instrument reports as mounted, optionally with a note that it will
 * be dismounted automatically. A button opens a confirm dialog for overriding that position. The
 * label is filled at construction and refreshed on every mountedPosition change from the
 * instrument.
 */
package rentarel.ssi.grip;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import rentarel.ssi.actor.robot.Position;
import rentarel.ssi.core.Status;
import rentarel.ssi.core.swing.TableLayout;

/**
 * JCurrentSamplePanel contains information pertaining to the sample that is currently mounted on the diffractometer.
 * 
 */
public class JCurrentSamplePanel extends JPanel 
    implements ActionListener, PropertyChangeListener {
    
    private static final String NONE_MOUNTED = "<html><b>No sample is currently mounted</b>";
    private static final String DISMOUNT_INFO = "<html>This sample will be automatically dismounted before mounting another.";
    
    private final Instrument inst;
    
    private final JLabel dismountLabel = new JLabel("", JLabel.CENTER);
    private final JButton overrideButton = new JButton("Override Current Sample");
    private final JSampleOverridePanel overridePanel = new JSampleOverridePanel();
    
    public JCurrentSamplePanel(Instrument inst, String title, boolean show_dismount_info)  {
        super(null);
        
        this.inst = inst;
        
        double f = TableLayout.FILL;
        double p = TableLayout.PREFERRED;
        // Zero-width side columns around a filling centre column. The rows are three
        // preferred-height rows separated by gaps of 5 and 6, holding the note, the position label
        // and the button in rows 0, 2 and 4.
        double d[][] = { {0, f, 0}, {p, 5, p, 6, p} };
        
        setLayout(new TableLayout(d));
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(title), BorderFactory.createEmptyBorder(0, 5, 5, 5)));
        
        // register the override button with the "xtal" busy status
        Status.addBusyComponent("xtal", overrideButton);
        overrideButton.addActionListener(this);
        
        dismountLabel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        // Without the note, row 0 stays empty and takes no height.
        if (show_dismount_info)
            add(new JLabel(DISMOUNT_INFO, JLabel.CENTER), "1, 0");
        add(dismountLabel, "1, 2, f, c");
        add(overrideButton, "1, 4, c, c");
        
        // Fills the label before the listener is registered, so it is correct even if no change
        // ever arrives.
        updateLabel();
        
        inst.addPropertyChangeListener("mountedPosition", this);
    }
    
    public void actionPerformed(ActionEvent evt)  {
        // Only OK with a sample chosen in the override panel changes the mounted position. Cancel,
        // or OK with no sample set, leaves it untouched.
        if (JOptionPane.showConfirmDialog(
                getParent(), overridePanel, "Override Current Sample", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION)  {
            if (overridePanel.isSampleSet())
                inst.setMountedPosition(overridePanel.getSample());
        }
    }    
    
    public void propertyChange(PropertyChangeEvent evt)  {
        if (evt.getPropertyName().equals("mountedPosition"))
            updateLabel();
    }
    
    private void updateLabel()  {
        Position pos = inst.getMountedPosition();
        // A null position shows NONE_MOUNTED. Otherwise the position's long form is shown in bold.
        if (pos == null)
            dismountLabel.setText(NONE_MOUNTED);
        else
            dismountLabel.setText("<html><b>" + pos.toLongString() + "</b>");
    }
}
