package rentarel.ssi.director.jobplugins;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * This class provides bean information for the scan job.
 * 
 *  
 */
public class ScanJobBeanInfo extends SimpleBeanInfo {

	/**
	 * Cached after the first successful build. On IntrospectionException null is returned and the
	 * next call rebuilds.
	 */
	private PropertyDescriptor[] descriptors = null;

	/**
	 * Default Constructor
	 */
	public ScanJobBeanInfo() {
	}

	/**
	 * Returns property descriptors
	 * 
	 * @return PropertyDescriptor []
	 */
	public PropertyDescriptor[] getPropertyDescriptors() {

		// check for instantiation
		if (descriptors != null) {
			return descriptors;
		}

		// defaultRecipe is found through the getter and setter inherited from RecipeJob.
		try {

			// set up properties
			PropertyDescriptor defaultRecipe = new PropertyDescriptor("defaultRecipe", ScanJob.class);

			// set up display names
			defaultRecipe.setDisplayName("Default Recipe");

			// set up property editors
			defaultRecipe.setPropertyEditorClass(RecipePropertyEditor.class);

			PropertyDescriptor scanMode = new PropertyDescriptor("scanMode", ScanJob.class);
			scanMode.setDisplayName("Scan Mode");
			// This editor limits entry to SCAN_MODES.
			scanMode.setPropertyEditorClass(ScanPropertyEditor.class);
			
			// delta has no custom editor, so its int type picks the editor.
			PropertyDescriptor delta = new PropertyDescriptor("delta", ScanJob.class);
			delta.setDisplayName("Scan Delta");
			
			// set up array
			descriptors = new PropertyDescriptor[] { defaultRecipe, scanMode, delta };
			
			return descriptors;

		} catch (IntrospectionException e) {
			e.printStackTrace();
		}

		return null;
	}
}
