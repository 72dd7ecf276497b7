/*
 * Defines the step-flow contract: a root node, continuous mode, start, stop and reset control,
 * completion callbacks from nodes, and selection events for listeners.
 */
package rentarel.ssi.core.swing.flowbar;

public interface FlowBarModel {
    public StepNode getRoot();
    public void setContinuous(boolean continuous);
    public boolean isContinuous();
    public void reset();
    public void start();
    public void stop();
    public void executionComplete(StepNode node, boolean success);
    public void fireSelectionChanged(StepNode node);
    public void addFlowBarModelListener(FlowBarModelListener l);
    public void removeFlowBarModelListener(FlowBarModelListener l);
}
