package rentarel.ssi.grip;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JPanel;

import rentarel.ssi.core.swing.JView;

/**
 * Panel to show the selected sample and give the user a dialog with a
 * mount button and a cancel button.  If the sample is accepted
 * <code>Instrument.mount()</code> is called.
 */
public class JMountView extends JView implements ActionListener, PropertyChangeListener
{
    /** Identifier of the cancel action. */
    public static final int CANCEL_ID = 0;

    /** Identifier of the mount action. */
    public static final int MOUNT_ID = 1;

    private final Instrument inst;

    /**
     * Package-private so that classes in this package can reach the panels and buttons directly.
     */
    final JSampleSelectPanel mountSample;
    final JCurrentSamplePanel dismountSample;
    final JButton mountButton = new JButton("Mount");
    final JButton cancelButton = new JButton("Cancel");

    /**
     * Construct a new mount view for the given instrument.
     *
     * <p> The new panel will have a cancel button and a mount button to
     * accept the change.
     *
     * @param inst the instrument to mount the sample on.
     */
    public JMountView(final Instrument inst)
    {
        super(new BorderLayout(5,5), "mount", "Mount Sample");

        this.inst = inst;

        setResizable(false);

        // Enter triggers Mount.
        setDefaultButton(mountButton);

        // This listener reads mountSample, which is assigned further down. That is fine because it
        // runs only once the view is shown, after the constructor has finished.
        addComponentListener(new ComponentAdapter()
        {
            public void componentShown(ComponentEvent e)
            {
                JMountView.this.mountSample.requestFocus();
            }
        });

        mountButton.addActionListener(this);
        mountButton.setDefaultCapable(true);

        cancelButton.addActionListener(this);

        mountSample = new JSampleSelectPanel("Sample to mount");
        add(mountSample, BorderLayout.NORTH);

        dismountSample = new JCurrentSamplePanel(inst, "Sample to dismount", false);
        add(dismountSample, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new GridLayout(1, 0, 5, 5));
        buttons.add(mountButton);
        buttons.add(cancelButton);

        JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 2));
        south.add(buttons);

        add(south, BorderLayout.SOUTH);

        updateState();

        inst.addPropertyChangeListener("busy", this);
        inst.addPropertyChangeListener("mountedPosition", this);
    }

// ---- Implementation of ActionListener Interface ----

    /**
     * Either mount the sample or do nothing.
     */
    public void actionPerformed(ActionEvent evt)
    {
        if (evt.getSource() == mountButton)
        {
            // The view is hidden before mount is called. The sample to mount is read from the
            // selector at that moment.
            setVisible(false);
            inst.mount(mountSample.getSample());
        }
        else if (evt.getSource() == cancelButton)
        {
            setVisible(false);
        }
    }

// ---- Implementation of PropertyChangeListener Interface ----
    /**
     * Respond to a change in the bound properties of the robot.  Updates enabled
     * state of components.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        // Both busy and mountedPosition changes lead to the same recompute.
        updateState();
    }

// ---- Private methods to maintain the state ----

    private void updateState()
    {
        boolean busy = inst.isBusy();
        boolean special = inst.getMountedPosition() != null && inst.getMountedPosition().isSpecialPin();
        // Only Mount is tracked. Cancel stays enabled at all times, even while busy.
        mountButton.setEnabled(!busy && !special);
    }
}
