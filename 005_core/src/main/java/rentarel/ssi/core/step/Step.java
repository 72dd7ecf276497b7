package rentarel.ssi.core.step;

import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.SwingUtilities;

import rentarel.ssi.core.util.ListenerList;

/**
 * A step represents an action that is associated with a button or a menu item.
 * A Step extends Action so they may easily be associated with these
 * components. Processes can gather related Steps to form scenarios. A Step is
 * responsible for notifiying the listeners that an event is starting and
 * ending. Implementers of Step should call <code>setExecuting()</code>
 * before and after executing work
 * 
 * @see #setExecuting
 * @see #execute
 */
public abstract class Step extends AbstractAction {

  /** The key associated with the result of executing a step */
  public static final String RESULT = "Result";

  /** The key associated with an error resulting from executing a step */
  public static final String ERROR = "Error";

  /**
   * Key used to indicate the menu path that the step should be added to.
   */
  public static final String MENU_PATH = "menuPath";

  // True if this step is currently executing, else false.
  private boolean executing = false;

  // A reference to a low memory signleton iterator
  private static final Iterator NULL_ITERATOR = new NullIterator();

  // Reference to an external caller that wants to be notified when this step
  // completes its execution
  private StepCaller caller = null;

  // Listeners responsible for listening for property changes for this step
  private final ListenerList listeners = new ListenerList();

  /**
   * Creates a new Step object with the specified name
   */
  public Step(String name) {
    super(name);
  }

  /**
   * Creates a new instance of Step with a name and a icon
   */
  public Step(String name, Icon icon) {
    super(name, icon);
  }

  /**
   * Gets the name of this step
   * 
   * @return The name of this step
   */
  public String getName() {
    return (String) getValue(Action.NAME);
  }

  /**
   * Sets the name of the step
   * 
   * @param name
   *          The name of the step
   */
  public void setName(String name) {
    putValue(Action.NAME, name);
  }

  /**
   * Returns true if this step is currently executing (as indicated by
   * repeatedly having <code>true</code> passed to the <code>setExecuting</code>
   * method) or false if this step is not currently executing.
   * 
   * @return True if this step is executing, false otherwise
   */
  public boolean isExecuting() {
    return executing;
  }

  /**
   * Sets the value of executing of this step.
   * 
   * @param newValue
   *          True to indicate that this step has begun executing, false to
   *          indicate that it has ended executing
   */
  protected void setExecuting(boolean newValue) {
    // A property change fires only on a real change, so repeated calls with the same value notify
    // nobody.
    if (executing != newValue) {
      boolean oldValue = executing;
      executing = newValue;
      firePropertyChange("executing", oldValue, executing);
    }
  }

  /**
   * Gets the number of children managed by this step. Subclasses should
   * overridde this to provide the number of children associated with the step,
   * as it will return 0 children by default.
   * 
   * @return The number of children associated with this step
   */
  public int getChildCount() {
    // Scenario overrides hasChildren and iterator but not this method.
    return 0;
  }

  /**
   * Returns true if this scenario has one or more children contained within it.
   * 
   * @return True if this step has one ore more children
   */
  public boolean hasChildren() {
    return getChildCount() > 0;
  }

  /**
   * Gets an iterator that iterates over the elements contained within this
   * scenario. Subclasses should overridde this to provide a useful iterator.
   * 
   * @return The iterator used to iterate over this steps children
   */
  public Iterator iterator() {
    return NULL_ITERATOR;
  }

  /**
   * Invoked when step is executed.
   * 
   * @param evt
   *          the event that trigged this step event
   * @see javax.swing.AbstractAction#actionPerformed(java.awt.event.ActionEvent)
   */
  public void actionPerformed(ActionEvent evt) {
    // A step started from a button or menu has no caller to notify.
    executeWithoutNotification();
  }

  /**
   * Executes this action without expecting the notification of completion of
   * work
   */
  public final void executeWithoutNotification() {
    // A second start before notifyCaller throws, whichever entry method is used.
    if (isExecuting()) {
      throw new IllegalStateException("Already executing");
    }

    setExecuting(true);
    execute();
  }

  /**
   * Executes this action with a specific caller that is looking for
   * notification for completion of this steps work
   * 
   * @param caller
   *          The reference to the caller looking for notification
   */
  public final void executeAndNotify(StepCaller caller) {
    if (isExecuting()) {
      throw new IllegalStateException("Already executing");
    }

    // The caller is stored before execute, because execute may complete and call notifyCaller
    // before it returns.
    this.caller = caller;

    setExecuting(true);
    execute();
  }

  /**
   * This method should be called when this step is executing and the step's
   * execution has completed.
   * <p>
   * <b><em>SWING USERS</em></b> this method should be called only from
   * within the event dispatching thread, as isExecuting can be immediately true
   * after executing a step. Your program should not assume that <code>notifyCaller</code>
   * is called at any particular time.
   * 
   * @param success
   *          Indicates the whether the step was successful or not
   * @throws IllegalStateException
   *           If this method is called when isExecuting() returns false
   */
  protected void notifyCaller(boolean success) {

    // The assertion checks only when assertions are enabled; ThreadStep and ScriptStep post their
    // calls to the EDT to satisfy it.
    assert SwingUtilities.isEventDispatchThread() : "Always call notifyCaller in the EDT";

    if (!isExecuting()) {
      throw new IllegalStateException("Not executing");
    }

    // Inform the listeners that the executing state of the step has changed
    setExecuting(false);

    // If there is a caller associated with this step then inform the caller
    // that the step is complete. Do this last so that the caller is not
    // invoked before listeners are notified of a possible exececuting state
    // change
    if (caller != null) {
      // Clearing the field before the callback lets executionComplete start this step again with a
      // new caller without that caller being wiped. Because executing is already false, that
      // restart does not throw.
      StepCaller notifier = caller;
      caller = null;
      notifier.executionComplete(this, success);
    }
  }

  /**
   * Gets a reference to the StepCaller registered with this step during
   * execution
   * 
   * @return A reference to the StepCaller
   */
  protected StepCaller getCaller() {
    return caller;
  }

  /**
   * Executes this action.
   */
  protected abstract void execute();

  /**
   * Returns the name of this step, provide for debugging purposes
   */
  public String toString() {
    return getName();
  }

  /**
   * Provides an iterator which is empty. Used by Step to provide a default
   * iterator used by the <code>iterator()</code> method
   * 
   * @see #iterator()
   */
  private static class NullIterator implements Iterator {

    /**
     * In all cases returns <code>false</code>.
     */
    public boolean hasNext() {
      return false;
    }

    /**
     * Always throws a NoSuchElementException, as there is never another object
     */
    public Object next() {
      throw new NoSuchElementException();
    }

    /**
     * Always throws an unsupported operation exception
     */
    public void remove() {
      throw new UnsupportedOperationException();
    }

  }

}
