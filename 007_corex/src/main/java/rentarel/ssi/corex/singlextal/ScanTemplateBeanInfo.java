/*
 * Lets java.beans encoders persist ScanTemplate, whose constructor is private, by recording a call
 * to its static create factory with the parent, base name, extension and place count.
 */
package rentarel.ssi.corex.singlextal;

import java.beans.BeanDescriptor;
import java.beans.Encoder;
import java.beans.Expression;
import java.beans.PersistenceDelegate;
import java.beans.SimpleBeanInfo;

public class ScanTemplateBeanInfo extends SimpleBeanInfo
{
    public BeanDescriptor getBeanDescriptor()
    {
        BeanDescriptor bd = new BeanDescriptor(ScanTemplate.class);
        
        bd.setValue("persistenceDelegate", new ST());
                    
        return bd;
    }
 
    /** Persists a ScanTemplate through its static create factory method */
    public static class ST extends PersistenceDelegate
    {
		protected Expression instantiate(Object oldInstance, Encoder out)
		{
			ScanTemplate template = (ScanTemplate)oldInstance;
			
			return new Expression( template, ScanTemplate.class , "create", new Object[]{
					template.getParent(),
					template.getBaseName(),
					template.getExtension(),
					new Integer(template.getNumPlaces())
				});
		}
		
		protected boolean mutatesTo(Object oldInstance, Object newInstance)
		{
			// A false result, including when either side is null, makes the encoder emit a fresh
			// create call; templates that are already equal are reused as they are.
			return newInstance != null && oldInstance != null &&
			oldInstance.equals(newInstance);
		}
    }
}
