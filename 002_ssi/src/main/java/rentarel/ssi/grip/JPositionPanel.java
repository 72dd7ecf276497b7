package rentarel.ssi.grip;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import rentarel.ssi.actor.robot.Position;
import rentarel.ssi.core.swing.IntegerVerifier;
import rentarel.ssi.core.swing.JIntegerField;
import rentarel.ssi.core.swing.TableLayout;

/**
 * Simple panel for displaying a mount/exchange position.
 */
public class JPositionPanel extends JPanel
{
    private final static String DEFAULT_TITLE = "Mount/Exchange";

    /**
     * Both fields start at 1, so a new panel shows position 1,1.
     */
    private final JTextField mag = new JIntegerField("1", 4);
    private final JTextField pos = new JIntegerField("1", 4);

    /**
     * Display a mount/exchange dialog and return the position the
     * the user selected.
     */
    public static Position showMountDialog(Component parent,
                                           String msg,
                                           Position sample )
    {
        // The title is always DEFAULT_TITLE. Nothing is appended to it.
        StringBuffer title = new StringBuffer(DEFAULT_TITLE);

        JPositionPanel sampleTitle = new JPositionPanel(sample);
        sampleTitle.setAlignmentX(Component.CENTER_ALIGNMENT);

        JPanel temp = new JPanel();
        temp.add(sampleTitle);

        JLabel message = new JLabel(msg);
        message.setAlignmentX(Component.CENTER_ALIGNMENT);

        JPanel center = new JPanel();
        center.setLayout(new BoxLayout(center, BoxLayout.Y_AXIS));
        center.add(message);
        center.add(Box.createRigidArea(new Dimension(0,5)));
        center.add(temp);

        Object[] options = {"Mount", "Cancel"};
        int code = JOptionPane.showOptionDialog(parent, center, title.toString(),
                                                JOptionPane.YES_NO_OPTION,
                                                JOptionPane.PLAIN_MESSAGE,
                                                null, options, options[0]);

        // With custom options, YES_OPTION (0) is the index of "Mount". Cancel gives 1 and closing
        // the dialog gives CLOSED_OPTION (-1), and both return null. The result may also be null
        // if a field does not parse.
        if (code == JOptionPane.YES_OPTION) return sampleTitle.getPosition();

        return null;
    }

    /**
     * Construct a new panel with a <code>Position</code> set to 1,1.
     */
    public JPositionPanel()
    {
        // Label and field pairs sit in columns 1, 3, 5 and 7, with 5 px gaps and 2 px edges, in one
        // filling row.
        super(new TableLayout(new double[][] { {2,TableLayout.PREFERRED,5,TableLayout.PREFERRED,5,
                TableLayout.PREFERRED,5,TableLayout.PREFERRED,2}, {TableLayout.FILL}}));

        // Magazine input is bounded by Position.MAX_MAG and position input by Position.MAX_POS.
        mag.setInputVerifier(new IntegerVerifier(1,Position.MIN_MAG,Position.MAX_MAG));
        mag.setHorizontalAlignment(JTextField.CENTER);

        pos.setInputVerifier(new IntegerVerifier(1,Position.MIN_POS,Position.MAX_POS));
        pos.setHorizontalAlignment(JTextField.CENTER);

        add(new JLabel("Magazine"), "1, 0"); add(mag, "3, 0");
        add(new JLabel("Position"), "5, 0"); add(pos, "7, 0");
    }

    /**
     * Construct a new panel using the specified <code>Position</code>.
     *
     * @param sample the initial selected sample.
     */
    public JPositionPanel(Position sample)
    {
        this();
        setPosition(sample);
    }

    /**
     * Return the new selected <code>Position</code>.
     *
     * @return the selected position.
     */
    public Position getPosition()
    {
        try
        {
            // Empty or non-numeric text, for example after setPosition(null), gives null. Other
            // exceptions from the Position constructor are passed on.
            int mg = Integer.parseInt(mag.getText());
            int ps = Integer.parseInt(pos.getText());

            return new Position(mg,ps);
        }
        catch (NumberFormatException ex)
        {
            return null;
        }
    }

    /**
     * Update the selected sample position.
     *
     * @param position the position of the new mounted sample.
     */
    public void setPosition(Position position)
    {
        // Null clears both fields, so getPosition returns null until numbers are entered again.
        if (position == null)
        {
            mag.setText("");
            pos.setText("");
        }
        else
        {
            mag.setText(Integer.toString( position.getMag() ));
            pos.setText(Integer.toString( position.getPos() ));
        }
    }
}
