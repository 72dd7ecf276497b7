package rentarel.ssi.singlextal.sample;

import java.beans.BeanDescriptor;
import java.beans.DefaultPersistenceDelegate;
import java.beans.SimpleBeanInfo;

/**
 * Bean info for persistence of <code>ImageDirectory</code>s. In particular, it allows the
 * <code>name</code> and <code>directory</code> field to be recovered from the
 * <code>directory</code> field only.
 * 
 */
public class ImageDirectoryBeanInfo extends SimpleBeanInfo {

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.beans.BeanInfo#getBeanDescriptor()
	 */
	@Override
	public BeanDescriptor getBeanDescriptor() {
		final BeanDescriptor beanDescriptor = new BeanDescriptor(ImageDirectory.class);
		beanDescriptor.setShortDescription("Image set"); //$NON-NLS-1$
		// The encoder rebuilds an instance through the (String, Collection) constructor, passing
		// getDirectoryString() and getScans(). The name is recomputed there from the directory.
		beanDescriptor.setValue("persistenceDelegate", //$NON-NLS-1$
				new DefaultPersistenceDelegate(new String[] { "directoryString", //$NON-NLS-1$
						"scans" }) { //$NON-NLS-1$
				});
		return beanDescriptor;
	}
}
