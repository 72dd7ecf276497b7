package rentarel.ssi.core.step;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Defines a collection of steps that collects multiple steps into a group
 */
public class Scenario extends Step {

  // The list that contains the children of this scenario
  private ArrayList children = new ArrayList();

  /**
   * Creates a new instance of a scenario
   */
  public Scenario() {
    super("Scenario");
  }

  /**
   * Creates a new sceinario with the specified name
   * 
   * @param name
   *          The name of the scenario
   */
  public Scenario(String name) {
    super(name);
  }

  /**
   * Creates a new instance of a Scenario object with the specified steps
   * 
   * @param name
   *          The name of this scenario
   * @param steps
   *          The steps associated with the scenario
   */
  public Scenario(String name, Step[] steps) {
    super(name);
    // Steps are appended in array order. A null array throws a NullPointerException.
    for (int i = 0; i < steps.length; i++)
      add(steps[i]);
  }

  /**
   * Scenarios cannot be directly executed
   */
  public void execute() {
    // Always throws, so a scenario cannot be run as one step.
    throw new RuntimeException("Scenario does not support execution");
  }

  /**
   * Gets an iterator for the children of the step
   */
  public Iterator iterator() {
    return children.iterator();
  }

  /**
   * Returns true if there are any children contained within this scenario
   * 
   * @return True if there are one or more children of this step
   */
  public boolean hasChildren() {
    // This ignores getChildCount, which the base class uses for hasChildren.
    return children.size() > 0;
  }

  /**
   * Adds the specified step to the end of the list of steps associated with
   * this scenario
   * 
   * @param step
   *          The new step to be added to the end of the list
   */
  public void add(Step step) {
    children.add(step);
  }

  /**
   * Adds a sub-step to this scenario at the specifed position
   * 
   * @param step
   *          The step to be added
   * @param position
   *          The position where the step is to be added, starting from 0.
   */
  public void add(Step step, int position) {
    // ArrayList throws IndexOutOfBoundsException unless 0 <= position <= size; for example, with 3
    // children, positions 0 to 3 are valid.
    children.add(position, step);
  }

}
