package rentarel.ssi.instrument.config;

import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.NoSuchElementException;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.Logger;

import rentarel.ssi.core.ConfigurationContext;
import rentarel.ssi.core.Plugin;
import rentarel.ssi.core.wizard.AbstractWizardModel;
import rentarel.ssi.core.wizard.DefaultWizardModel;
import rentarel.ssi.core.wizard.WizardModel;
import rentarel.ssi.core.wizard.WizardScreen;

/**
 * The wizard model used to configure the instrument server.
 */
public final class InstrumentConfigModel extends AbstractWizardModel {
	private final ServerChooser chooser = new ServerChooser();
	private final WizardModel chooserModel = new DefaultWizardModel(new WizardScreen[]{chooser});
	private WizardModel instrumentModel;		// the wizard model for the selected instrument
	/**
	 * Starts on the chooser. cur is always either chooserModel or instrumentModel, and hasNext,
	 * hasPrev and next tell which by comparing against chooserModel.
	 */
	private WizardModel cur = chooserModel;
		
	private final CurListener curListener = new CurListener();	// listens for changes of state by instrumentModel
	
	/**
	 * Creates an InstrumentConfigModel.
	 */
	public InstrumentConfigModel() {
		// The chooser's list listener calls setNextEnabled on its wizard model, so it must point
		// at this outer model, not at chooserModel.
		chooser.setWizardModel(this);
	}
	
	
	// CTORs above, methods below
	
	/**
	 * Sets the root ConfigurationContext of the consuming application.  This method must be called
	 * before the model can be used.
	 */
	public void setContext(Object context) {
		super.setContext(context);
		
		chooser.setContext(context);
		chooser.addSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				try {
					updateSelectedInstrumentWizard();
				} catch (Exception ex) {
					Logger.getLogger(getClass()).debug("", ex);
					setNextEnabled(false);
				}
			}
		});
		
		// Runs once directly so a server preselected from the configuration file gets its wizard
		// model without waiting for a selection event.
		updateSelectedInstrumentWizard();
	}
	
	// called whenever the user selects a new server.  Updates instrumentModel.
	private void updateSelectedInstrumentWizard() {
		// the previous instrument model is no longer valid
		instrumentModel = null;
		
		// If any step below throws, instrumentModel stays null, so hasNext is false and Next is
		// disabled.
		try {
			String instrumentClass = chooser.getSelectedServer();
			if (instrumentClass != null && instrumentClass.length() > 0) {
				Plugin plugin = chooser.getSelectedPlugin();
				
				ConfigurationContext ctx = (ConfigurationContext)getContext();
				ctx.loadPlugin(plugin);
				
				// get the instrument's wizard model
				instrumentModel = plugin.createWizardModel(new ConfigurationContext(ctx, plugin), ctx.getClassLoader());				
				setNextEnabled(true);
			} else {
				setNextEnabled(false);
			}
		} catch (Exception e) {
			Logger.getLogger(getClass()).error("", e);
			setNextEnabled(false);
		}
	}
			
	
	// delegates to cur and updates pcs appropriately
	public boolean isEmpty() { return false; }
	public boolean hasNext() {
		if (cur == chooserModel) {
			// On the chooser, Next leads into the instrument wizard only if one was created and it
			// has at least one screen.
			return instrumentModel != null && !instrumentModel.isEmpty();
		} else {
			return cur.hasNext();
		}
	}
	public boolean hasPrev() {
		if (cur == chooserModel) {
			return false;
		} else {
			return true;
		}
	}	
	public boolean isNextEnabled() { return cur.isNextEnabled(); }
	public boolean isPrevEnabled() { return cur.isPrevEnabled(); }
	
	public void next() throws NoSuchElementException {
		if (!hasNext()) throw new NoSuchElementException();		
		
		if (cur == chooserModel) {
			cur = instrumentModel;
			// The listener is attached only while cur is the instrument model, and prev removes it
			// when going back, so events are not forwarded twice.
			cur.addPropertyChangeListener(curListener);					// so we can delegate incoming events
			pcs.firePropertyChange("currentScreen", chooser, getCurrentScreen());				
		} else {
			cur.next();
		}
	}
	public void prev() throws NoSuchElementException {
		if (!hasPrev()) throw new NoSuchElementException();
		
		if (cur.hasPrev()) {
			cur.prev();
		} else {
			// switching back to the chooser
			cur.removePropertyChangeListener(curListener);
			// The old screen is read before cur changes, so the event carries the instrument's
			// screen as the old value.
			WizardScreen old = instrumentModel.getCurrentScreen();
			cur = chooserModel;
			pcs.firePropertyChange("currentScreen", old, getCurrentScreen());
		}
	}
	
	public WizardScreen getCurrentScreen() throws NoSuchElementException {
		return cur.getCurrentScreen();
	}

	public void finish() {
		// The chooser's selection is written even if the user never left the chooser screen.
		chooser.finish();
		if (instrumentModel != null) {
			instrumentModel.finish();
		}
	}

	public void reset() {
		if (cur != chooserModel) {
			cur.removePropertyChangeListener(curListener);
		}
		cur = chooserModel;
		if (instrumentModel != null) {
			instrumentModel.reset();
		}
	}
	public void cancel() {
		cur.cancel();
		if (instrumentModel != null) {
			instrumentModel.cancel();
		}
	}
	
	public Dimension getPreferredScreenSize() {
		return chooser.getPreferredSize();
	}
	
	
	// propagates incoming property events from cur to the outside world
	private class CurListener implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent evt) {
			pcs.firePropertyChange(evt);
		}
	}
	
}
