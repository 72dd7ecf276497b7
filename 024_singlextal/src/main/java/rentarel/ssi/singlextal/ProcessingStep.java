/*
 * Abstract recipe step holding a processing directory that its helper keeps current from the
 * recipe's sample setting. Setting the step context hands the context to that helper, which then
 * calls back into setProcessingDirectory whenever the chosen sample or its directories change.
 */
package rentarel.ssi.singlextal;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;

import rentarel.ssi.corex.recipe.AbstractStep;
import rentarel.ssi.corex.recipe.StepContext;
import rentarel.ssi.singlextal.sample.ProcessingDirectory;

public abstract class ProcessingStep extends AbstractStep
{
	public static final String PROC_DIR_PROP = "processingDirectory";

	private transient ProcessingDirectory processingDirectory = null;

	/**
	 * Built with this step so the helper can push processing directory changes back into it.
	 */
	private final RecipeProcDirSupport rprs = new RecipeProcDirSupport( this );

	// Mark the processing directory bean property as transient so it is not persisted
	static
	{
		try
		{
			PropertyDescriptor[] descriptors = Introspector.getBeanInfo( ProcessingStep.class ).getPropertyDescriptors( );
			for( int i = 0; i < descriptors.length; i++ )
			{
				PropertyDescriptor desc = descriptors[ i ];
				if( desc.getName( ).equals( PROC_DIR_PROP ) )
					desc.setValue( "transient", Boolean.TRUE );
			}
		}
		catch( IntrospectionException e )
		{
		}
	}

	protected ProcessingStep( String name ) { super( name ); }

	public void setStepContext( StepContext sc )
	{
		super.setStepContext( sc );
		// The helper attaches listeners to this context's recipe variables and sets the processing
		// directory immediately.
		rprs.setStepContext( sc );
	}

	public ProcessingDirectory getProcessingDirectory( ) { return processingDirectory; }

	public void setProcessingDirectory( ProcessingDirectory pd )
	{
		Object old = null;
		processingDirectory = pd;
		firePropertyChange( PROC_DIR_PROP, old, processingDirectory );
	}
}
