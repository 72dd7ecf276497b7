/*
 * Bean metadata for ProcessingDirectory, telling java.beans persistence to rebuild instances
 * through the constructor that takes directory, imageDirectory and properties, read back through
 * the matching getters.
 */
package rentarel.ssi.singlextal.sample;

import java.beans.BeanDescriptor;
import java.beans.DefaultPersistenceDelegate;
import java.beans.SimpleBeanInfo;

public class ProcessingDirectoryBeanInfo extends SimpleBeanInfo {
    public BeanDescriptor getBeanDescriptor() {
        final BeanDescriptor result = new BeanDescriptor(ProcessingDirectory.class);
        result.setShortDescription("Processing directory");
        result.setValue("persistenceDelegate", new DefaultPersistenceDelegate(new String[] { "directory", "imageDirectory", "properties" }));
        return result;
    }
}
