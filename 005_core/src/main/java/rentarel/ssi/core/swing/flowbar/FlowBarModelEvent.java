/*
 * Carries the StepNode whose selection changed, along with the model that fired it.
 */
package rentarel.ssi.core.swing.flowbar;

import java.util.EventObject;

public class FlowBarModelEvent extends EventObject {
    private final StepNode stepNode;

    public FlowBarModelEvent(Object source, StepNode stepNode) {
        super(source);

        this.stepNode = stepNode;
    }

    public StepNode getStepNode() {
        return stepNode;
    }
}
