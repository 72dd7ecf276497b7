/*
 * Stacks the container's children top to bottom, centered, with one shared width and one pixel
 * between them. The shared width is the widest preferred width, capped to the inner width. int[]
 * constraints given when children are added are kept as branch pairs. After each layout, every
 * pair is turned into a JFlowBrancher branch between the vertical centers of two children.
 */
package rentarel.ssi.core.swing.flowbar;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.Iterator;
import java.util.LinkedList;

public class FlowBarLayout implements LayoutManager2 {
    private static final int STEP_PADDING = 1;

    private JFlowBrancher branches;
    private final LinkedList branchList = new LinkedList();

    public FlowBarLayout(JFlowBrancher branches) {
        this.branches = branches;
    }

    public Dimension minimumLayoutSize(Container c) {
        return preferredLayoutSize(c);
    }

    public Dimension maximumLayoutSize(Container c) {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    /**
     * Sums heights plus padding between neighbours and takes the widest width. For example,
     * heights 20 and 30 give 51 before insets.
     */
    public Dimension preferredLayoutSize(Container c) {
        Dimension d = new Dimension();
        Component[] comp = c.getComponents();

        for (int i = 0; i < comp.length; i++) {
            Dimension cd = comp[i].getPreferredSize();

            d.height += cd.height;

            if (i < (comp.length - 1)) {
                d.height += STEP_PADDING;
            }

            d.width = Math.max(d.width, cd.width);
        }

        Insets insets = c.getInsets();

        d.width += insets.left + insets.right;
        d.height += insets.top + insets.bottom;

        return d;
    }

    public void layoutContainer(Container c) {
        Component[] comp = c.getComponents();
        Insets insets = c.getInsets();

        int width = 0;
        int x;
        int y = insets.top;

        for (int i = 0; i < comp.length; i++) {
            width = Math.max(width, comp[i].getPreferredSize().width);
        }

        int available = c.getWidth() - insets.left - insets.right;

        if (available < 0) {
            available = 0;
        }

        if (width > available) {
            width = available;
        }

        // Centers across the full container width rather than the inner width. For example, a
        // width of 200 with components 120 wide gives x = 40.
        x = (c.getWidth() - width) / 2;
        y = insets.top;

        for (int i = 0; i < comp.length; i++) {
            Dimension d = comp[i].getPreferredSize();

            comp[i].setSize(width, d.height);
            comp[i].setLocation(x, y);

            y += d.height + STEP_PADDING;
        }

        // Branches are rebuilt from branchList on every layout, so they follow the children's
        // current positions.
        branches.removeAllBranches();

        for (Iterator i = branchList.iterator(); i.hasNext();) {
            int[] branch = (int[]) i.next();

            // Branch index i refers to the child at position 2*i, so index 1 maps to child 2.
            int from = branch[0] * 2;
            int to = branch[1] * 2;

            branches.addBranch((comp[from].getY() + (comp[from].getHeight() / 2)),
                               (comp[to].getY() + (comp[to].getHeight() / 2)));
        }
    }

    public void addLayoutComponent(String name, Component comp) {
    }

    public void removeLayoutComponent(Component comp) {
    }

    public void addLayoutComponent(Component comp, Object constraints) {
        // Only int[] constraints are stored. removeLayoutComponent does not remove entries from
        // this list.
        if ((constraints != null) && (constraints instanceof int[])) {
            branchList.add(constraints);
        }
    }

    public float getLayoutAlignmentX(Container target) {
        return 0.5f;
    }

    public float getLayoutAlignmentY(Container target) {
        return 0.5f;
    }

    public void invalidateLayout(Container target) {
    }
}
