/*
 * Shows the image-space coordinates under the mouse in a labelled info-panel entry. The navigation
 * maps each move or drag point on the canvas to image coordinates. The motion listener is attached
 * in load and removed in unload.
 */
package rentarel.ssi.image.tools;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Point2D;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class CursorPosition extends AbstractImageTool
{
    private final JLabel positionLabel = new JLabel();
    private final JPanel panel;
    private final MouseHandler mouseListener = new MouseHandler();

    public CursorPosition()
    {
        panel = new JLabelValue("Cursor position:", positionLabel);
    }

    public ToolType getType()
    {
        return ToolType.MODELESS;
    }

    @Override
	public void load(ImageToolHelper helper)
    {
        super.load(helper);
        helper.addToInfoPanel(panel);
        helper.getImageCanvas().getComponent().addMouseMotionListener(mouseListener);
    }

    @Override
	public void unload(ImageToolHelper helper)
    {
        super.unload(helper);
        helper.removeFromInfoPanel(panel);
        helper.getImageCanvas().getComponent().removeMouseMotionListener(mouseListener);
    }

    private class MouseHandler extends MouseMotionAdapter
    {

        @Override
		public void mouseDragged(MouseEvent e)
        {
            moved(e);
        }

        @Override
		public void mouseMoved(MouseEvent e)
        {
            moved(e);
        }

        /**
         * Coordinates are truncated by the int cast, so the image point (12.7, -0.3) is shown as
         * "(12, 0)". When displayToImage returns null, the label is cleared instead of keeping a
         * stale position.
         */
        private void moved(MouseEvent e)
        {
            Point2D p = helper.getNavigation().displayToImage(e.getPoint());
            if (p != null)
            {
                StringBuffer buffer = new StringBuffer("(");
                buffer.append((int)p.getX());
                buffer.append(", ");
                buffer.append((int)p.getY());
                buffer.append(")");
                positionLabel.setText(buffer.toString());
            }
            else
            {
                positionLabel.setText("");
            }
        }
    }
}
