/*
 * Split pane that keeps its divider position in the Preferences node it is given. Each constructor
 * registers the listeners first and then reads the stored position. The position is read again
 * whenever an ancestor is added, and every divider-location property change writes the current
 * position back.
 */
package rentarel.ssi.swing;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.prefs.Preferences;

import javax.swing.JSplitPane;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

@SuppressWarnings("serial")
public class JSmartSplitPane extends JSplitPane {
	
	/**
	 * Holds the key SplitPaneDividerLocation. A null node makes every constructor throw a
	 * NullPointerException at restoreLocation.
	 */
	private final Preferences prefs;
	
	public JSmartSplitPane(Preferences prefs) {
		this.prefs = prefs;
		init();
		restoreLocation();
	}
	
	public JSmartSplitPane(int newOrientation, Preferences prefs) {
		super(newOrientation);
		this.prefs = prefs;
		init();
		restoreLocation();
	}

	public JSmartSplitPane(int newOrientation, boolean newContinuousLayout, Preferences prefs) {
		super(newOrientation, newContinuousLayout);
		this.prefs = prefs;
		init();
		restoreLocation();
	}
	
	public JSmartSplitPane(int newOrientation, Component newLeftComponent, Component newRightComponent, Preferences prefs) {
		super(newOrientation, newLeftComponent, newRightComponent);
		this.prefs = prefs;
		init();
		restoreLocation();
	}

	public JSmartSplitPane(int newOrientation, boolean newContinuousLayout, Component newLeftComponent, Component newRightComponent, Preferences prefs) {
		super(newOrientation, newContinuousLayout, newLeftComponent, newRightComponent);
		this.prefs = prefs;
		init();
		restoreLocation();
	}
	
	private void init() {
		addAncestorListener(new AncestorListener() {
			@Override
			public void ancestorAdded(AncestorEvent event) {
				// Reapplies the stored location once the pane joins a hierarchy. The set call can
				// fire the divider-location listener, which writes the same value back.
				restoreLocation();
			}
			@Override
			public void ancestorMoved(AncestorEvent event) {	}
			@Override
			public void ancestorRemoved(AncestorEvent event) {	}
			
		});
		addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				saveLocation();
			}
		});
	}
	
	private void saveLocation() {
		// Runs on every divider-location change, including those made by restoreLocation.
		prefs.putInt("SplitPaneDividerLocation", getDividerLocation());
	}
	
	private void restoreLocation() {
		// The current location is the fallback. When no key has been stored yet, the divider is
		// set to where it already is.
		this.setDividerLocation(prefs.getInt("SplitPaneDividerLocation", getDividerLocation()));
	}
}
