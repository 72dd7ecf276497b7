package rentarel.ssi.core.step;

/**
 * The <code>StepCaller</code> interface should be implemented by objects that
 * execute Steps.
 */
public interface StepCaller {

  /**
   * The execution of some step has completed
   * 
   * @param step
   *          The step that has completed
   * @param success
   *          True if the step completed successfully, or false if it did not
   */
  public void executionComplete(Step step, boolean success);

}
