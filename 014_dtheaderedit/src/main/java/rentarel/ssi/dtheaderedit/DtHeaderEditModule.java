/*
 * Registers the header editor with the application. When visualized, it adds a menu item under the
 * File open menu, bound to an editor action whose chooser follows the working directory.
 */
package rentarel.ssi.dtheaderedit;

import javax.swing.JMenuItem;

import rentarel.ssi.core.Module;
import rentarel.ssi.core.Visual;
import rentarel.ssi.core.Visualization;

public class DtHeaderEditModule extends Module implements Visual {
	public DtHeaderEditModule(){
		super("DtHeaderEdit");
	}

	/* (non-Javadoc)
	 * @see rentarel.ssi.core.Visual#visualize(rentarel.ssi.core.Visualization)
	 */
	public void visualize(Visualization visualization) {
		// Add edit header action to open menu
		JMenuItem item = new JMenuItem(DtHeaderEditor.createActionForWorkingDirectory(visualization.getParentFrame()));
		visualization.add(item, "/File.abOpen/Open.alpha");
	}	
}
