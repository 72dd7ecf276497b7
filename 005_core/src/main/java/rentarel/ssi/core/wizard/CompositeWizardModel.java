package rentarel.ssi.core.wizard;

import java.awt.Dimension;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * A wizard model that walks the given models in order, passing over the empty ones.
 */
public class CompositeWizardModel extends AbstractCompositeWizardModel {
	private final WizardModel[] models;

	public CompositeWizardModel(WizardModel[] models) {
		this.models = models.clone();
	}

	/**
	 * @return the largest width and the largest height that the models ask for
	 */
	public static Dimension getPreferredScreenSize(List models) {
		Dimension size = new Dimension();
		for (Iterator i = models.iterator(); i.hasNext();) {
			Dimension d = ((WizardModel) i.next()).getPreferredScreenSize();
			size.width = Math.max(size.width, d.width);
			size.height = Math.max(size.height, d.height);
		}
		return size;
	}

	private int indexOf(WizardModel model) {
		return Arrays.asList(models).indexOf(model);
	}

	/** @return the index of the first non-empty model from i on in steps of step, or -1 */
	private int find(int i, int step) {
		while (i >= 0 && i < models.length && models[i].isEmpty()) {
			i += step;
		}
		return (i >= 0 && i < models.length) ? i : -1;
	}

	protected boolean hasNextModel(WizardModel previousModel) {
		return find(indexOf(previousModel) + 1, 1) != -1;
	}

	protected WizardModel getNextModel(WizardModel previousModel) {
		return models[find(indexOf(previousModel) + 1, 1)];
	}

	protected boolean hasPrevModel(WizardModel currentModel) {
		return find(indexOf(currentModel) - 1, -1) != -1;
	}

	protected WizardModel getPrevModel(WizardModel currentModel) {
		return models[find(indexOf(currentModel) - 1, -1)];
	}

	protected WizardModel getFirstModel() {
		int i = find(0, 1);
		return models[i == -1 ? 0 : i];
	}

	protected void resetModels() {
		for (int i = 0; i < models.length; i++) {
			models[i].reset();
		}
	}

	public boolean isEmpty() {
		return find(0, 1) == -1;
	}

	public void finish() {
		for (int i = 0; i < models.length; i++) {
			models[i].finish();
		}
	}

	public void cancel() {
		for (int i = 0; i < models.length; i++) {
			models[i].cancel();
		}
	}

	/**
	 * The context is handed on to every model.
	 */
	public void setContext(Object context) {
		super.setContext(context);
		for (int i = 0; i < models.length; i++) {
			models[i].setContext(context);
		}
	}

	public Dimension getPreferredScreenSize() {
		return getPreferredScreenSize(Arrays.asList(models));
	}
}
