/*
 * Lets the user state which sample is mounted, either none or one picked in a
 * `JSampleSelectPanel`, using two radio buttons in one group. The selector is enabled only while
 * "Choose a sample" is selected. `getSample` returns null both for "none" and when neither button
 * is chosen, so callers use `isSampleSet` to tell those cases apart.
 */
package rentarel.ssi.grip;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rentarel.ssi.actor.robot.Position;
import rentarel.ssi.core.swing.TableLayout;

public class JSampleOverridePanel extends JPanel
{
    private static final String WARNING_MESSAGE = "<html>Use caution when overriding the current<br>" +
                                                  "sample.<br><br>A collision will occur if the sample position <br>" +
                                                  "in the dewar is not empty.";

    private final JRadioButton noneToggle = new JRadioButton("No sample is mounted");
    private final JRadioButton positionToggle = new JRadioButton("Choose a sample:");
    private final JSampleSelectPanel position;

    public JSampleOverridePanel()
    {
        super(null);

        // Column 0 is a 20 px indent and column 1 holds the content. Rows 0, 2, 4 and 6 hold the
        // warning, the two radio buttons and the selector, with 8, 1, 2 and 6 px spacers between
        // and after them.
        setLayout(new TableLayout(new double[][]{{20,TableLayout.PREFERRED},
                                                 {TableLayout.PREFERRED,8,
                                                  TableLayout.PREFERRED,1,
                                                  TableLayout.PREFERRED,2,
                                                  TableLayout.PREFERRED,6}}));

        position = new JSampleSelectPanel();
        // It starts disabled because neither radio button is selected at first.
        position.setEnabled(false);

        positionToggle.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                position.setEnabled(positionToggle.isSelected());
            }
        });

        // The group makes the two choices exclusive, but it starts with neither selected.
        ButtonGroup group = new ButtonGroup();
        group.add(noneToggle);
        group.add(positionToggle);

        // The range "0, 0, 1, 0" spans both columns, so the warning is not indented. The selector
        // at "1, 6" sits under the 20 px indent.
        add(new JLabel(WARNING_MESSAGE), "0, 0, 1, 0");

        add(noneToggle, "0, 2, 1, 2");
        add(positionToggle, "0, 4, 1, 4");
        add(position, "1, 6");
    }

    public boolean isSampleSet()
    {
        // This is false until the user picks one of the two radio buttons.
        return (noneToggle.isSelected() || positionToggle.isSelected());
    }

    public Position getSample()
    {
        // The selector's current sample is returned only while "Choose a sample" is selected.
        if (positionToggle.isSelected()) return position.getSample();
        return null;
    }
}
