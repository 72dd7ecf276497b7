/*
 * Lays out one image from an ImageHelper, with its two profiles and an info panel on the right,
 * and builds a toolbar that holds a show/hide info button. The helper's own toolbar is added only
 * when the first image is shown. display(File) reads the file on the calling thread and passes the
 * image to the event dispatch thread, where display(IIOImage, File) hands it to the helper. The
 * display's visible bounds are recorded on every change and reapplied whenever the panel is
 * resized. The title follows the helper's file name.
 */
package rentarel.ssi.image;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.imageio.IIOImage;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.core.swing.toolbar.CompositeToolBarOrganizer;
import rentarel.ssi.core.swing.toolbar.DefaultToolBarOrganizer;
import rentarel.ssi.image.profile.JProfile;
import rentarel.ssi.image.profile.ProfileInfo;
import rentarel.ssi.image.tools.AbstractImageTool;
import rentarel.ssi.image.tools.ToolType;

public class SingleDisplay extends Displayable
{
    private static final URL infoURL = SingleDisplay.class.getResource(
    	"/rentarel/ssi/image/images/Info.gif");

    private final JPanel displayPanel;
    private final CompositeToolBarOrganizer toolBar;
    private Component toolBarComponent = null;
    private final JPanel infoPanel;
    private final JPanel eastPanel;
    private final JProfile xprofile;
    private final JProfile yprofile;
    private final ImageHelper helper;
    private boolean toolBarAdded = false;
    /**
     * Last visible region reported by the display, null until its first change; displayResized
     * reapplies it.
     */
    private Rectangle2D curBounds;
    /**
     * While registered, rebuilds the shown toolbar each time the organizer changes, such as when
     * the helper's toolbar is added.
     */
    private final ChangeListener toolBarListener = new ChangeListener()
    {
        public void stateChanged(ChangeEvent e)
        {
            setToolBarVisible(true);
        }
    };

    public SingleDisplay()
    {
        this(CompositeToolBarOrganizer.create());
    }

    public SingleDisplay(CompositeToolBarOrganizer toolBar)
    {
        this(toolBar, new ImageHelper());
    }

    public SingleDisplay(CompositeToolBarOrganizer toolBar, final ImageHelper helper)
    {
        this(toolBar, helper, true); 
    }
    
    /**
     * With infoVisible false, the final doClick runs the toggle action once, so the info panel is
     * removed before the component is shown.
     */
    public SingleDisplay(CompositeToolBarOrganizer toolBar, final ImageHelper helper, boolean infoVisible)
    {
        final JPanel displayPanel = new JPanel(new BorderLayout());
        final JPanel infoPanel = new JPanel(new BorderLayout());
        final JPanel eastPanel = new JPanel(new BorderLayout());
        eastPanel.add(infoPanel);
        JPanel dispPanel = new JPanel(new BorderLayout());
        displayPanel.setPreferredSize(new Dimension(10000, 10000));
        dispPanel.add(displayPanel);
        dispPanel.add(eastPanel, BorderLayout.EAST);
        this.setLayout(new BorderLayout());
        this.add(dispPanel);
        this.putClientProperty("flexibleToolBar", toolBar);
        URL imageURL = ImageViewerModule.class.getResource("/rentarel/ssi/image/images/Image.gif");

        this.displayPanel = displayPanel;
        this.toolBar = toolBar;
        this.infoPanel = infoPanel;
        this.eastPanel = eastPanel;

        xprofile = helper.getXProfile();
        yprofile = helper.getYProfile();
        this.helper = helper;

        final JScrollingImage display = helper.getDisplay();
        JPanel xgap = new JPanel();
        xgap.setBackground(Color.BLUE.darker());
        JPanel ygap = new JPanel();
        ygap.setBackground(Color.BLUE.darker());

        // Columns and rows 1, 3 and 5 hold the image (FILL), a one-pixel gap and a profile
        // (PREFERRED), and the zero-sized entries around them are spacers. So "1 1 f f" puts the
        // image in the filled cell, ygap spans column 3 over rows 1 to 5, and xgap spans row 3
        // over columns 1 to 5.
        displayPanel.setLayout(new TableLayout(new double[][] {
                { 0, TableLayout.FILL, 0, 1, 0, TableLayout.PREFERRED, 0 },
                { 0, TableLayout.FILL, 0, 1, 0, TableLayout.PREFERRED, 0 } }));

        displayPanel.add(display, "1 1 f f");
        displayPanel.add(ygap, "3 1 3 5");
        displayPanel.add(yprofile, "5 1 f f");
        displayPanel.add(xgap, "1 3 5 3");
        displayPanel.add(xprofile, "1 5 f f");
        infoPanel.add(helper.getInfoPanel());
        displayPanel.revalidate();
        curBounds = null;

        displayPanel.addComponentListener(new ComponentAdapter()
        {
            public void componentResized(ComponentEvent ce)
            {
                displayResized();
            }
        });

        // Each zoom or scroll of the display updates curBounds, so a later resize restores that
        // region.
        helper.getDisplay().addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                curBounds = helper.getDisplay().getVisibleBounds();
            }
        });

        helper.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                // Only the last path element of the file name goes into the title.
                setTitle(new File(helper.getFilename()).getName() + " - " + "Image Viewer");
            }
        });

        Action showInfo = new ShowInfoTool().getAction();
        // The button starts selected because the info panel is already in eastPanel; clearing the
        // text leaves only the icon.
        JToggleButton button = new JToggleButton(showInfo);
        button.setSelected(true);        
        button.setText(null);
        DefaultToolBarOrganizer panel = new DefaultToolBarOrganizer();
        panel.add(button);
        toolBar.add(panel);
        if (!infoVisible)
            button.doClick();
    }

    /**
     * The old component and listener are removed first, so at most one toolbar sits at NORTH and
     * the listener is registered at most once; passing false only removes them.
     */
    public void setToolBarVisible(boolean visible)
    {
        if (toolBarComponent != null)
        {
            this.remove(toolBarComponent);
            toolBar.removeChangeListener(toolBarListener);
        }
        if (visible)
        {
            toolBarComponent = toolBar.createToolBar();
            toolBar.addChangeListener(toolBarListener);
            this.add(toolBarComponent, BorderLayout.NORTH);
        }
        this.revalidate();
        this.repaint();
    }

    /**
     * Builds a toolbar from the same organizer without adding it to this component.
     */
    public Component createToolBar()
    {
        return toolBar.createToolBar();
    }

    private void hideInfo()
    {
        eastPanel.remove(infoPanel);
        eastPanel.revalidate();
        eastPanel.repaint();
    }

    private void showInfo()
    {
        eastPanel.add(infoPanel);
        eastPanel.revalidate();
        eastPanel.repaint();
    }

    private void displayResized()
    {
        // A region recorded while the view was hidden is empty; restoring it would zoom in without
        // limit, so the fit made when the view is shown stays instead.
        if (helper.getDisplay().getImage() != null && curBounds != null && !curBounds.isEmpty())
        {
            helper.getDisplay().setVisibleBounds(curBounds);
        }
    }
    
    public void setProfiles(ProfileInfo x, ProfileInfo y)
    {
        xprofile.setInfo(x);
        yprofile.setInfo(y);
    }
    
    public void display(final File file) throws IOException
    {
        // A null result means no reader accepted the file, which is reported as an IOException.
        final IIOImage image = ImageUtilities.readImage(file, helper.getCurrentBufferedImage());
        if (image == null)
        {
            throw new IOException("File is unsupported");
        }
        
	    // display returns before the image is shown, because the update is queued on the event
	    // dispatch thread.
	    SwingUtilities.invokeLater(new Runnable()
		{
		    public void run()
		    {
		        display(image, file);
		    }
		});
    }
    
    public void display(File[] files) throws IOException
    {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Displays an IIOImage and file name.
     */
    public void display(IIOImage image, File file)
    {
        // The helper and the Swing layout are only touched on the event dispatch thread.
        assert SwingUtilities.isEventDispatchThread();
	    String filename = file.getAbsolutePath();
	    helper.setImage(image, filename);
	    // The helper's toolbar is added only once; if the toolbar is shown, toolBarListener then
	    // rebuilds it to include the helper's toolbar.
	    if (!toolBarAdded)
	    {
	        toolBar.add(helper.getToolBar());
            toolBarAdded = true;
	    }
	    invalidate();
	    validate();
	    helper.showImage();

	    System.gc();
    }
    
    public ImageHelper getHelper()
    {
        return helper;
    }
    
    public JProfile getXProfile()
    {
        return xprofile;
    }
    
    public JProfile getYProfile()
    {
        return yprofile;
    }
    
    /**
     * Each getAction call builds a new action. eastPanel holds only infoPanel, so a count of 1
     * hides the panel and a count of 0 shows it again.
     */
    private class ShowInfoTool extends AbstractImageTool
    {
        public Action getAction()
        {
            Action action = new AbstractAction("Show/Hide Info")
            {
                public void actionPerformed(ActionEvent e)
                {
                    if (eastPanel.getComponentCount() > 0)
                        hideInfo();
                    else
                        showInfo();
                }
            };
            action.putValue(AbstractAction.SMALL_ICON, new ImageIcon(infoURL));
            action.putValue(AbstractAction.SHORT_DESCRIPTION, "Show/hide the info view");
            action.putValue(AbstractAction.LONG_DESCRIPTION, "Show/hide the info view");
            return action;
        }

        public ToolType getType()
        {
            return ToolType.MODELESS;
        }
    }
}
