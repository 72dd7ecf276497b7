/*
 * A panel that wraps one StepNode as a button row and follows the model's selection to highlight
 * itself. The constructor registers a selection listener on the node's model and builds two
 * buttons. Each button stops the model before running the node, in normal mode for the named
 * button and quick mode for the other. setMode then decides whether the quick button is shown.
 */
package rentarel.ssi.core.swing.flowbar;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import rentarel.ssi.core.step.Step;

public class JStepPanel extends JPanel {

  private final StepNode stepNode;
  private final JFlowButton interactiveButton;
  private final JFlowButton quickButton;


  /**
   *
   * @param stepNode the step node to be wrapped by this container.
   */
  public JStepPanel(final StepNode stepNode) {
    super(new BorderLayout());

    this.stepNode = stepNode;
    final Step step = stepNode.getStep();
    // The listener sets this panel active only when the selected node is this panel's own node;
    // selecting any other node clears it.
    stepNode.getModel().addFlowBarModelListener(new StepPanelFlowBarModelListener());

    quickButton = new JExecuteButton();
    quickButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // Stopping first halts whatever the model is running before this step starts.
          stepNode.getModel().stop();
          stepNode.execute(false);
        }
      });

    interactiveButton = new JFlowButton(step.getName());
    interactiveButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          stepNode.getModel().stop();
          stepNode.execute(true);
        }
      });

    setMode(step);
  }



  public void setActive(boolean isActive) {
    interactiveButton.setActive(isActive);
    quickButton.setActive(isActive);
  }


  protected void setMode(Step step) {
    // Clearing the panel first means a repeated call does not add the buttons twice.
    removeAll();
    // The quick button appears only when the step's QuickModeSupported value is exactly
    // Boolean.TRUE; a missing value or any other value hides it.
    if (Boolean.TRUE.equals(step.getValue("QuickModeSupported"))) {
      add(interactiveButton, BorderLayout.CENTER);
      quickButton.setText(null);
      add(quickButton, BorderLayout.EAST);
    }
    else add(interactiveButton, BorderLayout.CENTER);
  }


  private class StepPanelFlowBarModelListener implements FlowBarModelListener {
    public void selectionChanged(FlowBarModelEvent event) {
      if (event.getStepNode() == stepNode) setActive(true);
      else setActive(false);
    }
  }

}
