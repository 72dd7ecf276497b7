/*
 * Keeps a step's processing directory tied to a three-level chain: the recipe variable under
 * SAMPLE_DIR_KEY gives a sample directory, that directory has a current sample, and that sample
 * has a current processing directory. A listener sits on each level, and a change at any level
 * makes the setters below it rebuild the rest of the chain and then push the result into the step.
 * Each setter detaches its listener from the old object before attaching it to the new one, so
 * only the current chain reports changes.
 */
package rentarel.ssi.singlextal;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;

import rentarel.ssi.core.event.MapEvent;
import rentarel.ssi.corex.recipe.RecipeVariables;
import rentarel.ssi.corex.recipe.StepContext;
import rentarel.ssi.corex.recipe.event.RecipeVariablesListener;
import rentarel.ssi.singlextal.sample.RegisteredSampleDirectories;
import rentarel.ssi.singlextal.sample.Sample;
import rentarel.ssi.singlextal.sample.SampleDirectory;

public class RecipeProcDirSupport
{
	/**
	 * The value stored under this key is cast to SampleDirectory, so any other type fails with a
	 * ClassCastException.
	 */
	public static final String SAMPLE_DIR_KEY = "$Processing Sample";

	private final ProcessingStep step;

	private RecipeVariables recipeArguments = null;

	private SampleDirectory sampleDirectory = null;

	private Sample sample = null;

	private final ArgumentsListener argumentsListener = new ArgumentsListener( );
	private final SampleDirectoryListener sampleDirectoryListener = new SampleDirectoryListener( );
	private final SampleListener sampleListener = new SampleListener( );

	public RecipeProcDirSupport( ProcessingStep step )
	{ this.step = step; }

	public void setStepContext( StepContext sc )
	{ setRecipeArguments( sc.getRecipeVariables( ) ); }

	private void setRecipeArguments( RecipeVariables vars )
	{
		if( recipeArguments != null )
		{
			recipeArguments.removeMapListener( argumentsListener );
		}

		recipeArguments = vars;

		if( recipeArguments != null )
		{
			recipeArguments.addMapListener( argumentsListener );
			// Without the key the registry's singleton directory is used, and it is not written
			// back into the variables.
			if( !recipeArguments.containsKey( SAMPLE_DIR_KEY ) )
				setSampleDirectory( RegisteredSampleDirectories.instance( ).getSingleton( ) );
			else
				setSampleDirectory( ( SampleDirectory ) vars.get( SAMPLE_DIR_KEY ) );
		}
	}

	public Map getRecipeArguments( ) { return recipeArguments; }

	private void setSampleDirectory( SampleDirectory sd )
	{
		if( sampleDirectory != null )
		{
			sampleDirectory.removePropertyChangeListener( "sample", sampleDirectoryListener );
		}

		sampleDirectory = sd;

		if( sampleDirectory != null )
		{
			sampleDirectory.addPropertyChangeListener( "sample", sampleDirectoryListener );
			setSample( sampleDirectory.getSample( ) );
		}
		else
			setSample( null );
	}

	private void setSample( Sample s )
	{
		if( sample != null )
		{
			sample.removePropertyChangeListener( "processingDirectories", sampleListener );
		}

		sample = s;

		if( sample != null )
		{
			sample.addPropertyChangeListener( "processingDirectories", sampleListener );
		}

		setProcDir( );

	}

	private void setProcDir( )
	{
		if( sample != null )
			step.setProcessingDirectory( sample.getCurrentProcessingDirectory( ) );
		else
			step.setProcessingDirectory( null );
	}

	private class SampleListener implements PropertyChangeListener
	{
		public void propertyChange( PropertyChangeEvent evt )
		{
			setProcDir( );
		}
	}

	private class SampleDirectoryListener implements PropertyChangeListener
	{
		public void propertyChange( PropertyChangeEvent evt )
		{
			assert evt.getPropertyName( ).equals( "sample" );
			// Re-reads the sample from the directory rather than taking the event's new value.
			setSample( sampleDirectory.getSample( ) );
		}
	}

	private class ArgumentsListener implements RecipeVariablesListener
	{
		public void keyAdded( MapEvent mapEvent )
		{
			if( mapEvent.getKey( ).equals( SAMPLE_DIR_KEY ) )
			{
				setSampleDirectory( ( SampleDirectory ) mapEvent.getNewValue( ) );
			}
		}

		public void valueChanged( MapEvent mapEvent )
		{
			if( mapEvent.getKey( ).equals( SAMPLE_DIR_KEY ) )
			{
				setSampleDirectory( ( SampleDirectory ) mapEvent.getNewValue( ) );
			}
		}

		public void keyReferenceChange( MapEvent mapEvent )
		{

		}

		public void keyRemoved( MapEvent mapEvent )
		{
			if( mapEvent.getKey( ).equals( SAMPLE_DIR_KEY ) )
			{
				// Removing the key falls back to this named registry entry, not to the singleton
				// used at setup.
				setSampleDirectory( RegisteredSampleDirectories.instance( ).get( "jdtprocess" ) );
			}
		}
	}
}
