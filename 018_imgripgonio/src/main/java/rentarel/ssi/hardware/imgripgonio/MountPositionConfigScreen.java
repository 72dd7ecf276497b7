/*
 * Provides a wizard page that edits the shared mount.configuration: a detector distance stored as
 * "MountPositionMinDistance" and the flag that makes the plugin zero the crystal rotation axes
 * before mounting. reset loads both values, finish writes them back, and checkDistance enables
 * Next only while the distance is a number from 0 to 1000.
 */
package rentarel.ssi.hardware.imgripgonio;

import java.awt.BorderLayout;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import rentarel.ssi.core.swing.JDoubleField;
import rentarel.ssi.core.util.Configuration;
import rentarel.ssi.core.wizard.WizardScreen;

public class MountPositionConfigScreen extends WizardScreen
{

    private final JDoubleField distance = new JDoubleField(5);
    private final JCheckBox zero = new JCheckBox("Move all crystal goniometer axes to zero before mounting");

    public MountPositionConfigScreen()
    {
        super(new BorderLayout(5, 5));

        add(new JLabel("<html>When the ACTOR robot performs a mount or dismount<br>the instrument will be moved to a <i>mount position</i> to<br>make sure the robot clears the instrument."), BorderLayout.NORTH);
        add(new JLabel("Detector distance:"), BorderLayout.WEST);
        add(distance);
        add(zero, BorderLayout.SOUTH);

        // The document listener is attached after reset, so loading a value does not call
        // checkDistance. activated() performs that first check instead.
        reset();

        distance.getDocument().addDocumentListener(new DocumentListener()
        {

            public void changedUpdate(DocumentEvent e)
            {
                checkDistance();
            }

            public void insertUpdate(DocumentEvent e)
            {
                checkDistance();
            }

            public void removeUpdate(DocumentEvent e)
            {
                checkDistance();
            }
        });
    }

    @Override
    public void activated()
    {
        super.activated();
        // The check runs again on every activation because the field may already hold a loaded
        // value, and no document event has been seen for it.
        checkDistance();
    }

    public String getTitle()
    {
        return "Mount Position";
    }

    public boolean isFillHorizontal()
    {
        return false;
    }

    public boolean isFillVertical()
    {
        return false;
    }

    protected void reset()
    {
        Configuration cf = Configuration.fromFile(IMGripGonioPlugin.CONFIG_FILE, false);
        // The raw string is read and parsed here. An unparseable value leaves the field blank,
        // which then disables Next.
        String value = cf.peek("MountPositionMinDistance");
        if (value != null) {
            try {
                distance.setValue(Double.parseDouble(value));
            } catch (Exception e) {
                // will remain blank
            }
        }

        // The default of true matches the one the plugin uses when it reads this key.
        zero.setSelected(cf.getBoolean(IMGripGonioPlugin.ZERO_CRYSTAL_AXES_BEFORE_MOUNT, true));
    }

    protected void finish()
    {
        Configuration cf = Configuration.fromFile(IMGripGonioPlugin.CONFIG_FILE, false);
        // The text is stored as typed, not as a reformatted number.
        cf.set("MountPositionMinDistance", distance.getText());
        cf.setBoolean(IMGripGonioPlugin.ZERO_CRYSTAL_AXES_BEFORE_MOUNT, zero.isSelected());
    }

    /**
     * Bounds are inclusive: "0" and "1000" enable Next. An empty field, "-1", "1000.5" and
     * non-numeric text all disable it.
     */
    private void checkDistance()
    {
        boolean enabled = true;
        if (distance.getText().length() == 0) {
            enabled = false;
        } else {
            try {
                double d = Double.parseDouble(distance.getText());
                if (d < 0) {
                    enabled = false;
                } else if (d > 1000) {
                    enabled = false;
                }
            } catch (Exception e) {
                enabled = false;
            }
        }
        getWizardModel().setNextEnabled(enabled);
    }
}
