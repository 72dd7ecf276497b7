/*
 * Swing view for driving the robot by hand, with tabs for changing samples, automatic and manual
 * centering, and miscellaneous actions. Each button press lands in `actionPerformed`, which may
 * first ask a yes/no question and then calls the Instrument. Whether it asks is set by a checkbox
 * whose value is kept in user Preferences under "confirmActions". The instrument's "busy" and
 * "mountedPosition" property changes come back through `propertyChange`, which calls `updateState`
 * to re-enable or disable the buttons from the instrument's current state.
 */
package rentarel.ssi.grip;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import rentarel.ssi.actor.robot.Position;
import rentarel.ssi.core.swing.JRollingTabbedPane;
import rentarel.ssi.core.swing.JView;
import rentarel.ssi.core.swing.TableLayout;

/**
 * Manual control panel for robot motions.
 *
 * @see Instrument
 */
public class JManualModeView extends JView implements ActionListener, PropertyChangeListener
{
    private final Instrument inst;
    /**
     * Per-user preference node that is handed to the rolling tab pane and also holds the
     * "confirmActions" flag.
     */
    private final Preferences prefs = Preferences.userNodeForPackage(JManualModeView.class).node("RobotControl");

    private final JSampleSelectPanel mountSamplePanel;
    private final JCurrentSamplePanel currentSamplePanel;
    private final JGonioControlPanel gonioPanel;

    private final JButton mountButton = new JButton("Mount");
    private final JButton dismountButton =  new JButton("Dismount");

    private final JButton centerButton = new JButton("Auto Center");
    private final JButton annealButton =  new JButton("Anneal");
    private final JButton dryButton =  new JButton("Dry Grabber");

    private final JButton moveButton = new JButton("Move");
    private final JButton homeAllButton = new JButton("Home All");

    private final JButton mountPositionButton = new JButton("Move to Mount Position");
    private final JButton disposeButton =  new JButton("Dispose");

    /**
     * The default `true` is used only when no "confirmActions" preference has been stored yet.
     */
    private boolean confirmRequired = true;
    private final JCheckBox confirmToggle = new JCheckBox("Actions require confirmation");

    private boolean xtalBusy = false;

    /**
     * Construct a new panel for controlling a sample using the currently selected
     * <code>Instrument</code>.
     */
    public JManualModeView(Instrument instrument, boolean hideAnneal, boolean showDewar)
    {
        super((LayoutManager)null, "Robot Control");
        this.inst = instrument;

        setIcon(GripModule.ROBOT_CONTROL_ICON);
        setLayout(new BorderLayout(5,5));

        // change sample
        mountSamplePanel = new JSampleSelectPanel("Sample to Mount");

        JPanel mountpanel = new JPanel(new GridLayout(0,1,10,10));
        mountpanel.setBorder(BorderFactory.createEmptyBorder(7, 0, 0, 0));
        mountpanel.add(mountButton);

        currentSamplePanel = new JCurrentSamplePanel(instrument, "Sample to Dismount", true);

        JPanel dismountpanel = new JPanel(new GridLayout(0,1,10,10));
        dismountpanel.setBorder(BorderFactory.createEmptyBorder(7, 0, 0, 0));
        dismountpanel.add(dismountButton);
        // The dispose button is shown only when `showDewar` is set. Its listener and enabled state
        // are still set up either way.
        if (showDewar) dismountpanel.add(disposeButton);

        // manual centering
        gonioPanel = new JGonioControlPanel(instrument);

        JPanel movepanel = new JPanel(new GridLayout(0,1,10,10));
        movepanel.setBorder(BorderFactory.createEmptyBorder(7, 0, 0, 0));

        movepanel.add(moveButton);
        movepanel.add(homeAllButton);

        // grouping
        JPanel changePanel = new JPanel(new TableLayout(new double[][]{{5,TableLayout.FILL,5,TableLayout.PREFERRED,5},
							                                           {TableLayout.PREFERRED,5,TableLayout.PREFERRED}}));
        changePanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));

        // The layout has a 5 px margin, a filling column for the sample panels, a 5 px gap, a
        // preferred-width button column and a 5 px margin. The mount row is row 0 and the dismount
        // row is row 2, with a 5 px gap between them.
        changePanel.add(mountSamplePanel, "1 0");
        changePanel.add(mountpanel, "3 0 f t");

        changePanel.add(currentSamplePanel, "1 2");
        changePanel.add(dismountpanel, "3 2 f t");

        // manual centering
        JPanel joggingPanel = new JPanel(new TableLayout(new double[][]{{5,TableLayout.FILL,5,TableLayout.PREFERRED,5},
                                                                       {TableLayout.PREFERRED,5,TableLayout.PREFERRED}}));
        joggingPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));

        joggingPanel.add(gonioPanel, "1 0");
        joggingPanel.add(movepanel, "3 0 f t");

        // automatic centering
        JPanel automaticCenteringPanel = new JPanel();
        automaticCenteringPanel.add(centerButton);

        // miscellaneous
        JPanel miscPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
        // With `hideAnneal` the anneal button is left out of the panel, but it still gets a
        // listener and `updateState` still updates it.
        if (!hideAnneal) miscPanel.add(annealButton);
        miscPanel.add(dryButton);
        miscPanel.add(mountPositionButton);

        // create tabs
        JRollingTabbedPane tabs = new JRollingTabbedPane(prefs);
        tabs.addTab("Change Sample", changePanel);
        tabs.addTab("Automatic Centering", automaticCenteringPanel);
        tabs.addTab("Manual Centering", joggingPanel);
        tabs.addTab("Miscellaneous", miscPanel);

        // create checkbox
        confirmToggle.setHorizontalAlignment(SwingConstants.RIGHT);

        // add components
        add(tabs, BorderLayout.CENTER);
        add(confirmToggle, BorderLayout.SOUTH);

        // set some properties
        confirmRequired = prefs.getBoolean("confirmActions", confirmRequired);
        confirmToggle.setSelected(confirmRequired);
        confirmToggle.setToolTipText("Toggle user confirmation on all actions that move the sample");

        //register listeners
        confirmToggle.addActionListener(this);
        mountButton.addActionListener(this);
        dismountButton.addActionListener(this);
        centerButton.addActionListener(this);
        annealButton.addActionListener(this);
        moveButton.addActionListener(this);
        homeAllButton.addActionListener(this);
        mountPositionButton.addActionListener(this);
        disposeButton.addActionListener(this);
        dryButton.addActionListener(this);

        // update ui state
        updateState();

        // register property change listeners
        instrument.addPropertyChangeListener("mountedPosition", this);
        // These listeners are added after the first `updateState`, so the initial button states
        // come from reading the instrument and later ones from these events.
        instrument.addPropertyChangeListener("busy", this);
    }

// ---- Implementation of the ActionListener Interface ----
    /**
     * Respond to an action from any of the components in the UI.
     */
    public void actionPerformed(ActionEvent evt)
    {
        // The preference is written on every toggle, so the choice lasts into later sessions.
        if (evt.getSource() == confirmToggle)
        {
            this.confirmRequired = confirmToggle.isSelected();
            prefs.putBoolean("confirmActions", confirmRequired);
        }
        else if (evt.getSource() == mountButton)
        {
            // mount the selected sample
            Position pos = mountSamplePanel.getSample();
            // Any answer other than Yes, including closing the dialog, returns before anything
            // moves. The prompt names the chosen sample through `toLongString`, and the same
            // `Position` is passed to `mount`.
            if (confirmRequired)
            {
                if (JOptionPane.showConfirmDialog(this,
                                                  "Are you sure you want to mount the sample at "+pos.toLongString()+"?",
                                                  "Confirm Action",
                                                  JOptionPane.YES_NO_OPTION)
                                                  != JOptionPane.YES_OPTION){
                                                          return;
                                                  }
            }
            inst.mount(pos);
        }
        else if (evt.getSource() == dismountButton)
        {
            // dismount the current sample
            if (confirmRequired)
            {
                if (JOptionPane.showConfirmDialog(this,
                                                  "Are you sure you want to dismount the current sample?",
                                                  "Confirm Action",
                                                  JOptionPane.YES_NO_OPTION)
                                                  != JOptionPane.YES_OPTION){
                        return;
                }
            }
            // The instrument decides which sample is dismounted; this view passes nothing.
            inst.dismount();
        }
        else if (evt.getSource() == centerButton)
        {
            // center the current sample
            if (confirmRequired)
            {
                if (JOptionPane.showConfirmDialog(this,
                                                  "Are you sure you want to center the current sample?",
                                                  "Confirm Action",
                                                  JOptionPane.YES_NO_OPTION)
                                                  != JOptionPane.YES_OPTION){
                                                          return;
                                                  }
            }

            inst.center();
        }
        else if (evt.getSource() == annealButton)
        {
            // anneal the current sample
            if (confirmRequired)
            {
                if (JOptionPane.showConfirmDialog(this,
                                                  "Are you sure you want to anneal the current sample?",
                                                  "Confirm Action",
                                                  JOptionPane.YES_NO_OPTION)
                                                  != JOptionPane.YES_OPTION){
                                                          return;
                                                  }
            }
            inst.anneal();
        }
        else if (evt.getSource() == moveButton)
        {
            // jog to specified coordinates
            if (confirmRequired)
            {
                if (JOptionPane.showConfirmDialog(this,
                                                  "Are you sure you want to move the current sample?",
                                                  "Confirm Action",
                                                  JOptionPane.YES_NO_OPTION)
                                                  != JOptionPane.YES_OPTION){
                                                          return;
                                                  }
            }
            // The target stage X, Y, Z and phi are read from the goniometer panel at the moment of
            // the press. `moveIfNeeded` decides whether any motion happens.
            inst.moveIfNeeded(gonioPanel.getStageX(), gonioPanel.getStageY(), gonioPanel.getStageZ(), gonioPanel.getPhi());

            // refresh images
            if (gonioPanel.isAutoRefresh()) inst.refreshImages();
        }
        else if (evt.getSource() == homeAllButton)
        {
            // jog home all axes
            if (confirmRequired)
            {
                if (JOptionPane.showConfirmDialog(this,
                                                  "Are you sure you want to move the current sample?",
                                                  "Confirm Action",
                                                  JOptionPane.YES_NO_OPTION)
                                                  != JOptionPane.YES_OPTION){
                                                          return;
                                                  }
            }
            // After homing, phi is set to 0 with a separate call, in that order.
            inst.homeAllAxes();
            inst.movePhi(0);

            // refresh images
            if (gonioPanel.isAutoRefresh()) inst.refreshImages();
        }
        else if (evt.getSource() == mountPositionButton)
        {
            // move to the mount position
            if (confirmRequired)
            {
                if (JOptionPane.showConfirmDialog(this,
                                                  "Are you sure you want to move the current sample?",
                                                  "Confirm Action",
                                                  JOptionPane.YES_NO_OPTION)
                                                  != JOptionPane.YES_OPTION){
                                                          return;
                                                  }
            }
            // Like the move and home actions, this refreshes images afterwards only if the
            // goniometer panel has auto-refresh turned on.
            inst.moveToMountPosition();
            // refresh images
            if (gonioPanel.isAutoRefresh()) inst.refreshImages();
        }
        else if (evt.getSource() == dryButton)
        {
            // Drying never asks for confirmation, whatever the checkbox says.
            inst.dry();
        }
        else if (evt.getSource() == disposeButton)
        {
            // Dispose always asks for confirmation and ignores `confirmRequired`.
            if (JOptionPane.showConfirmDialog(this,
                              "Are you sure you want to dispose of the current sample?",
                              "Confirm Action",
                              JOptionPane.YES_NO_OPTION)
                              != JOptionPane.YES_OPTION){
                return;
            }
            inst.dispose();
            // refresh images
            if (gonioPanel.isAutoRefresh()) inst.refreshImages();
        }
    }

// ---- Implementation of the PropertyChangeListener Interface ----
    /**
     * Respond to a change in a bound property from the robot.  Updates the enabled
     * states of any actionable ui components.
     */
    public void propertyChange(PropertyChangeEvent evt)
    {
        // Both watched properties lead to the same full recomputation, so the event's old and new
        // values are not used.
        if (evt.getPropertyName().equals("busy"))
        {
            updateState();
        }
        else if (evt.getPropertyName().equals("mountedPosition"))
        {
            updateState();
        }
    }

// ---- Private Methods for Maintaining the State  ----

    /**
     *  Update enabled state of UI components to current machine state.
     */
    private void updateState()
    {
        // State is read from the instrument, not from the event, so this gives the same result at
        // construction and after either property change.
        boolean busy = inst.isBusy();
        boolean mounted = (inst.getMountedPosition() != null);
        // `special` is true only when a sample is mounted and its position is a special pin. For
        // example, with nothing mounted, `mounted` and `special` are false, so mount and center
        // stay enabled when not busy while dismount and dispose are disabled.
        boolean special = mounted && inst.getMountedPosition().isSpecialPin();
        mountButton.setEnabled(!busy && !special);
        dismountButton.setEnabled(!busy && mounted);
        centerButton.setEnabled(!busy && !special);
        // Anneal, move, home-all and dry depend only on the busy flag.
        annealButton.setEnabled(!busy);
        moveButton.setEnabled(!busy);
        homeAllButton.setEnabled(!busy);
        dryButton.setEnabled(!busy);
        // Dispose needs all three: not busy, a sample mounted, and that sample not a special pin.
        disposeButton.setEnabled(!busy && !special && mounted);
    }

}
