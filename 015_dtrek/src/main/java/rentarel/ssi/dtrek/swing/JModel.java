package rentarel.ssi.dtrek.swing;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import rentarel.ssi.core.swing.JValidatingPanel;
import rentarel.ssi.dtrek.DtrekEvent;
import rentarel.ssi.dtrek.DtrekListener;
import rentarel.ssi.dtrek.DtrekStep;

/**
 * The model view allows gui controls to interact with the model.
 * This enables the catching of property change and other types of notifications
 * from the model.  It is a wise step to prevent feedback loops between gui and model
 * by checking the status of changeOrigin var.
 *
 */
public class JModel extends JValidatingPanel implements DtrekListener {
	/**
	 * Marks where a change started. While changeOrigin is non-null, model events are ignored. Code
	 * that writes GUI edits into the model should set it to GUI beforehand and clear it
	 * afterwards.
	 */
	protected static final ChangeOrigin GUI = new ChangeOrigin("GUI");
	protected static final ChangeOrigin MODEL = new ChangeOrigin("Model");
	private final DtrekStep model;
	protected ChangeOrigin changeOrigin = null;
	public JModel(String label, DtrekStep model) {
		super(label);
		this.model = model;
		model.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent pce) {
				// Also drops model events fired while modelChanged itself is running.
				if (changeOrigin == null) {
					changeOrigin = MODEL;
					modelChanged(pce, false);
					changeOrigin = null;
				}
			}
		});
	}
	public final DtrekStep getModel() {
		return model;
	}

	// Placeholder methods.
	public void processStarted(DtrekEvent e) {
	}
	public void processFinished(DtrekEvent e) {
	}
	protected void modelChanged(PropertyChangeEvent pce, boolean validateOnly) {
	}

	/**
	 * Compared by reference only; the name is used only by toString.
	 */
	private static class ChangeOrigin {
		private final String name;
		private ChangeOrigin(String name) {
			this.name = name;
		}
		public String toString() {
			return name;
		}
	}
}
