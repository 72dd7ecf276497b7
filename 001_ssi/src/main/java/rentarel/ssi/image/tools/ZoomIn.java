/*
 * Doubles the view's scale and recenters it on the point where the mouse was last pressed on the
 * canvas. A mouse listener added in load and removed in unload records each press in p, whatever
 * mode is active. The action reads p later, when it runs. For a scale factor of 1.5 the action
 * requests 3.0, centered on p converted to oriented coordinates.
 */
package rentarel.ssi.image.tools;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.SwingUtilities;

import rentarel.ssi.image.Navigation;

/**
 * Tool for zooming into the image.
 */
public class ZoomIn extends AbstractImageTool {
    /** Zoom factor. */
    public static final double ZOOM_FACTOR = 2.0;

    /**
     * Last pressed display point; it stays null until the first press after construction.
     */
    private Point p;
    private MouseAdapter mouseListener = new MouseAdapter() {
        public void mousePressed(MouseEvent event) {
            p = event.getPoint();
        }
    };


    //- Access Methods

    public void load(ImageToolHelper helper) {
        super.load(helper);
        helper.getImageCanvas().getComponent().addMouseListener(mouseListener);
    }

    public void unload(ImageToolHelper helper) {
        super.unload(helper);
        helper.getImageCanvas().getComponent().removeMouseListener(mouseListener);
    }

    public Action getAction() {
        Action retVal = new AbstractAction("Zoom In") {
            public void actionPerformed(ActionEvent ignore) {
                // The navigation change is queued to run on the event dispatch thread after the
                // current event finishes.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        Navigation navigation = helper.getNavigation();
                        navigation.setScaleAndCenter(navigation.getScaleFactor() *
                                ZoomIn.ZOOM_FACTOR,
                                navigation.displayToOriented(p));
                    }
                });
            }
        };
        retVal.putValue(Action.NAME, "Zoom In");
        retVal.putValue(Action.SHORT_DESCRIPTION, "Zoom into the image");
        retVal.putValue(Action.LONG_DESCRIPTION, "Zoom into the image");
        retVal.putValue(Action.MNEMONIC_KEY, new Integer('I'));
        return retVal;
    }

    /**
     * Get the type of the tool.
     *
     * @return MODELESS
     */
    public ToolType getType() {
        return ToolType.MODELESS;
    }

} // end class ZoomIn
