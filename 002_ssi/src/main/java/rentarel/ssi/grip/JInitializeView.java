/*
 * Builds a modal view where the user ticks which parts to initialize: robot, XYZ stage, cameras
 * and goniometer, all ticked by default. The module's mounted-position panel is added when it has
 * one. Initialize or Cancel hides the view and fires an action carrying INITIALIZE_ID or
 * CANCEL_ID. Listeners then read the choices through the isXxxSelected getters.
 */
package rentarel.ssi.grip;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import rentarel.ssi.core.Status;
import rentarel.ssi.core.swing.JView;

public class JInitializeView extends JView implements ActionListener {
    /**
     * Passed to fireActionPerformed so that listeners can tell which button closed the view.
     */
    public static final int CANCEL_ID = 0;
    public static final int INITIALIZE_ID = 1;
    final JCheckBox robot = new JCheckBox("Initialize Robot", true);
    final JCheckBox stage = new JCheckBox("Initialize XYZ Stage", true);
    final JCheckBox camera = new JCheckBox("Initialize Camera(s)", true);
    final JCheckBox gonio = new JCheckBox("Initialize Goniometer", true);
    final JButton initButton = new JButton("Initialize");
    final JButton cancelButton = new JButton("Cancel");
    final GripModule module;

    public JInitializeView(GripModule module) {
        super(new BorderLayout(5, 5), "init", "Initialize");
        this.module = module;

        setModal(true);
        setResizable(false);
        setDefaultButton(initButton);

        initButton.addActionListener(this);
        initButton.setDefaultCapable(true);

        cancelButton.addActionListener(this);

        Status.addBusyComponent("xtal", initButton);

        JPanel panel = new JPanel(new GridLayout(2, 2, 5, 5));
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Choose components to initialize"), BorderFactory.createEmptyBorder(0, 5, 5, 5)));
        panel.add(robot);
        panel.add(stage);
        panel.add(camera);
        panel.add(gonio);
        add(panel, BorderLayout.NORTH);

        // Added only when the module supplies a panel; otherwise the view has just the checkboxes
        // and the buttons.
        JComponent mountedPositionPanel = module.getMountedPositionPanel();
        if (mountedPositionPanel != null) {
            add(mountedPositionPanel);
        }

        JPanel buttonPanel = new JPanel(new GridLayout(1, 0, 5, 5));
        buttonPanel.add(initButton);
        buttonPanel.add(cancelButton);

        JPanel southPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 2));
        southPanel.add(buttonPanel);

        add(southPanel, BorderLayout.SOUTH);
    }

    /**
     * The view is hidden before listeners are notified, so they run with it already closed. Events
     * from any other source are ignored.
     */
    public void actionPerformed(ActionEvent event) {
        if (event.getSource() == initButton) {
            this.setVisible(false);
            fireActionPerformed(event, INITIALIZE_ID);
        } else if (event.getSource() == cancelButton) {
            this.setVisible(false);
            fireActionPerformed(event, CANCEL_ID);
        }
    }

    public boolean isRobotSelected() {
        return robot.isSelected();
    }

    public boolean isStageSelected() {
        return stage.isSelected();
    }

    public boolean isGonioSelected() {
        return gonio.isSelected();
    }

    public boolean isCameraSelected() {
        return camera.isSelected();
    }
}
