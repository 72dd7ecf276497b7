/*
 * Modeless dialog for editing the clamps and the inversion in the current image's display
 * properties. Two integer fields, a JContrast slider and the properties object are kept in step
 * through three listeners. The flags contrastChanging, textChanging and modelChanging mark which
 * side started an update, so no listener pushes a value back to its source. The dialog is built
 * the first time it is shown, hidden rather than destroyed on close, rebuilt for each new image,
 * and disposed on unload.
 */
package rentarel.ssi.image.tools;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import rentarel.ssi.core.swing.JIntegerField;
import rentarel.ssi.core.swing.JSmartDialog;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.image.DisplayProperties;
import rentarel.ssi.image.ImageViewerModule;
import rentarel.ssi.imageio.SsiMetadata;

public class Contrast extends AbstractImageTool
{
    /**
     * contrast and props are replaced together by createPanel for each image.
     */
    private JContrast contrast;
    private JIntegerField low = new JIntegerField();
    private JIntegerField high = new JIntegerField();
    private DisplayProperties props;
    private JDialog dialog;
    private JPanel panel;

    private final AbstractAction action;

    /** True while updating the state of our contrast control */
    private boolean contrastChanging = false;

    /** True while updating the state of our contrast control from one of the textfields */
    private boolean textChanging = false;

    /** True while updating the state of our contrast control from the model */
    private boolean modelChanging = false;

    /**
     * The text fields live as long as the tool, so their document listeners are added once here
     * and keep working across rebuilt panels.
     */
    Contrast()
    {
        action = new AbstractAction("Contrast...")
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                show();
            }
        };
        action.putValue(Action.SHORT_DESCRIPTION, "Adjust the contrast and other color properties");
        action.putValue(Action.LONG_DESCRIPTION, "Adjust the contrast and other color properties");
        URL url = getClass().getResource("/rentarel/ssi/image/images/Contrast.gif");
        action.putValue(Action.SMALL_ICON, new ImageIcon(url));

        // Every kind of document edit re-reads the low field.
        low.getDocument().addDocumentListener(new DocumentListener()
        {
            @Override
            public void changedUpdate(DocumentEvent de)
            {
                lowChanged();
            }

            @Override
            public void insertUpdate(DocumentEvent de)
            {
                lowChanged();
            }

            @Override
            public void removeUpdate(DocumentEvent de)
            {
                lowChanged();
            }
        });

        high.getDocument().addDocumentListener(new DocumentListener()
        {
            @Override
            public void changedUpdate(DocumentEvent de)
            {
                highChanged();
            }

            @Override
            public void insertUpdate(DocumentEvent de)
            {
                highChanged();
            }

            @Override
            public void removeUpdate(DocumentEvent de)
            {
                highChanged();
            }
        });
    }

    private void lowChanged()
    {
        if (contrastChanging || modelChanging)
        {
            // Don't update just because the model changed in response to a
            // jcontrast event
        }
        else
        {
            // Marks the slider change as coming from the text, so contrastListener does not
            // overwrite the field being typed into.
            textChanging = true;
            try
            {
                contrast.setLowClamp(low.intValue());
            }
            catch (NumberFormatException ex1)
            {
                // fail silently; user is in the midst of typing, and value isn't
                // yet a valid number
            }
            textChanging = false;
        }
    }

    private void highChanged()
    {
        if (contrastChanging || modelChanging)
        {
            // Don't update just because the model changed in response to a
            // jcontrast event
        }
        else
        {
            textChanging = true;
            try
            {
                contrast.setHighClamp(high.intValue());
            }
            catch (NumberFormatException ex1)
            {
                // fail silently; user is in the midst of typing, and value isn't
                // yet a valid number
            }
            textChanging = false;
        }
    }

    @Override
    public Action getAction()
    {
        return action;
    }

    /**
     * @see rentarel.ssi.image.tools.AbstractImageTool#unload(ImageToolHelper)
     */
    @Override
    public void unload(ImageToolHelper h)
    {
        super.unload(h);
        // Stops following the old properties and drops the dialog, so a later show builds a new
        // one.
        if (props != null)
        {
            props.removePropertyChangeListener("Clamps", propsListener);
        }
        if (dialog != null)
        {
            dialog.setVisible(false);
            dialog.dispose();
            dialog = null;
        }
    }

    private JPanel createPanel()
    {
        // Detaches the previous slider and properties, so an earlier image's model no longer
        // reaches this tool.
        if (contrast != null)
        {
            contrast.removeChangeListener(contrastListener);
            contrast = null;
        }

        if (props != null)
        {
            props.removePropertyChangeListener("Clamps", propsListener);
            props = null;
        }
        // The properties come from the current image's metadata, and only their Clamps property is
        // observed.
        props = SsiMetadata.getDisplayProperties(helper.getIIOImage().getMetadata());
        props.addPropertyChangeListener("Clamps", propsListener);

        // The slider and fields work in whole numbers. The clamps are rounded as in propsListener,
        // so 12.6 becomes 13.
        int minClamp = (int) props.getMinClamp();
        int maxClamp = (int) props.getMaxClamp();
        int clampLow = (int) Math.round(props.getClampLow());
        int clampHigh = (int) Math.round(props.getClampHigh());

        contrast = new JContrast(minClamp,
                                 maxClamp,
                                 clampLow,
                                 clampHigh);
        contrast.setPreferredSize(new Dimension(200, 25));
        contrast.addChangeListener(contrastListener);

        // Seeding the fields fires their document listeners, and modelChanging keeps that from
        // being sent back to the slider.
        modelChanging = true;
        low.setValue(clampLow);
        high.setValue(clampHigh);
        modelChanging = false;

        final JCheckBox invertCheck = new JCheckBox("Invert");
        invertCheck.setSelected(props.isInvert());
        // The check box writes straight to the properties; only Clamps is observed, so nothing
        // updates the check box from the model afterwards.
        invertCheck.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                boolean inv = invertCheck.isSelected();
                props.setInvert(inv);
            }
        });
        JPanel checkPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        checkPanel.add(invertCheck);

        JPanel panel = new JPanel();
        panel.setLayout(new TableLayout(new double[][]{{5, TableLayout.PREFERRED, 5, 50, 5, TableLayout.PREFERRED, 5, 50, 5, TableLayout.FILL, 5},
              {5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5}}));

        panel.add(new JLabel("Low:"), "1 1 l c");
        panel.add(low, "3 1 f c");
        panel.add(new JLabel("High:"), "5 1 l c");
        panel.add(high, "7 1 f c");
        panel.add(contrast, "1 3 9 3");

        panel.add(checkPanel, "1 5 9 5");
        return panel;
    }

    /**
     * Show the contrast dialog
     */
    private void show()
    {
        // Built once and kept; later calls only show it again.
        if (dialog == null)
        {
            Preferences node =
                ImageViewerModule.getPrefs().node("Contrast Adjustment");
            Window parent =
                SwingUtilities.getWindowAncestor(helper.getImageCanvas().getComponent());
            // The dialog takes the canvas's window as its owner, either a frame or another dialog.
            if (parent instanceof Frame)
            {
                dialog =
                    new JSmartDialog((Frame) parent, "Contrast Adjustment", node);
            }
            else
            {
                dialog =
                    new JSmartDialog((Dialog) parent, "Contrast Adjustment", node);
            }
            dialog.setModal(false);
            // Closing goes through the window listener, which hides the dialog instead of
            // disposing it, so the same dialog and its position come back on the next show.
            dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

            dialog.addWindowListener(new WindowAdapter()
            {
                /**
                 * @see java.awt.event.WindowAdapter#windowClosing(java.awt.event.WindowEvent)
                 */
                @Override
                public void windowClosing(WindowEvent e)
                {
                    dialog.setVisible(false);
                }
            });

            panel = createPanel();

            dialog.getContentPane().add(panel);
            // Opens at the top-left corner of the visible image area. The visible bounds are
            // mapped to display coordinates on the canvas and then to screen coordinates.
            Rectangle2D visBounds = helper.getNavigation().getVisibleBounds();
            Rectangle2D visBounds_oriented =
                helper.getNavigation().orientedToDisplay(visBounds);
            Point pos =
                new Point((int) visBounds_oriented.getX(),
                          (int) visBounds_oriented.getY());
            SwingUtilities.convertPointToScreen(pos,
                                                helper.getImageCanvas().getComponent());
            dialog.setLocation(pos);
            dialog.pack();
        }
        dialog.setVisible(true);
    }

    /**
     * @see rentarel.ssi.image.tools.AbstractImageTool#imageChanged()
     */
    @Override
    protected void imageChanged()
    {
        super.imageChanged();
        // Only an existing dialog needs its panel swapped for the new image's properties;
        // otherwise the panel is built at first show.
        if (dialog != null)
        {
            dialog.getContentPane().remove(panel);
            panel = createPanel();
            dialog.getContentPane().add(panel);
            // Invalidating and then validating lays out the new panel inside the dialog that
            // already exists.
            dialog.getContentPane().invalidate();
            dialog.getContentPane().validate();
        }
    }

    /**
     * @see rentarel.ssi.image.tools.ImageTool#getType()
     */
    @Override
    public ToolType getType()
    {
        return ToolType.MODELESS;
    }

    private final ChangeListener contrastListener = new ChangeListener()
    {
        @Override
        public void stateChanged(ChangeEvent e)
        {
            // Set for the whole handler, so lowChanged, highChanged and propsListener ignore the
            // echoes of this change.
            contrastChanging = true;
            // The fields follow the slider unless the fields started the change.
            if (!textChanging)
            {
                low.setValue(contrast.getLowClamp());
                high.setValue(contrast.getHighClamp());
            }
            // The properties are written only once the slider stops adjusting, and only for
            // changes the properties did not drive. For example, dragging the low knob from 10 to
            // 40 updates the fields at each step but calls setClamps once, with 40, on release.
            if (!contrast.isAdjusting() && !modelChanging)
            {
                props.setClamps(contrast.getLowClamp(), contrast.getHighClamp());
            }
            contrastChanging = false;
        }
    };

    private final PropertyChangeListener propsListener =
        new PropertyChangeListener()
    {
        @Override
        public void propertyChange(PropertyChangeEvent evt)
        {
            // The slider is skipped while contrastChanging is set, because such an event is the
            // echo of setClamps called from contrastListener.
            assert props != null;
            // Don't update if the contrast is changing because of interactive
            // manipulation of the contrast slider
            if (!contrastChanging)
            {
                modelChanging = true;
                // Rounds the double clamps for the integer slider, so 12.4 becomes 12.
                // modelChanging keeps contrastListener from writing them back to the properties.
                int l = (int) Math.round(props.getClampLow());
                int h = (int) Math.round(props.getClampHigh());
                contrast.setClamps(l, h);
                modelChanging = false;
            }
            // Repaints in every case, so the image shows the new clamps even when the slider
            // started the change.
            helper.getImageCanvas().getComponent().repaint();
        }
    };
}
