package rentarel.ssi.core.wizard;

import java.awt.Dimension;
import java.beans.PropertyChangeListener;
import java.util.NoSuchElementException;

/**
 * The screens of a wizard and the way through them. Fires "currentScreen" when the current screen
 * changes and "nextEnabled" when the current screen's input becomes valid or invalid.
 */
public interface WizardModel {
	public boolean isEmpty();

	public boolean hasNext();

	public boolean hasPrev();

	public void next() throws NoSuchElementException;

	public void prev() throws NoSuchElementException;

	public boolean isNextEnabled();

	public void setNextEnabled(boolean enabled);

	public boolean isPrevEnabled();

	public WizardScreen getCurrentScreen() throws NoSuchElementException;

	public void finish();

	public void cancel();

	public void reset();

	public Dimension getPreferredScreenSize();

	public void setContext(Object context);

	public Object getContext();

	public void addPropertyChangeListener(PropertyChangeListener listener);

	public void removePropertyChangeListener(PropertyChangeListener listener);
}
