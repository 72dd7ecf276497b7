/*
 * Builds the "Move the Sample" panel, where the user sets stage X, Y and Z as integers and the phi
 * angle as a double through spinners. Each spinner uses a typed text editor that stays in sync
 * with its number model. One step-size field serves both stage and phi, and the combo box chooses
 * which of the two it edits. Both step sizes and the auto-refresh flag are kept in user
 * Preferences. The constructor registers the panel with the Instrument, so the Instrument's
 * property changes move the matching spinners.
 */
package rentarel.ssi.grip;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rentarel.ssi.core.swing.IntegerVerifier;
import rentarel.ssi.core.swing.JDoubleField;
import rentarel.ssi.core.swing.JIntegerField;
import rentarel.ssi.core.swing.TableLayout;

public class JGonioControlPanel extends JPanel implements PropertyChangeListener {
    /**
     * Index 0 ("Stage") makes the step-size field edit the step of the three stage spinners; index
     * 1 ("Phi") makes it edit the phi spinner's step.
     */
    private static final String STEP_SIZE_TYPES[] = {"Stage", "Phi"};
    /**
     * Indexes into spinner and spinnerModel; X, Y and Z take 0 to 2, so the constructor loop over
     * 0..2 covers exactly the stage axes.
     */
    private static final int X = 0;
    private static final int Y = 1;
    private static final int Z = 2;
    private static final int PHI = 3;
    private final Instrument inst;
    /**
     * Declared before the step-size fields because field initializers run in textual order, and
     * the next two lines read from prefs.
     */
    private final Preferences prefs = Preferences.userNodeForPackage(getClass());
    /**
     * Falls back to 10 (stage) and, on the next line, 90 (phi) when nothing has been stored yet.
     */
    private int stageStepSize = prefs.getInt("stageStepSize", 10);
    private int phiStepSize = prefs.getInt("phiStepSize", 90);
    private final JSpinner spinner[] = new JSpinner[4];
    private final SpinnerNumberModel spinnerModel[] = new SpinnerNumberModel[4];
    private final JIntegerField stepSizeField = new JIntegerField(3);
    private final JComboBox stepSizeCombo = new JComboBox(STEP_SIZE_TYPES);
    private final JCheckBox autoRefreshCheck;

    public JGonioControlPanel(Instrument inst) {
        // The null layout is only temporary; the TableLayout is installed a few lines below.
        super(null);
        this.inst = inst;

        autoRefreshCheck = new JCheckBox("Auto Refresh Images", prefs.getBoolean("autoRefresh", false));

        // In the constraint strings used below, the first number is a column index into the first
        // array and the second is a row index into the second array. For example, "2 0" puts the X
        // spinner in the 60-pixel column 2 of row 0, and the 0.5 columns at both ends hold the
        // free space.
        setLayout(
                new TableLayout(
                        new double[][]{{0.5, TableLayout.PREFERRED, 60, 5, TableLayout.PREFERRED, 60, 5,
                                TableLayout.PREFERRED, 60, 0.5}, {TableLayout.PREFERRED, 5, TableLayout.PREFERRED,
                                TableLayout.PREFERRED, TableLayout.PREFERRED}}));
        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Move the Sample"),
                BorderFactory.createEmptyBorder(0, 5, 5, 5)));

        add(new JLabel("X: "), "1 0");
        add(new JLabel("Y: "), "4 0");
        add(new JLabel("Z: "), "7 0");
        add(new JLabel("Phi: "), "1 2");

        for (int i = 0; i < 3; ++i) {
            // SpinnerNumberModel throws IllegalArgumentException unless the initial value 0 lies
            // between the two Instrument bounds.
            spinnerModel[i] = new SpinnerNumberModel(0, Instrument.MIN_STAGE_POSITION, Instrument.MAX_STAGE_POSITION, stageStepSize);
            spinner[i] = createSpinner(spinnerModel[i]);
        }

        // The 0.0 literal picks the double constructor, so this model holds Double values; getPhi
        // and createDoubleSpinner rely on that.
        spinnerModel[PHI] = new SpinnerNumberModel(0.0, Instrument.MIN_PHI_ANGLE, Instrument.MAX_PHI_ANGLE, phiStepSize);
        spinner[PHI] = createDoubleSpinner(spinnerModel[PHI]);

        add(spinner[X], "2 0");
        add(spinner[Y], "5 0");
        add(spinner[Z], "8 0");
        add(spinner[PHI], "2 2");

        // Switching the combo only reloads the field with the step size already stored for the
        // chosen kind; no model changes until the user commits a new value.
        stepSizeCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                stepSizeField.setText(Integer.toString(getStepSize()));
            }
        });

        stepSizeField.setInputVerifier(new IntegerVerifier(1, 1, 200));
        stepSizeField.setText(Integer.toString(stageStepSize));
        // Enter commits the step size. Unparsable or out-of-range text is replaced with the current
        // step size.
        stepSizeField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                try {
                    int stepSize = Integer.parseInt(stepSizeField.getText());
                    if (stepSize < 1 || stepSize > 200) {
                        throw new NumberFormatException();
                    }
                    setStepSize(stepSize);
                } catch (Exception e) {
                    stepSizeField.setText(Integer.toString(getStepSize()));
                }
            }
        });

        // Losing focus posts the same action event that Enter would, so tabbing away also commits
        // or reverts the text.
        stepSizeField.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent event) {
                stepSizeField.postActionEvent();
            }
        });

        autoRefreshCheck.setHorizontalTextPosition(JCheckBox.LEFT);
        // Stored on every toggle and read back as the checkbox's initial state on the next
        // construction.
        autoRefreshCheck.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                prefs.putBoolean("autoRefresh", autoRefreshCheck.isSelected());
            }
        });

        final JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 1));
        panel.add(autoRefreshCheck);
        // The span "0 3 9 3" covers columns 0 to 9 of row 3, so the right-aligned FlowLayout
        // pushes the checkbox to the panel's right edge.
        add(panel, "0 3 9 3"); // align right

        final JPanel panel2 = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 1));
        panel2.add(new JLabel("Step Size:"));
        panel2.add(stepSizeCombo);
        panel2.add(stepSizeField);
        add(panel2, "0 4 9 4");

        // Done last because propertyChange writes into the spinners, which must exist by then.
        inst.addPropertyChangeListener(this);
    }

    /**
     * The cast holds because the three stage models were built with int arguments and so hold
     * Integer values.
     */
    public int getStageX() {
        return ((Integer) spinner[X].getValue()).intValue();
    }

    public int getStageY() {
        return ((Integer) spinner[Y].getValue()).intValue();
    }

    public int getStageZ() {
        return ((Integer) spinner[Z].getValue()).intValue();
    }

    public double getPhi() {
        return ((Double) spinner[PHI].getValue()).doubleValue();
    }

    public boolean isAutoRefresh() {
        return autoRefreshCheck.isSelected();
    }

    /**
     * Turns all input controls on or off together: the four spinners, the step-size combo and
     * field, and the auto-refresh checkbox.
     */
    public void setEnabled(boolean flag) {
        for (int i = 0; i < 4; ++i) {
            spinner[i].setEnabled(flag);
        }
        stepSizeCombo.setEnabled(flag);
        stepSizeField.setEnabled(flag);
        autoRefreshCheck.setEnabled(flag);
    }

    /**
     * Applies to whichever kind the combo currently selects. For example, with "Phi" selected,
     * setStepSize(45) sets phiStepSize to 45, sets the phi model's step to 45 and stores
     * "phiStepSize"=45, while the stage step stays unchanged.
     */
    public void setStepSize(int stepSize) {
        if (stepSizeCombo.getSelectedIndex() == 0) {
            stageStepSize = stepSize;
            spinnerModel[X].setStepSize(new Integer(stepSize));
            spinnerModel[Y].setStepSize(new Integer(stepSize));
            spinnerModel[Z].setStepSize(new Integer(stepSize));
            prefs.putInt("stageStepSize", stepSize);
        } else {
            phiStepSize = stepSize;
            spinnerModel[PHI].setStepSize(new Integer(stepSize));
            prefs.putInt("phiStepSize", stepSize);
        }
    }

    public int getStepSize() {
        return (stepSizeCombo.getSelectedIndex() == 0) ? stageStepSize : phiStepSize;
    }

    /**
     * Maps the Instrument's property names onto spinners and ignores all other names. Setting the
     * value fires the spinner's change listener, which refreshes its editor text.
     */
    public void propertyChange(PropertyChangeEvent event) {
        if (event.getPropertyName().equals("Phi Axis")) {
            spinner[PHI].setValue(event.getNewValue());
        } else if (event.getPropertyName().equals("x")) {
            spinner[X].setValue(event.getNewValue());
        } else if (event.getPropertyName().equals("y")) {
            spinner[Y].setValue(event.getNewValue());
        } else if (event.getPropertyName().equals("z")) {
            spinner[Z].setValue(event.getNewValue());
        }
    }

    /**
     * Replaces the spinner's default editor with an integer field wired both ways. Model changes
     * rewrite the text. Enter or focus loss parses the text and applies it only when minimum <=
     * value <= maximum. Text that does not parse is replaced with the current value.
     */
    private JSpinner createSpinner(final SpinnerNumberModel model) {
        final JSpinner spinner = new JSpinner(model);
        final JIntegerField field = new JIntegerField();
        field.setText(spinner.getValue().toString());
        field.setHorizontalAlignment(SwingConstants.RIGHT);
        spinner.setEditor(field);

        spinner.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent event) {
                field.setText(spinner.getValue().toString());
            }
        });

        field.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                try {
                    Integer value = new Integer(field.getText());
                    // compareTo returns -1, 0 or 1 here, so "!= 1" means min <= value and "!= -1"
                    // means max >= value. For example, with bounds 0..100 and text "150",
                    // max.compareTo(150) is -1, so nothing is set.
                    if ((((Comparable) model.getMinimum()).compareTo(value) != 1) && (((Comparable) model.getMaximum()).compareTo(value) != -1)) {
                        spinner.setValue(value);
                    }
                } catch (Exception e) {
                    field.setText(spinner.getValue().toString());
                }
            }
        });

        field.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent event) {
                field.postActionEvent();
            }
        });

        return spinner;
    }

    /**
     * Same wiring as createSpinner, but the text is parsed as a Double to match the phi model's
     * Double bounds.
     */
    private JSpinner createDoubleSpinner(final SpinnerNumberModel model) {
        final JSpinner spinner = new JSpinner(model);
        final JDoubleField field = new JDoubleField();
        field.setText(spinner.getValue().toString());
        field.setHorizontalAlignment(SwingConstants.RIGHT);
        spinner.setEditor(field);

        spinner.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent event) {
                field.setText(spinner.getValue().toString());
            }
        });

        field.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                try {
                    Double value = new Double(field.getText());
                    // The comparison is between Double values, since the model was built with
                    // double bounds. A value equal to a bound is accepted.
                    if ((((Comparable) model.getMinimum()).compareTo(value) != 1) && (((Comparable) model.getMaximum()).compareTo(value) != -1)) {
                        spinner.setValue(value);
                    }
                } catch (Exception e) {
                    field.setText(spinner.getValue().toString());
                }
            }
        });

        field.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent event) {
                field.postActionEvent();
            }
        });

        return spinner;
    }
}
