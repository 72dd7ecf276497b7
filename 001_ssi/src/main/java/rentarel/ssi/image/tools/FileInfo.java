/*
 * Shows the current image's file name in an enlarged font and its parent directory in a panel of
 * the info area. Both rows are rebuilt from helper.getFilename each time the helper fires a state
 * change. Placeholder rows fill the panel until the first change arrives.
 */
package rentarel.ssi.image.tools;

import java.awt.Dimension;
import java.awt.Font;
import java.io.File;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rentarel.ssi.swing.JBoxPanel;

public class FileInfo extends AbstractImageTool
{
    private final JPanel panel = new JBoxPanel(1);
    /**
     * Removes all earlier rows before adding the two new ones, so repeated changes do not stack
     * up. The directory label is held to 130 pixels wide, and its tooltip carries the full path,
     * which may not fit. A filename without a parent gives getParent null and therefore an empty
     * label.
     */
    private ChangeListener changeListener = new ChangeListener()
    {
        public void stateChanged(ChangeEvent e)
        {
            panel.removeAll();
            File file = new File(helper.getFilename());
            JLabel label = new JLabel(file.getName());
            Font f = label.getFont();
            // Makes the name 6 points larger than the label's default, so a 12-point font becomes
            // 18.
            label.setFont(f.deriveFont(f.getSize2D() + 6));
            JPanel p1 = new JPanel();
            p1.add(label);
            panel.add(p1);
            label = new JLabel(file.getParent());
            label.setPreferredSize(new Dimension(130, label
                    .getPreferredSize().height));
            label.setToolTipText(label.getText());
            JPanel p2 = new JPanel();
            p2.add(label);
            label.setBorder(null);
            panel.add(p2);
            panel.revalidate();
            panel.repaint();
        }
    };

    public FileInfo()
    {
        // Construction, like load, is expected on the Swing event thread; the assertions check
        // this only when assertions are enabled.
        assert SwingUtilities.isEventDispatchThread();
    }

    public ToolType getType()
    {
        return ToolType.MODELESS;
    }

    @Override
	public void load(ImageToolHelper helper)
    {
        assert SwingUtilities.isEventDispatchThread();
        super.load(helper);
        // Placeholders are added only while the panel is empty, so on a reload the rows built by
        // the last state change are kept.
        if (panel.getComponents().length == 0)
        {
            panel.add("Name:", new JPanel());
            panel.add("Directory:", new JPanel());
        }
        helper.addToInfoPanel(panel);
        helper.addChangeListener(changeListener);
    }

    @Override
	public void unload(ImageToolHelper helper)
    {
        super.unload(helper);
        helper.removeFromInfoPanel(panel);
        helper.removeChangeListener(changeListener);
    }
}
