/*
 * Walks a tree of StepNodes built from one root Step and executes them one at a time. start runs
 * the current node, and the node reports back through executionComplete. In continuous mode the
 * model then moves on to the node's branch target if its condition holds, otherwise to the next
 * node in depth-first pre-order. Reaching the end of the tree resets to the root. addBranch links
 * two steps found by searching the tree.
 */
package rentarel.ssi.core.swing.flowbar;

import java.util.EventListener;

import rentarel.ssi.core.step.Step;
import rentarel.ssi.core.util.Conditional;
import rentarel.ssi.core.util.ListenerList;

public class DefaultFlowBarModel implements FlowBarModel {
    private final ListenerList listeners = new ListenerList();
    private boolean continuous = false;
    private boolean started = false;
    private StepNode rootNode;
    private StepNode currentNode;

    public DefaultFlowBarModel(Step s) {
        rootNode = new StepNode(s, this);
        currentNode = rootNode;
    }

    public StepNode getRoot() {
        return rootNode;
    }

    public void setContinuous(boolean continuous) {
        this.continuous = continuous;
    }

    public boolean isContinuous() {
        return continuous;
    }

    public void reset() {
        currentNode = rootNode;
        started = false;
    }

    public void start() {
        if (!started) {
            started = true;

            currentNode.execute(false);
        }
    }

    public void stop() {
        started = false;
    }

    public void addBranch(Step fromStep, Step toStep, Conditional cond) {
        if ((fromStep == null) || (toStep == null) || (cond == null)) {
            throw new NullPointerException();
        }

        StepNode from = find(fromStep);
        StepNode to = find(toStep);

        if ((from == null) || (to == null)) {
            throw new IllegalArgumentException("Step not found");
        }

        from.setBranch(to, cond);
    }

    /**
     * Compares steps by identity while walking the whole tree in pre-order. Returns null if the
     * step is absent.
     */
    protected StepNode find(Step s) {
        for (StepNode n = rootNode; n != null; n = traverse(n)) {
            if (n.getStep() == s) {
                return n;
            }
        }

        return null;
    }

    /**
     * Pre-order successor: the first child if there is one, else the next sibling of the nearest
     * ancestor that has one. For root with children A (which holds B) and C, the walk is root, A,
     * B, C, then null.
     */
    protected StepNode traverse(StepNode n) {
        if (n.isLeaf()) {
            StepNode parent = n.getParent();

            while (parent != null) {
                int index = parent.getIndex(n);

                if ((index + 1) < parent.getChildCount()) {
                    return parent.getChildAt(index + 1);
                }

                n = parent;
                parent = n.getParent();
            }

            return null;
        } else {
            return n.getChildAt(0);
        }
    }

    protected void next(StepNode node) {
        if (node.evaluateBranch()) {
            currentNode = node.getBranch();
        } else {
            currentNode = traverse(node);

            if (currentNode == null) {
                // Past the last node, the flow returns to the root and clears started.
                reset();
            }
        }
    }

    public void executionComplete(StepNode node, boolean success) {
        // A failed step, non-continuous mode, or a node in STOP flow state leaves currentNode
        // unchanged.
        if (success && continuous && (node.getFlowState() != StepNode.STOP)) {
            next(node);

            // When the next node is the root, after a wrap-around or a branch back to it, nothing
            // runs automatically.
            if (currentNode != rootNode) {
                currentNode.execute(!started);
            }
        }
    }

    public void addFlowBarModelListener(FlowBarModelListener l) {
        listeners.add(l);
    }

    public void removeFlowBarModelListener(FlowBarModelListener l) {
        listeners.remove(l);
    }

    public void fireSelectionChanged(StepNode n) {
        EventListener[] ll = listeners.getListenerList();
        FlowBarModelEvent e = new FlowBarModelEvent(this, n);

        // Casts each entry directly. Only FlowBarModelListeners enter this list through
        // addFlowBarModelListener.
        for (int i = 0; i < ll.length; i++) {
            ((FlowBarModelListener) ll[i]).selectionChanged(e);
        }
    }
}
