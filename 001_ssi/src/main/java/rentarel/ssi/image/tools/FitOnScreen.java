/*
 * Scales the view so that the whole image fits the canvas, either through the returned action or
 * through a double left click on the canvas. Every fit is recorded with the helper as an undoable
 * step. Undo restores the visible bounds that were in effect just before that fit. The mouse
 * listener is attached in load and removed in unload.
 */
package rentarel.ssi.image.tools;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Rectangle2D;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import rentarel.ssi.image.Navigation;
import rentarel.ssi.image.Undoable;

public class FitOnScreen extends AbstractImageTool implements MouseListener
{
    private Point downPoint;
    private long downTime;

    @Override
	public void load(ImageToolHelper helper)
    {
        super.load(helper);
        helper.getImageCanvas().getComponent().addMouseListener(this);
    }

    @Override
	public void unload(ImageToolHelper helper)
    {
        super.unload(helper);
        helper.getImageCanvas().getComponent().removeMouseListener(this);
    }

    @Override
	public Action getAction()
    {
        Action a = new AbstractAction("Fit on screen")
        {
            public void actionPerformed(ActionEvent e)
            {
                fitOnScreen();
            }
        };
        a.putValue(Action.NAME, "Fit on screen");
        a.putValue(Action.SHORT_DESCRIPTION,
                "Fit the image into the displayable area");
        a.putValue(Action.LONG_DESCRIPTION,
                "Fit the image into the displayable area");
        a.putValue(Action.MNEMONIC_KEY, new Integer('F'));
        URL url = getClass()
                .getResource("/rentarel/ssi/image/images/FitOnScreen.gif");
        Icon icon = new ImageIcon(url);
        a.putValue(Action.SMALL_ICON, icon);
        return a;
    }

    /**
     * The old bounds are captured before the fit and the undoable is registered before it runs, so
     * undo returns to the earlier view. Redo calls fitOnScreen again instead of replaying stored
     * bounds, so it fits the canvas size in effect at redo time.
     */
    public void fitOnScreen()
    {
        final Navigation nav = helper.getNavigation();
        final Rectangle2D oldBounds = nav.getVisibleBounds();
        helper.addUndoable(new Undoable()
        {

            public void undo()
            {
                nav.setVisibleBounds(oldBounds);
            }

            public void redo()
            {
                nav.fitOnScreen();
            }

            public String getDescription()
            {
                return "Fit on screen";
            }

        });
        nav.fitOnScreen();
    }

    public ToolType getType()
    {
        return ToolType.MODELESS;
    }

    /**
     * Reacts only to the left button with a click count of exactly 2, so the third click of a
     * triple click does not fit the view a second time.
     */
    public void mouseClicked(MouseEvent e)
    {
        if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2)
        {
            fitOnScreen();
        }
    }

    public void mouseEntered(MouseEvent e)
    {
    }

    /**
     * Clears the stored press point when the pointer leaves the canvas.
     */
    public void mouseExited(MouseEvent e)
    {
        downPoint = null;
    }

    public void mousePressed(MouseEvent e)
    {
    }

    public void mouseReleased(MouseEvent e)
    {
    }

}
