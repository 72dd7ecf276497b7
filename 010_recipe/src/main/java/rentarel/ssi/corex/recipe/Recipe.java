package rentarel.ssi.corex.recipe;

import javax.swing.ListModel;

/**
 * A Recipe is an ordered list of StepWrapper objects. These objects can be
 * executed by calling the run() method, which runs them in order.
 */
public interface Recipe extends Runnable, ListModel {
	/**
	 * Recipes are also ListModels, so list views can show the steps and receive change events.
	 */
	public String getName();

	public void setName(String t);

	public String getDescription();

	public void setDescription(String t);
	
	/** Returns the StepWrapper at the given index. */
	public StepWrapper getStepWrapper(int i);

	/**
	 * Returns the index of the StepWrapper that corresponds to the supplied
	 * StepWrapper.
	 */
	public int indexOf(StepWrapper candidate);

	/**
	 * Returns true if the List is modifiable.
	 */
	public boolean isModifiable();

	/**
	 * Inserts at index i, shifting later steps down by one.
	 */
	public void add(int i, StepWrapper wrapper);

	/**
	 * Returns whether a matching step was found and removed.
	 */
	public boolean remove(StepWrapper step);

	/**
	 * Removes the step at index i; later steps shift up by one.
	 */
	public void remove(int i);

	/** Adds a StepWrapper to the end of the List */
	public void add(StepWrapper step);

	/** Inserts a StepWrapper after the supplied StepWrapper */
	public boolean insertAfter(StepWrapper beforeCandidate, StepWrapper insertCandidate);
	
	/** Runs from the supplied StepWrapper to the end of the Recipe */
	public boolean runToEnd(StepWrapper untilCandidate);
	
	/** Returns true if the StepWrapper is the last StepWrapper in the Recipe */
	public boolean isLastStep(StepWrapper step);
}
