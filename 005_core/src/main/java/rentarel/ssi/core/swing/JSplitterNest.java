/*
 * Arranges tab components into a binary tree. Each JSplitterNest node is either a leaf holding one
 * JTabsComponent or an inner node holding a JSplitPane whose two sides are child nests. Leaves
 * handle adds, removals, selection and locking on their tabs, while inner nodes pass the same
 * requests down through left() and right(). Dropping a component with a splitting DropState turns
 * a leaf into an inner node with two new leaves, one for the old tabs and one for the dropped
 * component. When a child reports that it is empty, consolidate lifts the other child's content
 * into the parent, which undoes the split. Maximize requests bubble up from the tabs through every
 * nest to the registered listeners.
 */
package rentarel.ssi.core.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rentarel.ssi.core.swing.splitternest.CloseEvent;
import rentarel.ssi.core.swing.splitternest.CloseListener;
import rentarel.ssi.core.swing.splitternest.DropPanelListener;
import rentarel.ssi.core.swing.splitternest.DropState;
import rentarel.ssi.core.swing.splitternest.JTabsComponent;
import rentarel.ssi.core.swing.splitternest.JTitledView;
import rentarel.ssi.core.swing.splitternest.MaximizeEvent;
import rentarel.ssi.core.swing.splitternest.MaximizeListener;
import rentarel.ssi.core.util.ListenerList;

/**
 * JSplitterNest
 * Easy nesting of tab components and JSplitPanes.
 */
public class JSplitterNest extends JPanel {

    private JTabsComponent panel = null;
    private JSplitPane splitPane = null;
    /**
     * Registered on both children of an inner node. A child fires with itself as the source, so
     * the cast holds. When that child has no tabs left anywhere in its subtree, this node
     * collapses onto its other side.
     */
    private final ChangeListener splitPaneListener =
        new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                JSplitterNest nest = (JSplitterNest)e.getSource();
                if (nest.isEmpty()) {
                    consolidate();
                }
            }
        };
    private final PanelListener panelListener = new PanelListener();
    private final MaximizeListener maximizeListener = new MaximizeListener() {
        public void maximizeRequested(MaximizeEvent e) {
            fireMaximize(e);
        }
    };
    /**
     * Holds the change listeners that fireStateChanged notifies; parent nests register
     * splitPaneListener here.
     */
    private final ListenerList listeners = new ListenerList();
    private static int idx = 0;
    /**
     * Each instance takes the next value of the shared static counter as text, so the third nest
     * created is named "2".
     */
    private final String componentName = String.valueOf(idx++);

    /**
     * Opens a frame that shows a plain 500 by 500 panel inside a scroll pane.
     */
    public static void main(String args[]) {
        JPanel panel = new JPanel();
        panel.setPreferredSize(new Dimension(500, 500));
        panel.setMinimumSize(new Dimension(100, 100));
        JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.getContentPane().add(new JScrollPane(panel));
        frame.pack();
        frame.setSize(500, 500);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    public JSplitterNest(final boolean locked) {
        super(new BorderLayout());
        this.locked = locked;

        panel = new JTabsComponent();
        panel.setLocked(locked);
        panel.addMaximizeListener(panelListener);
        panel.addChangeListener(panelListener);
        panel.addCloseListener(panelListener);
        // The glass pane's "splitterdnd" client property marks a root pane that already has a drop
        // target. Only the first nest shown in a window installs the DropTarget, and its
        // DropPanelListener is bound to that nest.
        addAncestorListener(new AncestorListener() {
            public void ancestorAdded(AncestorEvent event) {
                JComponent gp = (JComponent)getRootPane().getGlassPane();
                if (gp != null && gp.getClientProperty("splitterdnd") == null) {
                    DropPanelListener listener = new DropPanelListener(JSplitterNest.this);
                    new DropTarget(gp, listener);
                    gp.putClientProperty("splitterdnd", Boolean.TRUE);
                }
            }

            public void ancestorMoved(AncestorEvent event) {

            }

            public void ancestorRemoved(AncestorEvent event) {

            }
        });
        // Calls super.addImpl directly because this class overrides addImpl to route components
        // into the tabs; calling add here would try to put the tab component inside itself.
        super.addImpl(panel, null, 0);
        setBorder(null);
        panel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 1, Color.black));
    }

    /**
     * Ignores constraints and index. On a leaf, the component becomes a tab, or stays one if
     * already present, and is selected. On an inner node it goes to the left child, which recurses
     * down to the leftmost leaf. Either way this nest's change listeners are then notified.
     */
    protected void addImpl(Component comp, Object constraints, int index) {
        if (panel != null) {
            /* Only add the component if it is not already contained. */
            if (!panel.containsComponent(comp)) {
                panel.add(comp);
            }
            panel.setSelectedComponent(comp);
        }
        else {
            ((JSplitterNest)splitPane.getLeftComponent()).add(comp);
        }
        fireStateChanged();
        revalidate();
        repaint();
    }

    /**
     * Removes the component from this JSplitterNest.
     */
    public void remove(Component comp) {
        // A leaf fires change listeners only when removeTab returns non-null, meaning the
        // component was actually found.
        if (panel != null) {
            if (panel.removeTab(comp) != null) {
                fireStateChanged();
            }
        }
        else {
            left().remove(comp);
            // Removing from the left side can empty it, which runs consolidate through
            // splitPaneListener. If the right side held only tabs, splitPane becomes null, and
            // this check keeps right() from being called when no split remains.
            if (splitPane != null) {
                right().remove(comp);
            }
        }
    }

    /**
     * Searches the left subtree first and the right only if the left fails. windowCount only ever
     * holds 0 or 1, and the result is true when some leaf showed the component.
     */
    public boolean bringToFront(Component comp) {
        int windowCount = 0;
        if (panel != null) {
            if (panel.bringToFront(comp)) {
                windowCount = 1;
            }
        }
        else {
            if (left().bringToFront(comp)) {
                windowCount = 1;
            }
            else {
                windowCount = right().bringToFront(comp) ? 1 : 0;
            }
        }
        return windowCount == 1 ? true : false;
    }

    public boolean moveToLastTab(Component component) {
        boolean moved = false;
        if (panel != null) {
            // Only a leaf can move a tab; an inner node returns false without searching its
            // children.
            moved = panel.moveToLastTab(component);
        }
        return moved;
    }

    public void removeAll() {
        if (panel != null) {
            panel.removeAllTabs();
        }
        else {
            // Clearing the left side may consolidate this node and replace splitPane. If the split
            // is unchanged, the right side is cleared too. Otherwise this node now holds different
            // content, so removeAll runs again on it.
            JSplitPane before = splitPane;
            left().removeAll();
            if (splitPane == before) {
                right().removeAll();
            }
            else {
                removeAll();
            }
        }
    }

    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * The event is created lazily, only when at least one listener exists, and one shared event
     * goes to every listener. Entries that are not ChangeListeners are skipped.
     */
    protected void fireStateChanged() {
        ChangeEvent event = null;
        EventListener[] listenerArray = listeners.getListenerList();
        for (int i = 0; i < listenerArray.length; i++) {
            if (event == null) {
                event = new ChangeEvent(this);
            }
            if (listenerArray[i] instanceof ChangeListener) {
                ((ChangeListener)listenerArray[i]).stateChanged(event);
            }
        }
    }

    /**
     * Requires a leaf. DropState.ADD just adds the component as a tab. Any other state splits this
     * node: the orientation comes from the drop state, and isLeft decides which new nest gets the
     * dropped component. For example, when isLeft is true, nest1 (left or top) gets comp and nest2
     * takes over the existing tabs.
     */
    public void dropComponent(Component comp, DropState dropstate) {
        assert panel != null;
        if (dropstate == DropState.ADD) {
            add(comp);
        }
        else {
            JTabsComponent saveMe = panel;
            // The tabs are detached from this nest and its panelListener before nest2 or nest1
            // adopts them, so they stop reporting to this node.
            removePanel();
            JSplitterNest nest1 = createNest(isLocked());
            JSplitterNest nest2 = createNest(isLocked());
            JSplitPane pane = new JSplitPane(dropstate.getOrientation(), nest1, nest2);
            if (dropstate.isLeft()) {
                nest1.add(comp);
                nest2.setPanel(saveMe);
            }
            else {
                nest2.add(comp);
                nest1.setPanel(saveMe);
            }
            splitPane = pane;
            super.addImpl(splitPane, null, 0);
            listenToSplitPane();
            revalidate();
        }
    }

    /**
     * Factory hook used when splitting, so a subclass can make every split produce nests of its
     * own type.
     */
    protected JSplitterNest createNest(boolean locked) {
        return new JSplitterNest(locked);
    }

    /**
     * Works on either kind of node: whatever is currently held is detached first, then the given
     * tabs are wired to this nest's panelListener and shown.
     */
    private void setPanel(JTabsComponent panel) {
        if (splitPane != null) {
            removeSplitPane();
        }
        else if (this.panel != null) {
            removePanel();
        }
        this.panel = panel;
        this.panel.addMaximizeListener(panelListener);
        this.panel.addChangeListener(panelListener);
        this.panel.addCloseListener(panelListener);
        super.addImpl(this.panel, null, 0);
    }

    /**
     * The pane's two components must be JSplitterNest instances, since listenToSplitPane, left()
     * and right() cast them.
     */
    protected final void setSplitPane(JSplitPane pane) {

        /*
         * If we have a split pane already, remove it.
         * If we don't have a split pane, get rid of the tabs
         */
        if (splitPane != null) {
            removeSplitPane();
        }
        else {
            removePanel();
        }
        splitPane = pane;
        super.addImpl(splitPane, null, 0);
        listenToSplitPane();
    }

    private void listenToSplitPane() {
        left().addChangeListener(splitPaneListener);
        right().addChangeListener(splitPaneListener);
        left().addMaximizeListener(maximizeListener);
        right().addMaximizeListener(maximizeListener);
    }

    private void stopListeningToSplitPane() {
        left().removeChangeListener(splitPaneListener);
        right().removeChangeListener(splitPaneListener);
        left().removeMaximizeListener(maximizeListener);
        right().removeMaximizeListener(maximizeListener);
    }

    /**
     * Detaches the listeners so the returned tabs can be moved to another nest without still
     * notifying this one.
     */
    private JTabsComponent removePanel() {
        assert panel != null;
        super.remove(panel);
        JTabsComponent removed = panel;
        panel.removeMaximizeListener(panelListener);
        panel.removeChangeListener(panelListener);
        panel.removeCloseListener(panelListener);
        panel = null;
        return removed;
    }

    private JSplitPane removeSplitPane() {
        assert splitPane != null;
        stopListeningToSplitPane();
        super.remove(splitPane);
        JSplitPane removed = splitPane;
        splitPane = null;
        return removed;
    }

    /**
     * Replaces the split pane with the content of its non-empty side.
     */
    private void consolidate() {
        assert splitPane != null;
        stopListeningToSplitPane();
        JSplitterNest nest = null;
        // The right side is kept when the left is empty; otherwise the left is kept, even if the
        // right is empty too.
        if (left().isEmpty()) {
            nest = right();
        }
        else {
            nest = left();
        }
        // Lifts the kept child's content into this node. Its tabs are adopted directly; its split
        // pane is adopted through setSplitPane, which starts listening to the grandchildren.
        if (nest.panel != null) {
            setPanel(nest.removePanel());
        }
        else {
            setSplitPane(nest.removeSplitPane());
        }
        revalidate();
    }

    /**
     * Recursive: an inner node counts as empty only when both of its subtrees are empty.
     */
    private boolean isEmpty() {
        if (panel != null) {
            return panel.isEmpty();
        }
        return left().isEmpty() && right().isEmpty();
    }

    public final JSplitPane getSplitPane() {
        return splitPane;
    }

    public final JTabsComponent getPanel() {
        return panel;
    }

    /**
     * The constructor always overwrites this default.
     */
    private boolean locked = true;

    /**
     * @return Returns the locked.
     */
    public boolean isLocked() {
        return locked;
    }

    /**
     * @param locked The locked to set.
     */
    public void setLocked(boolean locked) {
        // The lock state is pushed down to every leaf in the subtree.
        this.locked = locked;
        if (panel != null) {
            panel.setLocked(locked);
        }
        else {
            left().setLocked(locked);
            right().setLocked(locked);
        }
    }

    /**
     * The cast relies on both sides being nests, as dropComponent and setSplitPane arrange.
     */
    protected final JSplitterNest right() {
        assert splitPane != null;
        return (JSplitterNest)splitPane.getRightComponent();
    }

    protected final JSplitterNest left() {
        assert splitPane != null;
        return (JSplitterNest)splitPane.getLeftComponent();
    }

    private final ListenerList maximizeListeners = new ListenerList();

    public void addMaximizeListener(MaximizeListener l) {
        maximizeListeners.add(l);
    }

    public void removeMaximizeListener(MaximizeListener l) {
        maximizeListeners.remove(l);
    }

    /**
     * Every registered entry is assumed to be a MaximizeListener, and the same event object is
     * forwarded unchanged up the tree.
     */
    protected void fireMaximize(MaximizeEvent e) {
        EventListener[] listenerArray = maximizeListeners.getListenerList();
        for (int i = 0; i < listenerArray.length; i++) {
            MaximizeListener listener = (MaximizeListener)listenerArray[i];
            listener.maximizeRequested(e);
        }
    }

    /**
     * This is important because it provides the consolidation service when a user removes the last tab of the JSplitterNest.
     */
    private class PanelListener implements MaximizeListener, ChangeListener, CloseListener {
        public void maximizeRequested(MaximizeEvent e) {
            fireMaximize(e);
        }

        /**
         * Fires this nest's listeners only once its tabs become empty. That notification is what
         * lets the parent's splitPaneListener consolidate the split.
         */
        public void stateChanged(ChangeEvent e) {
            /* Notify listeners once the tabs are empty. */
            JTabsComponent source = (JTabsComponent)e.getSource();
            if (source.isEmpty()) {
                fireStateChanged();
            }
        }

        /**
         * A tab close goes through remove, so emptiness is reported just as for a programmatic
         * removal.
         */
        public void closeRequested(CloseEvent e) {
            JSplitterNest.this.remove(e.getComponent());
        }
    };

    /**
     * Removes the content of the JTitledView that fired the event; the assertion expects this nest
     * to be unlocked.
     */
    private final ActionListener closeListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            assert !locked;
            JTitledView target = (JTitledView)e.getSource();
            remove(target.getContentComponent());
        }
    };
}
