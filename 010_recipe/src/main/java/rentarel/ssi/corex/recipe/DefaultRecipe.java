/*
 * Keeps a recipe's steps in a LinkedList guarded by the inherited modifyLock. Each edit fires the
 * matching ListDataEvent and sets the recipe-modified flag on the recipe context. A listener on
 * each step's "name" property turns renames into contentsChanged events for that row. insertAfter,
 * remove(StepWrapper), runToEnd and isLastStep search nested recipes depth-first when the step is
 * not found at this level.
 */
package rentarel.ssi.corex.recipe;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Holds a list of StepWrapper objects.
 */
public class DefaultRecipe extends AbstractRecipe implements Recipe {
	private final List steps = new LinkedList();
	/**
	 * One shared listener, attached to each step on add and detached on remove; the row index is
	 * looked up when the event arrives, so it follows moved steps.
	 */
	private final PropertyChangeListener nameListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			assert(evt.getPropertyName().equals("name"));
			int i = steps.indexOf(evt.getSource());
			fireContentsChanged(DefaultRecipe.this, i, i);
		}		
	};
	
	/**
	 * Constructs a Recipe with a default name.
	 */
	public DefaultRecipe() {
		this("Recipe");
	}

	public DefaultRecipe(String s) {
		super(s);
	}
	
    /**
     * Lists can always be modified
     */
    public boolean isModifiable() {
        return true;
    }	

	public String toString() {
		return getName();
	}

	public StepWrapper[] getStepWrappers() {
		StepWrapper[] wrappers;
		synchronized (modifyLock) {
			wrappers = (StepWrapper[]) steps.toArray(new StepWrapper[steps.size()]);
		}
		return wrappers;
	}

	public void setStepWrappers(StepWrapper [] newSteps) {
		synchronized(modifyLock) {
			// Runs as one clear followed by one add per new step, each firing its own event, all
			// under modifyLock so a running recipe's next-step lookup waits until the replacement
			// is complete.
			clear();
			for(int i = 0; i < newSteps.length; i++) {
				add(newSteps[i]);
			}
		}
	}
	
	public void setStepWrappers(StepWrapper sw, int index) {
		synchronized(modifyLock) {
			// Replaces the step at index with a removal and then an insertion at the same index,
			// firing two events; index must already exist.
			remove(index);
			add(index, sw);
		}
	}
	
	public void add(StepWrapper step) {
		synchronized (modifyLock) {
			steps.add(step);
			step.addPropertyChangeListener("name", nameListener);
			// The new step is at the end, so with three steps after the add the index is 2.
			int index = steps.size() - 1;
			fireIntervalAdded(this, index, index);
			getStepContext().getRecipeContext().setRecipeModified(true);
		}
	}

	public void add(int i, StepWrapper step) {
		synchronized (modifyLock) {
			steps.add(i, step);
			step.addPropertyChangeListener("name", nameListener);
			fireIntervalAdded(this, i, i);
			getStepContext().getRecipeContext().setRecipeModified(true);
		}
	}

	public void remove(int i) {
		synchronized (modifyLock) {
			// The name listener is removed so later renames of the detached step fire nothing
			// here.
			StepWrapper step = (StepWrapper)steps.get(i);
			steps.remove(i);
			step.removePropertyChangeListener("name", nameListener);
			fireIntervalRemoved(this, i, i);
			getStepContext().getRecipeContext().setRecipeModified(true);
		}
	}

	public void clear() {
		synchronized (modifyLock) {
			// Removes from the front, so each removal fires an event for index 0.
			while (steps.size() > 0) {
				remove(0);
			}
		}
	}

	public int getSize() {
		synchronized (modifyLock) {
			return steps.size();
		}
	}

	public StepWrapper getStepWrapper(int index) {
		synchronized (modifyLock) {
			return (StepWrapper) steps.get(index);
		}
	}

	public int indexOf(StepWrapper step) {
		synchronized (modifyLock) {
			return steps.indexOf(step);
		}
	}

	public boolean insertAfter(StepWrapper beforeStep, StepWrapper afterStep) {
		synchronized (modifyLock) {
			Iterator iter = steps.iterator();
			while (iter.hasNext()) {
				StepWrapper candidate = (StepWrapper) iter.next();
				// Matches with equals; the new step goes into whichever list holds the match,
				// which may be a nested recipe.
				if (candidate.equals(beforeStep)) {
					add(indexOf(candidate) + 1, afterStep);
					return true;
				} else if (candidate.isRecipe()) {
					Recipe r = candidate.getStepAsRecipe();
					if (r.insertAfter(beforeStep, afterStep)) {
						return true;
					}
				}
			}
			return false;
		}
	}

	/**
	 * Example: steps [A, R, C] where R is a recipe holding [x, y]; runToEnd(x) has R run x and y,
	 * then this recipe runs C. If R were last, nothing more would run here. Deeper nesting repeats
	 * this at each level.
	 */
	public boolean runToEnd(StepWrapper step) {
		if (indexOf(step) > -1) {
			runStepToEnd(step);
			return true;
		} else {
			StepWrapper [] candidates;
			synchronized(modifyLock) {
				// The array is copied under the lock so nested runs happen without modifyLock
				// held.
				candidates = (StepWrapper [])steps.toArray(new StepWrapper[steps.size()]);
			}
			for(int i = 0; i < candidates.length; i++) {
				if(candidates[i].isRecipe()) {
					if(candidates[i].getStepAsRecipe().runToEnd(step)) {
						if(i < (candidates.length - 1)) {
							runStepToEnd(candidates[i+1]);
						}
						return true;
					}
				}
			}
			return false;
		}
	}
	
	/**
	 * Compares by identity (==) with the last step, and descends only into a last step that is
	 * itself a recipe; an empty recipe returns false.
	 */
	public boolean isLastStep(StepWrapper step) {
		synchronized(modifyLock) {
			int n = getSize();
			if(n == 0) {
				return false;
			}else{
				StepWrapper lastStep = getStepWrapper(n-1);
				if(step == lastStep) {
					return true;
				}else{
					if(lastStep.isRecipe()) {
						return lastStep.getStepAsRecipe().isLastStep(step);
					}else{
						return false;
					}
				}
			}
		}
	}
	
	/**
	 * Removes only the first match found, searching depth-first through nested recipes, and
	 * returns true as soon as one is removed.
	 */
	public boolean remove(StepWrapper step) {
		synchronized (modifyLock) {
			Iterator iter = steps.iterator();
			while (iter.hasNext()) {
				StepWrapper candidate = (StepWrapper) iter.next();
				if (candidate.equals(step)) {
					remove(indexOf(candidate));
					return true;
				} else if (candidate.isRecipe()) {
					Recipe r = candidate.getStepAsRecipe();
					if (r.remove(step)) {
						return true;
					}
				}
			}
			return false;
		}
	}
}
