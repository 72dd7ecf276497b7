/*
 * Modeless tool that shows the image's current display orientation as text in a labelled panel. It
 * refreshes that text on load and whenever the image changes. It also listens for changes to the
 * preferred orientation and reloads the image from its file so the new preference takes effect.
 */
package rentarel.ssi.image.tools;

import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.image.ImageDisplayOrientation;

public class Orientation extends AbstractImageTool {
    private final JPanel panel;
    private final JLabel label;
    private boolean suppressAction = false;

    public Orientation() {
        // The listener field is initialised before this constructor body runs, so it is non-null
        // here. The field keeps the weakly registered listener reachable for as long as the tool
        // exists.
        ImageDisplayOrientation.addPreferredListenerWeak(prefListener);
        label = new JLabel();

        JButton btn = new JButton("...");

        JPanel p = new JPanel();
        p.setLayout(new TableLayout(new double[][]{{0, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 0},
                {0, TableLayout.PREFERRED, 0}}));
        p.add(label, "1 1 f c");
        p.add(btn, "3 1 f c");

        panel = new JLabelValue("Display orientation:", label);
    }

    @Override
    public void load(ImageToolHelper helper) {
        super.load(helper);
        ImageDisplayOrientation o = helper.getNavigation().getOrientation();
        label.setText(o.toString());
    }

    @Override
    public void unload(ImageToolHelper helper) {
        super.unload(helper);
    }

    @Override
    protected void imageChanged() {
        super.imageChanged();
        // Re-reads the orientation from navigation, because a new image can come with a different
        // orientation.
        ImageDisplayOrientation o = helper.getNavigation().getOrientation();
        label.setText(o.toString());
    }

    @Override
    public ToolType getType() {
        return ToolType.MODELESS;
    }

    private final ChangeListener prefListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
            try {
                // Reloads from the current filename; an IOException is logged as a warning and the
                // current view stays as it is.
                helper.updateImage(new File(helper.getFilename()));
            } catch (IOException ex) {
                Logger.getLogger(Orientation.class).warn("Unable to update image", ex);
            }
        }
    };
}
