/*
 * Base for steps and recipes: holds a name, a description, a StepContext and bound-property
 * events. The constructor gives each step its own context built over fresh RecipeVariables, and
 * registers a listener that marks the step context modified on any property change. That listener
 * calls getStepContext() each time, so after setStepContext it marks the new context. Every event
 * passes through firePropertyChange(PropertyChangeEvent), which delivers it at once or queues it
 * while queue requests are open.
 */
package rentarel.ssi.corex.recipe;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyVetoException;
import java.util.Iterator;
import java.util.LinkedList;

public abstract class AbstractStep implements Runnable {
	private String name;
	private String description;
	protected StepContext context;
	private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
	/**
	 * Events held while queueRequests is above zero, kept in the order they were fired.
	 */
	private final LinkedList eventQueue = new LinkedList();
	/**
	 * Nesting count: each setPropertyChangeEventsQueued(true) adds one and each false takes one
	 * away.
	 */
	private int queueRequests = 0;

	public AbstractStep(String name) {
		this.name = name;
		RecipeVariables rv = new RecipeVariables();
		RecipeContext rc = new RecipeContext(rv);
		context = new StepContext(rc, new StepOverrides(rv));
		// Because this listener is registered first, every change, including setName and
		// setDescription, sets the step-modified flag.
		addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent pce) {
				getStepContext().setStepModified(true);
			}
		});
	}

	public void setStepContext(StepContext context) {
		if (null == context) {
			throw new IllegalArgumentException();
		}
		this.context = context;
	}

	public StepContext getStepContext() {
		return context;
	}

	public String getName() {
		return name;
	}

	public void setName(String s) {
		String oldName = name;
		name = s;
		firePropertyChange("name", oldName, s);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String desc) {
		String oldDesc = description;
		description = desc;
		firePropertyChange("description", oldDesc, desc);
	}

	public String toString() {
		return name;
	}

	public final void addPropertyChangeListener(PropertyChangeListener listener) {
		// Locking pcs keeps listener registration from interleaving with firing or with the
		// release of queued events.
		synchronized (pcs) {
			pcs.addPropertyChangeListener(listener);
		}
	}

	public final void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		synchronized (pcs) {
			pcs.addPropertyChangeListener(propertyName, listener);
		}
	}

	public final void removePropertyChangeListener(PropertyChangeListener listener) {
		synchronized (pcs) {
			pcs.removePropertyChangeListener(listener);
		}
	}

	public final void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		synchronized (pcs) {
			pcs.removePropertyChangeListener(propertyName, listener);
		}
	}

	/**
	 * Builds the change event describing the rejected value and always throws.
	 */
	protected void throwPropertyVetoException(String message, String propertyName, Object oldValue, Object newValue)
			throws PropertyVetoException {
		PropertyChangeEvent evt = new PropertyChangeEvent(this, propertyName, oldValue, newValue);
		throw new PropertyVetoException(message, evt);
	}

	protected void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {
		firePropertyChange(new PropertyChangeEvent(this, propertyName, Boolean.valueOf(oldValue), Boolean
				.valueOf(newValue)));
	}

	protected void firePropertyChange(String propertyName, int oldValue, int newValue) {
		firePropertyChange(new PropertyChangeEvent(this, propertyName, new Integer(oldValue), new Integer(newValue)));
	}

	protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		firePropertyChange(new PropertyChangeEvent(this, propertyName, oldValue, newValue));
	}
	
	protected void firePropertyChange(PropertyChangeEvent evt) {
		synchronized(pcs) {
			// While queueing, events are kept rather than delivered and are sent later in the same
			// order.
			if(queueRequests == 0) {
				pcs.firePropertyChange(evt);
			}else{
				eventQueue.add(evt);
			}
		}
	}
	
	// set flag to true, to indicate that PropertyChangeEvents should be queued,
	// set flag to false, to release the queue and send queued events now 
	protected synchronized void setPropertyChangeEventsQueued(boolean queued){
		synchronized(pcs){
			if(queued){
				queueRequests++;
			}else{
				queueRequests--;
				assert(queueRequests >= 0);
				
				if(queueRequests == 0){
					Iterator evtIt = eventQueue.iterator();
					while(evtIt.hasNext()){
						firePropertyChange((PropertyChangeEvent)evtIt.next());
					}
					eventQueue.clear();
				}
			}
		}
	}
}
