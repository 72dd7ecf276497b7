/*
 * A tree node that wraps a Step for the flow bar, building one child node per sub-step when
 * constructed. Each node can hold an optional conditional branch to another node and cycles
 * through a list of flow states. execute announces the selection to the model, tags the step with
 * its mode and runs it with this node as caller. The step then reports back through
 * executionComplete, which forwards the result to the model.
 */
package rentarel.ssi.core.swing.flowbar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import rentarel.ssi.core.step.Step;
import rentarel.ssi.core.step.StepCaller;
import rentarel.ssi.core.util.Conditional;

public class StepNode implements StepCaller {


  public static final String NORMAL_MODE = "Normal", QUICK_MODE = "Quick";

  public static final int CONTINUE = 0, STOP = 1;
  public static final int[] NORMAL_FLOW = new int[] {CONTINUE, STOP};


  private final FlowBarModel model;
  private final Step step;
  private final StepNode parent;

  private StepNode branchNode = null;
  private Conditional branchCondition = null;

  private List children = new ArrayList();

  private int[] flow = StepNode.NORMAL_FLOW;
  private int flowIndex = 0;




  public StepNode(Step step, FlowBarModel model) {
    this(step, model, null);
  }
  
  public StepNode(Step step, FlowBarModel model, StepNode parent) {
    if (step == null || model == null) throw new NullPointerException();
    this.model = model;
    this.parent = parent;
    this.step = step;
    // Recursion builds the whole subtree at once, and each child shares the same model and points
    // back to this node as parent.
    for (Iterator i = step.iterator(); i.hasNext();) {
      Step sub = (Step)i.next();
      children.add(new StepNode(sub, model, this));
    }
  }


  public String getName() {
    return step.getName();
  }

  public FlowBarModel getModel() {
    return model;
  }


  public Step getStep() {
    return step;
  }

  public StepNode getParent() {
    return parent;
  }


  public StepNode getBranch() {
    return branchNode;
  }


  public boolean evaluateBranch() {
    // The condition is only consulted when a branch target exists; setBranch guarantees a non-null
    // condition in that case.
    return branchNode != null && branchCondition.evaluate();
  }


  public void setBranch(StepNode targetNode, Conditional condition) {
    // A null target with any condition is accepted and clears the branch.
    if (targetNode != null && condition == null)
      throw new NullPointerException("Condition argument cannot be null if a branch is specified");
    branchNode = targetNode;
    branchCondition = condition;
  }


  public int getIndex() {
    // A root node reports -1; a node missing from its parent's list also yields -1 through
    // indexOf.
    if (parent == null) return -1;
    return parent.getIndex(this);
  }

  public int getChildCount() {
    return children.size();
  }

  public StepNode getChildAt(int index) {
    return (StepNode)children.get(index);
  }

  public int getIndex(StepNode child) {
    return children.indexOf(child);
  }

  public boolean isLeaf() {
    return getChildCount() == 0;
  }


  public int getFlowState() {
    return flow[flowIndex];
  }


  public void nextFlowState() {
    // The index wraps to the start after the last state. With NORMAL_FLOW the state goes CONTINUE,
    // STOP, CONTINUE and so on.
    if (flowIndex == flow.length - 1) flowIndex = 0;
    else ++flowIndex;
  }


  public void execute(boolean normalMode) {
    // Selection is announced before the step runs, so listeners update the display first.
    model.fireSelectionChanged(this);
    step.putValue("Mode", normalMode ? NORMAL_MODE : QUICK_MODE);
    step.executeAndNotify(this);
  }


  public void executionComplete(Step step, boolean succeeded) {
    model.executionComplete(this, succeeded);
  }

}
