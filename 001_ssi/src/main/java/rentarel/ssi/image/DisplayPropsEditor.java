/*
 * Option panel for editing a DisplayProperties object through two clamp sliders and an invert
 * check box. Edits go to a private copy, not to the shared object. Apply calls save, which copies
 * the copy's clamps and invert flag back with setAll. restore copies the shared values into the
 * copy and moves the widgets to match. Any property change on the copy enables Apply, which
 * disables itself again when pressed. Restore defaults recomputes the copy's clamps and saturation
 * from its mean and standard deviation.
 */
package rentarel.ssi.image;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.help.CSH;
import javax.help.HelpBroker;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rentarel.ssi.core.HelpManager;
import rentarel.ssi.core.swing.OptionSet;
import rentarel.ssi.core.swing.TableLayout;

public class DisplayPropsEditor extends JPanel implements OptionSet {
    /**
     * Shared properties being edited; only save() writes to them.
     */
    private final DisplayProperties props;
    /**
     * Working copy that every widget reads and writes. Listeners on the shared object see nothing
     * until save().
     */
    private final DisplayProperties localProps;

    private final JSlider clampLowSlider;
    private final JSlider clampHighSlider;
    private final JLabel clampLowValue;
    private final JLabel clampHighValue;

    private final JCheckBox invertCheck;

    public DisplayPropsEditor(DisplayProperties props) {
        super(new BorderLayout());
        this.props = props;

        //  Create the local, modifiable data.
        localProps = new DisplayProperties(props, false);
        // The copy constructor leaves the clamps at 0 and invert unset, so they must be copied
        // before the sliders read them below. Saturation is copied by the constructor.
        localProps.setAll(props);

        //  Now set the swing gui stuff...
        clampLowSlider = new JSlider(JSlider.HORIZONTAL,
                                        (int)localProps.getMinClamp(),
                                        (int)localProps.getMaxClamp(),
                                        (int)localProps.getClampLow());
        // The slider spans the minimum to maximum clamp, cast to int. JSlider's constructor throws
        // IllegalArgumentException unless the initial clamp lies in that range. While the user
        // drags, only the value label follows. The clamp is written to the copy only once
        // getValueIsAdjusting is false, which fires one property change and enables Apply.
        clampLowSlider.addChangeListener(new ChangeListener() {
                                                        public void stateChanged(ChangeEvent e) {
                                                            //  Only update the properties once the user has finished dragging.
                                                            int v = clampLowSlider.getValue();
                                                            if(!clampLowSlider.getValueIsAdjusting())
                                                                localProps.setClampLow(v);
                                                            clampLowValue.setText(String.valueOf(v));
                                                        }
                                                    });

        // Built like the low slider, over the same range, starting at the copy's high clamp.
        clampHighSlider = new JSlider(JSlider.HORIZONTAL,
                                        (int)localProps.getMinClamp(),
                                        (int)localProps.getMaxClamp(),
                                        (int)localProps.getClampHigh());
        clampHighSlider.addChangeListener(new ChangeListener() {
                                                        public void stateChanged(ChangeEvent e) {
                                                            //  Only update the properties once the user has finished dragging.
                                                            int v = clampHighSlider.getValue();
                                                            if(!clampHighSlider.getValueIsAdjusting())
                                                                localProps.setClampHigh(v);
                                                            clampHighValue.setText(String.valueOf(v));
                                                        }
                                                    });

        //
        //  Panels with values for low/high clamps.
        //
        clampLowValue = new JLabel();
        // Adding 0.5 before the cast rounds a non-negative clamp to the nearest integer, so 12.7
        // shows as 13. Later, the slider listener shows the slider's integer value directly.
        clampLowValue.setText(String.valueOf((int)(localProps.getClampLow() + .5)));

        clampHighValue = new JLabel();
        clampHighValue.setText(String.valueOf((int)(localProps.getClampHigh() + .5)));

        //  Check box for inverting the display
        invertCheck = new JCheckBox("Invert");
        // Shows the effective flag, which falls back to the root default when the copy holds no
        // flag of its own.
        invertCheck.setSelected(localProps.isInvert());
        // Each click writes the flag to the copy at once, firing the invert property change that
        // enables Apply.
        invertCheck.addActionListener(new ActionListener() {
                                                            public void actionPerformed(ActionEvent e) {
                                                                localProps.setInvert(invertCheck.isSelected());
                                                            }
                                                        });

        //  Throw together the panels...
        JContrastPanel cp = new JContrastPanel();
        invertCheck.setMnemonic(KeyEvent.VK_V);
        //  Group the panels in a vertical box.
        Box b = new Box(BoxLayout.Y_AXIS);
        b.add(cp);
        b.add(invertCheck);

        add(b, BorderLayout.CENTER);
        add(new JButtonPanel(), BorderLayout.SOUTH);

        // Context-sensitive help IDs for JavaHelp; both sliders share the contrast topic.
        CSH.setHelpIDString(clampLowSlider, "jviewer.DisplayProps.Contrast");
        CSH.setHelpIDString(clampHighSlider, "jviewer.DisplayProps.Contrast");
        CSH.setHelpIDString(invertCheck, "jviewer.DisplayProps.Invert");
    }

    /**
     * Moves the widgets to match the copy. Setting a slider to a different value fires its change
     * listener with adjusting false, so the clamp is written back to the copy as an int and Apply
     * becomes enabled. setSelected on the check box fires no action event, so the copy's invert
     * flag is left as it is.
     */
    private void reset() {
        clampLowSlider.setValue((int)localProps.getClampLow());
        clampHighSlider.setValue((int)localProps.getClampHigh());
        invertCheck.setSelected(localProps.isInvert());
    }

    public JComponent getComponent() { return this; }
    /**
     * setAll carries the clamps and the invert flag over to the shared object and fires one
     * property change on it.
     */
    public void save() { props.setAll(localProps); }
    /**
     * Drops unsaved edits by copying the shared clamps and invert flag into the copy, then syncing
     * the widgets. setAll fires a change event on the copy, so Apply becomes enabled again.
     */
    public void restore() { localProps.setAll(props); reset(); }
    public String getName() { return "Image display properties"; }

    /**
     * Right-aligned Apply, Restore defaults and Help buttons.
     */
    private class JButtonPanel extends JPanel {
        private final JButton apply, reset, help;

        public JButtonPanel() {
            super(new FlowLayout(FlowLayout.RIGHT));
            apply = new JButton("Apply");
            reset = new JButton("Restore defaults");
            help = new JButton("Help");

            apply.setMnemonic(KeyEvent.VK_A);
            reset.setMnemonic(KeyEvent.VK_D);
            help.setMnemonic(KeyEvent.VK_H);

            add(apply);
            add(reset);
            add(help);

            // Apply starts disabled. This listener is registered after the constructor's setAll,
            // so building the initial copy does not enable it.
            apply.setEnabled(false);
            localProps.addPropertyChangeListener(new PropertyChangeListener() {
                                                                        public void propertyChange(PropertyChangeEvent evt) {
                                                                            apply.setEnabled(true);
                                                                        }
                                                                    });
            apply.addActionListener(new ActionListener() {
                                                                public void actionPerformed(ActionEvent e) {
                                                                    apply.setEnabled(false);
                                                                    save();
                                                                }
                                                            });
            // Recomputes the copy's defaults from its mean and standard deviation, then syncs the
            // widgets. Before packing, the low clamp is mean minus 1.5 deviations, floored at 0,
            // and the high clamp is mean plus 5 deviations; for example, mean 100 and deviation 10
            // give 85 and 150. The shared object is untouched until Apply.
            reset.addActionListener(new ActionListener() {
                                                                public void actionPerformed(ActionEvent e) {
                                                                    localProps.reset();
                                                                    DisplayPropsEditor.this.reset();
                                                                }
                                                            });
            HelpBroker hb = HelpManager.instance().getHelpBroker();
            // Pressing Help opens the jviewer.DisplayProps topic through the application's help
            // broker.
            hb.enableHelpOnButton(help, "jviewer.DisplayProps", null);
            CSH.setHelpIDString(reset, "jviewer.DisplayProps.Reset");
        }
    };

    private class JMiscPanel extends JPanel {
        public JMiscPanel() {
            setLayout(new BorderLayout());

            invertCheck.setMnemonic(KeyEvent.VK_V);
            add(invertCheck);
        }
    };

    /**
     * Titled Contrast panel. In the middle column of a table layout, with margin columns of size
     * 2, it stacks each slider's caption, the slider and its value label.
     */
    private class JContrastPanel extends JPanel {
        public JContrastPanel() {
            setBorder(BorderFactory.createTitledBorder("Contrast"));
            int p = 2;

            setLayout(new TableLayout(new double[][] {  // Columns
                                        new double[] { p,   // Margin
                                                        TableLayout.FILL, p },
                                        // Rows...
                                        new double[] {p,
                                                        .15, p, .15, 0.0, .15, .10, .15, p, .15, 0.0, .15, p } }));
            //
            // Clamp low slider
            //
            JLabel sliderLabel = new JLabel("Clamp low");
            // setLabelFor links this label to the low slider, so the L mnemonic moves focus to
            // that slider.
            sliderLabel.setDisplayedMnemonic(KeyEvent.VK_L);

            sliderLabel.setLabelFor(clampLowSlider);

            add(sliderLabel, "1 1 c c");
            add(clampLowSlider, "1 3 c c");
            add(clampLowValue, "1 5 c c");

            //
            // Clamp high slider
            //
            sliderLabel = new JLabel("Clamp high");
            // The G mnemonic likewise moves focus to the high slider.
            sliderLabel.setDisplayedMnemonic(KeyEvent.VK_G);

            sliderLabel.setLabelFor(clampHighSlider);

            add(sliderLabel, "1 7 c c");
            add(clampHighSlider, "1 9 c c");
            add(clampHighValue, "1 11 c c");
        }
    };
}
