package rentarel.ssi.core.swing.mainframe;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyVetoException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.border.BevelBorder;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

import rentarel.ssi.core.PrefProfile;
import rentarel.ssi.core.swing.JMainFrame;
import rentarel.ssi.core.swing.JMultiViewPanel;
import rentarel.ssi.core.swing.JView;

/**
 * A main pane for {@link rentarel.ssi.core.swing.JMainFrame}
 * that are based on Java's Multiple Document Interface, allowing
 * Views to be treated as floating windows, and allows Views to
 * be docked to borders.
 */
public class JMDIMainPane extends JPanel {
	
	/**
	 * NORTH_PANEL never gets a split pane or border panel. Only the east, south and west indexes
	 * are used below.
	 */
	private static final int NORTH_PANEL = 0;
	private static final int EAST_PANEL = 1;
	private static final int SOUTH_PANEL = 2;
	private static final int WEST_PANEL = 3;
	private static final boolean DEBUG = false;
	private static final int DIVIDER_SIZE = 4;
	
	private final JMainFrame frame;
	private final JPanel desktopPanel = new JPanel(new BorderLayout());
    private final JDesktopPane desktopPane = new JDesktopPane();
    private final JMultiViewPanel[] borderPanels = new JMultiViewPanel[4];
    private final JSplitPane[] splitPanes = new JSplitPane[4];
    /**
     * Ordered by most recent activation, newest first. A popView followed by a pushView moves a
     * frame to the front.
     */
    private final LinkedList views = new LinkedList();        // contains MfInternalFrame objects.
    private JMenu windowMenu = null;
    /**
     * The number of fixed items above the separator. Frame items always go below the separator.
     */
    private int windowMenuBaseLength;
    private String task = "null";
    
    
    /**
     * Creates a new MDIPane with a window menu.
     * @param frame     the parent frame.
     */
    public JMDIMainPane(JMainFrame frame) {
        this(frame, true);
    }
    
    /**
     * Creates a new Pane.
     * @param frame     the parent frame.
     * @param windowMenu    whether or not to add the window menu.
     */
    public JMDIMainPane(JMainFrame frame, boolean windowMenu) {
        super(new BorderLayout());
        this.frame = frame;
        
        // Prepare the Desktop Pane and wrapper
        desktopPanel.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        desktopPanel.add(desktopPane);
        // The panes nest as south(top: west(right: east(left: desktop))). The desktop sits inside
        // all three, and each border panel attaches to the side that is still free.
        splitPanes[EAST_PANEL] = createSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        splitPanes[EAST_PANEL].setLeftComponent(desktopPanel);
        // A weight of 1.0 gives extra width to the desktop on the left. The west pane's 0.0 also
        // gives extra space to its right side, which holds the desktop. The south pane's 1.0 gives
        // extra height to the top.
        splitPanes[EAST_PANEL].setResizeWeight(1.0);
        splitPanes[WEST_PANEL] = createSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        splitPanes[WEST_PANEL].setRightComponent(splitPanes[EAST_PANEL]);
        splitPanes[WEST_PANEL].setResizeWeight(0.0);
        splitPanes[SOUTH_PANEL] = createSplitPane(JSplitPane.VERTICAL_SPLIT);
        splitPanes[SOUTH_PANEL].setTopComponent(splitPanes[WEST_PANEL]);
        splitPanes[SOUTH_PANEL].setResizeWeight(1.0);
        add(splitPanes[SOUTH_PANEL], BorderLayout.CENTER);
        
        // Setup the window editing menu:
        if (windowMenu) {
            this.windowMenu = new JMenu("Window");
            JMenuItem item = new JMenuItem("Arrange");
            item.setEnabled(false);
            this.windowMenu.add(item);
            // Recorded after the fixed items so pushView and popView can find the separator. With
            // one fixed item the base is 1, the separator sits at 1 and the newest frame at 2.
            windowMenuBaseLength = this.windowMenu.getMenuComponentCount();
            // Inserted as the fourth menu of the bar.
            frame.getJPathedMenuBar().add(this.windowMenu, 3);
        }
        
        // cleanup on frame close.
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // Starts at 1 because index 0 (north) has no split pane.
                for (int i = 1; i < 4; i++) {
                    saveDividerLocation(i);
                }
            }
        });
        
    }
    
    /**
     * Identifies the task to assign to new frames initially.
     * @param name  the task name.
     */
    public void setTask(String name) {
        task = name;
    }
    
    /**
     * Maximizes the view to be centered within the multiview pane.
     * <br>Shows the view if it is not already visible or activates the
     * view by bringing it to front if it is.
     * @param view  the view to display.
     * @param maximize   whether to maximize the view.
     */
    public void maximizeView(Container view, boolean maximize) {
        // Look for the view in the menu:
        MfInternalFrame frame = popView(view);
        // Only views that already have a frame are affected. A vetoed change is ignored, and the
        // frame still moves to the front of the list.
        if (frame != null) {
            try {frame.setMaximum(maximize);} catch (java.beans.PropertyVetoException pve) {}
            pushView(frame);
        }        
    }
    
    /**
     * Shows the view to be centered within the multiview pane.
     * <br>Shows the view if it is not already visible or activates the
     * view by bringing it to front if it is.
     * @param name  the name of the view.
     * @param view  the view to display.
     */
    public void showView(final Container view, final String name, final boolean resize, final boolean close, final boolean maximize, final boolean iconify, final Icon icon) {
        // Look for the view in the menu:
        MfInternalFrame frame = popView(view);
        // The view has no frame yet, so a new one is built. It restores its saved bounds and makes
        // itself visible.
        if (frame == null) {
            frame = new MfInternalFrame(view,name,resize,close,maximize,iconify,icon);
            desktopPane.add(frame);
        }
        else if (!view.isVisible()) {
            view.setVisible(true);
            if (!frame.isVisible()) {
                frame.setVisible(true);
                desktopPane.add(frame);
            }
        }
        else if (!frame.isVisible()) {
            frame.setVisible(true);
            desktopPane.add(frame);
        }
        // Moves the frame to the front of the list and to the top of the window menu.
        pushView(frame);
        activateView(frame);
    }
    
    /**
     * Hide the view from the main pane; it is assumed to be visible.
     * Doing this will delete all configuration information about the
     * view's frame, which means it will have to reloaded from
     * prefs.
     * @param view  the view to hide.
     */
    public boolean hideView(JView view)
    {
        // Returns false when the view has no frame here. The frame is dropped from the list, so a
        // later showView builds a new one from the stored bounds.
        MfInternalFrame frame = popView(view);
        if (frame != null)
        {
            frame.setVisible(false);
            desktopPane.remove(frame);
            return true;
        }
        return false;
    }
    
    private void activateView(MfInternalFrame frame) {
        // Bring it to the front
        try {frame.setSelected(true);} catch (java.beans.PropertyVetoException pve) {}      
    }
    
    /**
     * Returns null when no frame holds the view. Views are compared by identity, not equals.
     */
    private MfInternalFrame popView(Container view) {
        MfInternalFrame result = null;
        // Remove the view's frame from the list and the window menu
        for (Iterator i = views.iterator(); i.hasNext();) {
            MfInternalFrame f = (MfInternalFrame) i.next();
            if (f.getView() == view) {
                result = f;
                i.remove();
                if (windowMenu != null) {
                    windowMenu.remove(f.getMenuItem());
                    // If only the separator is left after the fixed items, it is removed too.
                    if (windowMenu.getMenuComponentCount() == windowMenuBaseLength + 1) {
                        windowMenu.remove(windowMenuBaseLength);
                    }
                    windowMenu.invalidate();
                }
                break;
            }
        }
        return result;
    }
    
    private void pushView(MfInternalFrame frame) {
        views.addFirst(frame);
        if (windowMenu != null) {
            // The first frame item needs a separator below the fixed items.
            if (windowMenu.getMenuComponentCount() == windowMenuBaseLength) {
                windowMenu.addSeparator();
            }
            // Inserting just below the separator keeps the newest frame at the top.
            windowMenu.add(frame.getMenuItem(), windowMenuBaseLength + 1);
            windowMenu.invalidate();
        }        
    }
    
    /**
     * Docks the view to a border of this pane.
     * @param view  the view to display.
     * @param constraints  the border: South, East or West.
     */
    public void showDockedView(Component view, Object constraints) {
        JMultiViewPanel panel;
        if (constraints.equals(BorderLayout.SOUTH)) {
            panel = getPanel(SOUTH_PANEL);
        }
        else if (constraints.equals(BorderLayout.EAST)) {
            panel = getPanel(EAST_PANEL);
        }
        else if (constraints.equals(BorderLayout.WEST)) {
            panel = getPanel(WEST_PANEL);
        }
        else throw new IllegalArgumentException("bad constraints "+constraints);

        panel.add(view);
    }
    
    /**
     * Valid only for SOUTH_PANEL, EAST_PANEL and WEST_PANEL, the indexes that have split panes.
     * The panel is created on first use, and its divider is restored at that point.
     */
    protected JMultiViewPanel getPanel(int borderIndex) {
        if (borderPanels[borderIndex]== null) {
            borderPanels[borderIndex] = new JMultiViewPanel(JMultiViewPanel.BOTTOM);
            if (borderIndex == SOUTH_PANEL) {
                splitPanes[borderIndex].setBottomComponent(borderPanels[borderIndex]);
            }
            else if (borderIndex == EAST_PANEL) {
                splitPanes[borderIndex].setRightComponent(borderPanels[borderIndex]);
            }
            else {
                // West
                assert borderIndex == WEST_PANEL;
                splitPanes[borderIndex].setLeftComponent(borderPanels[borderIndex]);
            }
            restoreDividerLocation(borderIndex);
            // Dividers stay at size 0 until a border panel exists.
            splitPanes[borderIndex].setDividerSize(DIVIDER_SIZE);
        }        
        return borderPanels[borderIndex];
    }
    
    /**
     * Hides the component from this display by removing it from the multiview panel.
     * @param view  the view to hide.
     */
    public void hideDockedView(Component view) {
        // Starts at 1 because north never has a panel. The search stops at the first panel left
        // empty, so later panels are not searched.
        for (int i = 1; i < borderPanels.length; i++) {

            if (borderPanels[i] != null) {
                borderPanels[i].remove(view);
                if (borderPanels[i].getComponentCount() == 0) {
                    if (i == SOUTH_PANEL) {
                        splitPanes[i].setBottomComponent(null);
                    }
                    else if (i == EAST_PANEL) {
                        splitPanes[i].setRightComponent(null);
                    }
                    else if (i == WEST_PANEL) {
                        splitPanes[i].setLeftComponent(null);
                    }
                    // Hides the divider again and clears the slot, so getPanel builds a fresh
                    // panel next time.
                    splitPanes[i].setDividerSize(0);
                    borderPanels[i] = null;
                    saveDividerLocation(i);
                    break;
                }
            }
        }
    }
    
    private JSplitPane createSplitPane(int orientation) {
        JSplitPane result = new JSplitPane(orientation, false);
        // The divider stays hidden until a panel is docked on that side.
        result.setDividerSize(0);
        result.setBorder(null);
        return result;
    }
    
    /**
     * Stored per index in the frame's preferences, as "dividerLocation1" to "dividerLocation3".
     */
    private void saveDividerLocation(int borderIndex) {
        frame.getPreferences().putInt("dividerLocation"+borderIndex, splitPanes[borderIndex].getDividerLocation());
    }
    
    private void restoreDividerLocation(int borderIndex) {
        int location = frame.getPreferences().getInt("dividerLocation"+borderIndex,-1);
        // A value of -1 means nothing was stored. The weight is shifted by 0.25 only for this
        // placement: 1.0 becomes 0.75 and 0.0 becomes 0.25.
        if (location == -1) {
            double weight = splitPanes[borderIndex].getResizeWeight();
            splitPanes[borderIndex].setResizeWeight(Math.abs(weight - 0.25));
            splitPanes[borderIndex].setDividerLocation(location);
            // Put the original resize weight back
            splitPanes[borderIndex].setResizeWeight(weight);
        }
        else splitPanes[borderIndex].setDividerLocation(location);
    }
    
    // This is the internal frame that is on the desktop.
    // All these arcane functions are so that the internal
    // frame saves and restores window positions!
    private class MfInternalFrame extends JInternalFrame
    implements InternalFrameListener, ComponentListener, ActionListener {
        
        private Container view;
        private final JMenuItem menuItem;
        private final Preferences prefs;

        /**
         * Frames with the same title share one preferences node, and so share the same saved
         * bounds. The constructor makes the frame visible itself.
         */
        public MfInternalFrame(
        Container view,
        String title, 
        boolean resizable, 
        boolean closable, 
        boolean maximizable, 
        boolean iconifiable,
        Icon icon) {
            super(title,resizable,closable,maximizable,iconifiable);
            
            // Each internal frame keeps its own preferences node, named by its title.
            prefs = PrefProfile.applicationRoot().node("mdiLaF").node(title);
            
            if (icon != null) {
                setFrameIcon(icon);
            }
            this.view = view;
            menuItem = new JMenuItem(title);
            menuItem.addActionListener(this);
            setContentPane(view);
            
            // Restore settings. Set defaults as
            // almost nothing!
            int x = prefs.getInt("x",0);
            int y = prefs.getInt("y",0);
            int w = prefs.getInt("width",0);
            int h = prefs.getInt("height",0);
            
            // If the setting is just a sliver, ignore it
            if (w < 1 || h < 1) {
                // A stored width or height under 1 falls back to the packed size at the saved
                // location. With nothing stored, that location is 0,0.
                pack();
                setLocation(x,y);
            }
            else {
                Rectangle r = new Rectangle(x,y,w,h);
                setBounds(r);
            }
            
            addInternalFrameListener(this);
            addComponentListener(this);
            setVisible(true);
       }
        
        public Container getView() {
            return view;
        }
        
        public JMenuItem getMenuItem() {
            return menuItem;
        }
        
        /**
         * Keeps the list and the window menu ordered by activation.
         */
        public void internalFrameActivated(InternalFrameEvent e) {
            popView(view);
            pushView(this);
        }
        /**
         * Closing removes the frame from the list and the menu, so a later showView builds a new
         * frame.
         */
        public void internalFrameClosed(InternalFrameEvent e) {
            if (view.isVisible()) {
                view.setVisible(false);
            }
            popView(view);
        }
        public void internalFrameClosing(InternalFrameEvent e) {}
        public void internalFrameDeactivated(InternalFrameEvent e) {}
        public void internalFrameDeiconified(InternalFrameEvent e) {}
        public void internalFrameIconified(InternalFrameEvent e) {}
        public void internalFrameOpened(InternalFrameEvent e) {
            if (!view.isVisible()) { 
                view.setVisible(true);
            }
        }
        
        public void componentShown(ComponentEvent e) {}
        public void componentHidden(ComponentEvent e) {}
        public void componentMoved(ComponentEvent e) {
            // Written on every move and resize, so the next frame with this title opens at the
            // last bounds.
            prefs.putInt("x",getX());
            prefs.putInt("y",getY());
        }
        public void componentResized(ComponentEvent e) {
            prefs.putInt("width",getWidth());
            prefs.putInt("height",getHeight());
        }
        
        /**
         * Called when the frame is chosen from the window menu.
         */
        public void actionPerformed(ActionEvent e) {
            activateView(this);
        }
        
    }
    
    
}
