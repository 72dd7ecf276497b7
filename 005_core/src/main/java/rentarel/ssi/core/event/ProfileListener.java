package rentarel.ssi.core.event;

import java.util.EventListener;

/**
 * Interface for an object wishing to listen to changes to the the underlying {@code Profile}.
 *
 */
public interface ProfileListener extends EventListener {
	/** The profile is about to change. */
	public void profileChanging();
	
	/** The profile has been changed. */
	public void profileChanged();
}
