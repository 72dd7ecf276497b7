/*
 * Replaces the inherited list's model with an ImageListModel for the directory that getDir takes
 * from each property-change event.
 */
package rentarel.ssi.singlextal.sample;

import java.beans.PropertyChangeEvent;
import java.io.File;

import rentarel.ssi.core.swing.util.DefaultFileChooserAccessory;

public class ImageBrowseAccessory extends DefaultFileChooserAccessory {

	public void propertyChange(PropertyChangeEvent event) {
		File dir = getDir(event);
		list.setModel(new ImageListModel(dir));
	}

	protected String getLabelText() {
		return "Image files:";
	}
}
