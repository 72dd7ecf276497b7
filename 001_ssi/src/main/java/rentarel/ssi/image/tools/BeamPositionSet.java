/*
 * Temporary tool that sets the beam position to the image point under the cursor. While granted,
 * it shows a crosshair and listens on the image canvas. A left press or drag writes that point
 * into the header and reports a state change, and releasing the left button gives the mode back.
 * modeLost then restores the earlier cursor and removes the listeners.
 */
package rentarel.ssi.image.tools;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import rentarel.ssi.image.Navigation;
import rentarel.ssi.jdtrektools.DtFormatException;
import rentarel.ssi.jdtrektools.Spatial;

public class BeamPositionSet extends AbstractImageTool
{
    private final MouseListener mListener = new MouseAdapter()
    {
        @Override
        public void mousePressed(MouseEvent e)
        {
            if (SwingUtilities.isLeftMouseButton(e))
            {
                update(e);
            }
        }

        @Override
        public void mouseReleased(MouseEvent e)
        {
            if (SwingUtilities.isLeftMouseButton(e))
            {
                // Gives back the temporary mode as soon as the left button is released.
                helper.releaseTemporaryMode(BeamPositionSet.this);
            }
        }
    };

    private final MouseMotionListener mmListener = new MouseMotionAdapter()
    {
        @Override
        public void mouseDragged(MouseEvent e)
        {
            if (SwingUtilities.isLeftMouseButton(e))
            {
                update(e);
            }
        }
    };

    private Cursor prevCursor = null;

    public BeamPositionSet()
    {
    }
    
    @Override
    public void modeGranted(boolean tempGranted)
    {
        // Only meant to be granted temporarily. The cursor shown beforehand is saved so that
        // modeLost can put it back.
        assert tempGranted;
        JComponent comp = helper.getImageCanvas().getComponent();
        prevCursor = comp.getCursor();
        comp.setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
        comp.addMouseListener(mListener);
        comp.addMouseMotionListener(mmListener);
    }

    @Override
    public void modeLost(boolean tempLost)
    {
        JComponent comp = helper.getImageCanvas().getComponent();
        comp.setCursor(prevCursor);
        comp.removeMouseListener(mListener);
        comp.removeMouseMotionListener(mmListener);
    }

    /**
     * Maps the event's display point to image coordinates and stores it as the beam position. On a
     * header format error the stack trace is printed, and listeners are still notified.
     */
    private void update(MouseEvent e)
    {
        Navigation nav = helper.getNavigation();
        Point2D imagePt = nav.displayToImage(e.getPoint());
        // No image position for this point (e.g. outside the image)
        if (imagePt == null)
        {
            return;
        }
        double[] beamPos = new double[2];
        beamPos[0] = imagePt.getX();
        beamPos[1] = imagePt.getY();
        try
        {
            new Spatial(getDtHeader()).setBeamPos(beamPos);
        }
        catch (DtFormatException e1)
        {
            e1.printStackTrace();
        }
        helper.fireStateChanged();
    }

    @Override
    public ToolType getType()
    {
        return ToolType.MODAL;
    }
}
