/*
 * Builds a modal "Setup" dialog for choosing which devices to initialize, picking a pin length,
 * and optionally moving Z to the mount position. The constructor lays out the check boxes and the
 * pin length panel. It then asks the default Tcl thread for the robot's position and, if that
 * succeeds, shows the currently mounted sample. getScript turns the selections into a Tcl script:
 * an optional "Initialize Devices" line, then the pin length script from PinLengthInfo, then an
 * optional MoveToMountPosition command. Choosing a pin in the panel updates the same PinLengthInfo
 * that getScript reads.
 */
package rentarel.ssi.imca.swing;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.LayoutManager;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import rentarel.ssi.core.swing.JView;
import rentarel.ssi.core.tcl.TclEvalEvent;
import rentarel.ssi.core.tcl.TclThread;
import rentarel.ssi.core.util.Scriptable;
import rentarel.ssi.imca.PinLengthInfo;

public class JSetupView extends JView implements Scriptable {
    public final static int CANCEL_ID = 0;
    public final static int INITIALIZE_ID = 1;

    final JCheckBox robot = new JCheckBox("Initialize Robot", true);
    final JCheckBox stage = new JCheckBox("Initialize XYZ Stage", true);
    final JCheckBox camera = new JCheckBox("Initialize Cameras", true);
    final JCheckBox gonio = new JCheckBox("Initialize Goniometer", true);
    final JCheckBox moveZ = new JCheckBox("Move Z to Mount Position", true);
    final JPinLengthPanel pinLength;
    final PinLengthInfo pinLengthInfo;
    final JButton initButton = new JButton("Initialize");
    final JButton cancelButton = new JButton("Cancel");
    
    public JSetupView(PinLengthInfo info) {
        // A null layout goes to the superclass because BoxLayout needs this panel as its target,
        // so it can only be created on the next line.
        super((LayoutManager) null, "imcasetup", "Setup");
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        pinLengthInfo = info;
        pinLength = new JPinLengthPanel(info);
        setModal(true);
        setResizable(false);
        setDefaultButton(initButton);
        
        // Panel with check boxes.
        JPanel checkPanel = new JPanel(new GridLayout(5, 1, 5, 5));
        checkPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Components to initialize"),
        BorderFactory.createEmptyBorder(0, 5, 5 ,5)));
        checkPanel.add(robot);
        checkPanel.add(stage);
        checkPanel.add(camera);
        checkPanel.add(gonio);
        checkPanel.add(moveZ);

        // Buttons
        JPanel p = new JPanel(new GridLayout(1, 0, 5, 5));
        p.add(initButton);
        p.add(cancelButton);
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 2)); buttonPanel.add(p);
        
        add(checkPanel);
        add(Box.createVerticalStrut(5));
        add(pinLength);
        
        // Show the currently mounted sample.
        TclThread thread = TclThread.getDefaultInstance();
        // queueEventAndWait blocks construction until the Tcl thread answers the position query.
        TclEvalEvent event = new TclEvalEvent(thread, null, "Robot Get = Position");
        thread.queueEventAndWait(event);
        // On a Tcl error the mounted-sample panel is simply left out.
        if (!event.hadError()) {
            JPanel mountPanel = new JPanel();
            mountPanel.setBorder(BorderFactory.createTitledBorder("Mounted Sample"));
            mountPanel.add(new JLabel("<html>Currently mounted sample: <b>" + event.getResultString() + "</b>"));
            add(Box.createVerticalStrut(5));
            add(mountPanel);
        }
    }

    public String getScript() {
        // Every device name is followed by a space after the leading one: with robot and gonio
        // selected, the line becomes "Initialize Devices = { Robot Gonio }". The names follow the
        // order Robot, Stage, Gonio, Camera, not the order of the check boxes.
        StringBuffer devices = new StringBuffer(" ");
        int count = 0;
        if (isRobotSelected()) {devices.append("Robot "); ++count;}
        if (isStageSelected()) {devices.append("Stage "); ++count;}
        if (isGonioSelected()) {devices.append("Gonio "); ++count;}
        if (isCameraSelected()) {devices.append("Camera "); ++count;}
        String script = "";
        // With no device selected, no Initialize line is produced at all.
        if (count > 0)
            script = "Initialize Devices = {" + devices + "}\n";
        // The pin length script is always included, whatever the check boxes say.
        script = script + pinLengthInfo.getScript();
        if (isMoveZSelected())
            script = script + "\nMoveToMountPosition\n";
        return script;
    }

    /**
     * These accessors read the check boxes directly, so they reflect the state at the moment of
     * the call.
     */
    public boolean isRobotSelected() {return robot.isSelected();}
    public boolean isStageSelected() {return stage.isSelected();}
    public boolean isGonioSelected() {return gonio.isSelected();}
    public boolean isCameraSelected() {return camera.isSelected();}
    public boolean isMoveZSelected() {return moveZ.isSelected();}
}
