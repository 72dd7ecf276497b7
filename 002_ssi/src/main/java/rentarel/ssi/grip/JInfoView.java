/*
 * Shows read-only status labels for the XYZ stage, the goniometer and the robot. The stage, robot
 * and mounted-position labels start from Instrument getters; the goniometer labels start at fixed
 * text. Each label is then updated from the PropertyChangeEvents this view receives. The three
 * titled groups are stacked top to bottom by nesting BorderLayout panels.
 */
package rentarel.ssi.grip;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import rentarel.ssi.actor.robot.Position;
import rentarel.ssi.core.swing.JView;

public class JInfoView extends JView implements PropertyChangeListener {
    private static final String UNKNOWN_LABEL = "Unknown";
    private static final String NONE_LABEL = "None";
    private final Instrument inst;
    final JLabel stageX = new JLabel(UNKNOWN_LABEL);
    final JLabel stageY = new JLabel(UNKNOWN_LABEL);
    final JLabel stageZ = new JLabel(UNKNOWN_LABEL);
    final JLabel stageStatus;
    /**
     * The goniometer labels are not read from the Instrument at construction; they change only
     * when a "gonioStatus" or "Phi Axis" event arrives.
     */
    final JLabel gonioStatus = new JLabel("Not initialized");
    final JLabel gonioPhi = new JLabel(UNKNOWN_LABEL);
    final JLabel robotStatus;
    final JLabel robotSpeed;
    final JLabel mountedSample;

    public JInfoView(Instrument inst) {
        super("Info", "Robot State");
        this.inst = inst;

        // Integer.MAX_VALUE means no reading, so the label keeps "Unknown".
        if (inst.getX() != Integer.MAX_VALUE) {
            stageX.setText(Integer.toString(inst.getX()));
        }
        if (inst.getY() != Integer.MAX_VALUE) {
            stageY.setText(Integer.toString(inst.getY()));
        }
        if (inst.getZ() != Integer.MAX_VALUE) {
            stageZ.setText(Integer.toString(inst.getZ()));
        }
        stageStatus = new JLabel(inst.getStageStatus());
        robotStatus = new JLabel(inst.getRobotStatus());
        // A negative speed shows "Unknown"; otherwise the speed is shown with a percent sign, so
        // 50 becomes "50%".
        if (inst.getRobotSpeed() >= 0) {
            robotSpeed = new JLabel("" + inst.getRobotSpeed() + "%");
        } else {
            robotSpeed = new JLabel(UNKNOWN_LABEL);
        }
        // This initial text is replaced at the end of the constructor by updateMountedPosition, so
        // a null position ends up showing "None".
        if (inst.getMountedPosition() == null) {
            mountedSample = new JLabel("");
        } else {
            mountedSample = new JLabel(inst.getMountedPosition().toLongString());
        }

        setIcon(GripModule.STATE_DISPLAY_ICON);

        // Zero rows with two columns lets the grid grow by rows, pairing each caption with its
        // value label.
        JPanel stageInfo = new JPanel(new GridLayout(0, 2));
        stageInfo.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("XYZ Stage"),
                BorderFactory.createEmptyBorder(2, 5, 5, 5)));
        stageInfo.add(new JLabel("Status:"));
        stageInfo.add(stageStatus);
        stageInfo.add(new JLabel("X Axis:"));
        stageInfo.add(stageX);
        stageInfo.add(new JLabel("Y Axis:"));
        stageInfo.add(stageY);
        stageInfo.add(new JLabel("Z Axis:"));
        stageInfo.add(stageZ);

        JPanel gonioInfo = new JPanel(new GridLayout(0, 2));
        gonioInfo.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Goniometer"),
                BorderFactory.createEmptyBorder(2, 5, 5, 5)));
        gonioInfo.add(new JLabel("Status:"));
        gonioInfo.add(gonioStatus);
        gonioInfo.add(new JLabel("Phi Axis:"));
        gonioInfo.add(gonioPhi);

        JPanel robotInfo = new JPanel(new GridLayout(0, 2));
        robotInfo.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Robot"),
                BorderFactory.createEmptyBorder(2, 5, 5, 5)));
        robotInfo.add(new JLabel("Status:"));
        robotInfo.add(robotStatus);
        robotInfo.add(new JLabel("Speed:"));
        robotInfo.add(robotSpeed);
        robotInfo.add(new JLabel("Mounted Position:"));
        robotInfo.add(mountedSample);

        // Each grid sits in a NORTH slot, so it keeps its preferred height while the next nested
        // panel fills the space below it. This stacks stage, goniometer and robot from top to
        // bottom.
        JPanel platePanel = new JPanel(new BorderLayout());
        platePanel.add(stageInfo, BorderLayout.NORTH);
        JPanel gonioPanel = new JPanel(new BorderLayout());
        gonioPanel.add(gonioInfo, BorderLayout.NORTH);
        platePanel.add(gonioPanel);
        JPanel robotPanel = new JPanel(new BorderLayout());
        robotPanel.add(robotInfo, BorderLayout.NORTH);
        gonioPanel.add(robotPanel);

        // put everything together
        add(platePanel);
        updateMountedPosition();
    }

    /**
     * Every handled event needs a non-null new value, because toString is called on it. Property
     * names that are not matched are ignored.
     */
    public void propertyChange(PropertyChangeEvent e) {
        if (e.getPropertyName().equals("x")) {
            stageX.setText(e.getNewValue().toString());
        } else if (e.getPropertyName().equals("y")) {
            stageY.setText(e.getNewValue().toString());
        } else if (e.getPropertyName().equals("z")) {
            stageZ.setText(e.getNewValue().toString());
        } else if (e.getPropertyName().equals("stageStatus")) {
            stageStatus.setText(e.getNewValue().toString());
        } else if (e.getPropertyName().equals("Phi Axis")) {
            gonioPhi.setText(e.getNewValue().toString());
        } else if (e.getPropertyName().equals("gonioStatus")) {
            gonioStatus.setText(e.getNewValue().toString());
        } else if (e.getPropertyName().equals("robotStatus")) {
            robotStatus.setText(e.getNewValue().toString());
        } else if (e.getPropertyName().equals("robotSpeed")) {
            robotSpeed.setText(e.getNewValue().toString() + "%");
        } else if (e.getPropertyName().equals("mountedPosition")) {
            // Ignores the event's value and reads the position again from the Instrument, so a
            // null position shows "None".
            updateMountedPosition();
        }
    }

    private void updateMountedPosition() {
        Position position = inst.getMountedPosition();
        mountedSample.setText((position == null) ? NONE_LABEL : position.toLongString());
    }
}
