/*
 * Runs a LocalContrastAction as a modeless tool, with an inner Contrast tool whose action shares
 * its drop-down menu. load passes the helper to the action before registering it for change events
 * and loading Contrast; unload reverses both.
 */
package rentarel.ssi.image.tools;

import javax.swing.Action;

/**
 * Tool that resets the contrast for the visible portion of the image.
 */
public class LocalContrast extends AbstractImageTool {
	private final LocalContrastAction action;
	private final Contrast contrastTool;

	public LocalContrast() {
		this.contrastTool = new Contrast();
		action = new LocalContrastAction(contrastTool);
	}

	@Override
	public void load(ImageToolHelper helper) {
		super.load(helper);
		action.setHelper(helper);
		helper.addChangeListener(action);
		contrastTool.load(helper);
	}

	@Override
	public void unload(ImageToolHelper helper) {
		super.unload(helper);
		helper.removeChangeListener(action);
		contrastTool.unload(helper);
	}

	@Override
	public Action getAction() {
		return action;
	}

	public ToolType getType() {
		return ToolType.MODELESS;
	}
}
