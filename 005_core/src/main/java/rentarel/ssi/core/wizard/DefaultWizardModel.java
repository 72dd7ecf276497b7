/*
 * Steps through a fixed array of screens by index and fires "currentScreen" with the old and new
 * screens each time the index moves. Each screen is bound to this model when it is built. Calls to
 * finish, reset and setContext are passed to every screen, and cancel reaches every screen as
 * revert.
 */
package rentarel.ssi.core.wizard;

import java.awt.Dimension;
import java.util.NoSuchElementException;

/**
 * A wizard model that shows its screens one after the other.
 */
public class DefaultWizardModel extends AbstractWizardModel {
	private final WizardScreen[] screens;
	private int index = 0;

	public DefaultWizardModel(WizardScreen screen) {
		this(new WizardScreen[] { screen });
	}

	public DefaultWizardModel(WizardScreen[] screens) {
		this.screens = screens.clone();
		for (int i = 0; i < screens.length; i++) {
			screens[i].setWizardModel(this);
		}
	}

	public boolean isEmpty() {
		return screens.length == 0;
	}

	public boolean hasNext() {
		// With 3 screens this is true at index 0 and 1 and false at 2. With none, length - 1 is
		// -1, so it is false.
		return index < screens.length - 1;
	}

	public boolean hasPrev() {
		return index > 0;
	}

	public void next() throws NoSuchElementException {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		setIndex(index + 1);
	}

	public void prev() throws NoSuchElementException {
		if (!hasPrev()) {
			throw new NoSuchElementException();
		}
		setIndex(index - 1);
	}

	private void setIndex(int index) {
		// The old screen is read before the index changes, so listeners get both screens.
		WizardScreen old = getCurrentScreen();
		this.index = index;
		pcs.firePropertyChange("currentScreen", old, getCurrentScreen());
	}

	public WizardScreen getCurrentScreen() throws NoSuchElementException {
		if (isEmpty()) {
			throw new NoSuchElementException();
		}
		return screens[index];
	}

	public void finish() {
		for (int i = 0; i < screens.length; i++) {
			screens[i].finish();
		}
	}

	public void cancel() {
		for (int i = 0; i < screens.length; i++) {
			screens[i].revert();
		}
	}

	public void reset() {
		for (int i = 0; i < screens.length; i++) {
			screens[i].reset();
		}
		// The guard is needed because getCurrentScreen throws on an empty model. At index 0
		// already, old and new are the same screen and no event fires.
		if (!isEmpty()) {
			setIndex(0);
		}
	}

	/**
	 * The context is handed on to every screen.
	 */
	public void setContext(Object context) {
		super.setContext(context);
		for (int i = 0; i < screens.length; i++) {
			screens[i].setContext(context);
		}
	}

	public Dimension getPreferredScreenSize() {
		Dimension size = new Dimension();
		for (int i = 0; i < screens.length; i++) {
			// Width and height are maximised on their own, so screens of 300x200 and 250x400 give
			// 400 in height and 300 in width.
			Dimension d = screens[i].getPreferredSize();
			size.width = Math.max(size.width, d.width);
			size.height = Math.max(size.height, d.height);
		}
		return size;
	}
}
