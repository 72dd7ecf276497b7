/*
 * Runs a recipe's steps one after another and reports list changes to Swing list listeners. run
 * holds runLock for the whole pass, so only one run proceeds at a time. It takes modifyLock only
 * around reads of the step list, so steps can be added or removed while a step executes. abort may
 * be called from another thread: it sets a flag and forwards to the current step, and the loop
 * checks the flag after each step. runStepToEnd stores a start step that the next run uses in
 * place of the first step.
 */
package rentarel.ssi.corex.recipe;

import java.util.EventListener;

import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.apache.log4j.Logger;

public abstract class AbstractRecipe extends AbstractStep implements Recipe {
	protected static final Logger LOGGER = Logger.getLogger(AbstractRecipe.class);
	/**
	 * Guards the step list and the cur, abort and runToEnd fields; subclasses lock it around every
	 * list read and edit.
	 */
	protected final Object modifyLock = new Object();
	private boolean abort = false;
	/**
	 * The step now running, or null between runs; abort reads it to decide whether there is
	 * anything to stop.
	 */
	private StepWrapper cur;
	/**
	 * Start step stored by runStepToEnd; the next run consumes it and clears it, so it affects one
	 * run only.
	 */
	private StepWrapper runToEnd = null;
	private final Object runLock = new Object();
	private final EventListenerList listDataListeners = new EventListenerList();
	
	public AbstractRecipe(String name) {
		super(name);
	}

	public void run() {
		synchronized (runLock) {
			synchronized (modifyLock) {
				// An empty recipe returns at once without touching cur or abort.
				if (getSize() == 0) {
					return;
				}
				if (runToEnd != null) {
					cur = runToEnd;
					runToEnd = null;
				} else {
					cur = getStepWrapper(0);
				}
			}
			do {
				// Index taken before the step runs, so the next step can still be found if this
				// step is removed while it runs.
				int at = indexOf(cur);
				try {
					cur.run();
				} catch (Exception e) {
					LOGGER.warn("Step "+cur+" failed to run: "+e.getMessage());
					LOGGER.debug("Step "+cur+" failed to run", e);
					// After a failure cur and abort are reset so the next run starts clean, and
					// the cause travels inside the RuntimeException.
					synchronized(modifyLock) {
						cur = null;
						abort = false;
					}
					throw new RuntimeException("Recipe failed", e); 
				}
				if (cur != null) {
					synchronized (modifyLock) {
						// The next step is looked up by index after each step, so edits made
						// during a run take effect. If cur was removed, the step that followed it
						// now holds cur's old index, so the run goes on from there.
						int i = indexOf(cur) + 1;
						// Example: steps A, B, C and B (index 1) is removed while running; indexOf
						// gives -1, so i is 0, then i becomes at = 1, which is now C.
						if (i == 0) {
							i = at;
						}
						if (i < getSize()) {
							cur = getStepWrapper(i);
						} else {
							cur = null;
						}
						// Once the recipe has been aborted, no further
						// steps are run
						if (cur != null && abort) {
							cur = null;
						}
					}
				}
			} while (cur != null);
			// The flag is cleared whether the loop ended by abort or by reaching the end, so it
			// never stops the next run.
			abort = false;
		}
	}

	public void abort() {
		synchronized (modifyLock) {
			// Only a running step can be aborted; steps that throw UnsupportedOperationException
			// still finish, and the flag stops the loop after them.
			if (cur != null) {
				abort = true;
				try {
					cur.abort();
				} catch (UnsupportedOperationException e) {
				}
			}
		}
	}
	
	/**
	 * Implements the {@link ListModel} interface
	 */
	public Object getElementAt(int index) {
		return getStepWrapper(index);
	}
	
	/**
	 * run waits on runLock if another run is in progress, so the stored start step is picked up by
	 * whichever run starts next.
	 */
	protected final void runStepToEnd(StepWrapper step) {
		synchronized(modifyLock) {
			runToEnd = step;
		}
		run();
	}
	
	public void addListDataListener(ListDataListener l) {
		listDataListeners.add(ListDataListener.class, l);
	}
	
	public void removeListDataListener(ListDataListener l) {
		listDataListeners.remove(ListDataListener.class, l);
	}
	
	public ListDataListener [] getListDataListeners() {
		return listDataListeners.getListeners(ListDataListener.class);
	}

	/**
	 * Walks the listener array from the end in (class, listener) pairs, the layout
	 * EventListenerList uses, and builds the event only once a matching listener is found; the two
	 * methods below follow the same pattern.
	 */
	protected void fireContentsChanged(Object source, int index0, int index1) {
        Object[] listeners = listDataListeners.getListenerList();
        ListDataEvent e = null;
        for (int i = listeners.length-2; i>=0; i-=2) {
            if (listeners[i]==ListDataListener.class) {
                if (e == null) {
                    e = new ListDataEvent(source, ListDataEvent.CONTENTS_CHANGED, index0, index1);              
                }
                ((ListDataListener)listeners[i+1]).contentsChanged(e);
            }
        }
	}
	
	protected void fireIntervalAdded(Object source, int index0, int index1) {
        Object[] listeners = listDataListeners.getListenerList();
        ListDataEvent e = null;
        for (int i = listeners.length-2; i>=0; i-=2) {
            if (listeners[i]==ListDataListener.class) {
                if (e == null) {
                    e = new ListDataEvent(source, ListDataEvent.INTERVAL_ADDED, index0, index1);              
                }
                ((ListDataListener)listeners[i+1]).intervalAdded(e);
            }
        }		
	}

	protected void fireIntervalRemoved(Object source, int index0, int index1) {
        Object[] listeners = listDataListeners.getListenerList();
        ListDataEvent e = null;
        for (int i = listeners.length-2; i>=0; i-=2) {
            if (listeners[i]==ListDataListener.class) {
                if (e == null) {
                    e = new ListDataEvent(source, ListDataEvent.INTERVAL_REMOVED, index0, index1);              
                }
                ((ListDataListener)listeners[i+1]).intervalRemoved(e);
            }
        }		
	}
    
    /**
     * Looks up any listener type in the same list, although this class only registers
     * ListDataListener.
     */
    public EventListener [] getListeners(Class listenerType) {
    	return listDataListeners.getListeners(listenerType);
    }
}
