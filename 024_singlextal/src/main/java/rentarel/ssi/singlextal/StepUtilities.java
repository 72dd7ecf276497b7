/*
 * Picks representative scan templates from an image directory by matching each template's string
 * form against case-insensitive regular expressions. Also offers helpers that look up switches in
 * argument arrays and that join commands into a script. Both template pickers return null only for
 * an empty directory, and otherwise fall back to the first scan's template.
 */
package rentarel.ssi.singlextal;

import java.util.Iterator;
import java.util.List;

import rentarel.ssi.corex.singlextal.ScanDescriptor;
import rentarel.ssi.corex.singlextal.ScanTemplate;
import rentarel.ssi.singlextal.sample.ImageDirectory;

public class StepUtilities
{
	/**
	 * Matches text containing "screen" or "test" in any case when no slash or backslash follows
	 * it, so the word must sit in the last path segment.
	 */
	private static final String ALL_SCREEN_PATTERN = ".*([Ss][Cc][Rr][Ee][Ee][Nn]|[Tt][Ee][Ss][Tt])[^\\\\/]*";

	private static final String SCREEN_PATTERN = ".*([Ss][Cc][Rr][Ee][Ee][Nn])[^\\\\/]*";

	private static final String TEST_PATTERN = ".*([Tt][Ee][Ss][Tt])[^\\\\/]*";

	/**
	 * String.matches needs the whole string to match, so the text must end in "img" or "osc" in
	 * any case.
	 */
	private static final String IMAGE_PATTERN = ".*([Ii][Mm][Gg]|[Oo][Ss][Cc])";

	public static final String CMD_LINE_SEPARATOR = "\0";

	public static void main( String[] args )
	{
		// Each line prints true; for example "AnImage.oSC" matches because it ends in "oSC".
		System.out.println( !"abc".matches( IMAGE_PATTERN ) );
		System.out.println( "img".matches( IMAGE_PATTERN ) );
		System.out.println( "iMg".matches( IMAGE_PATTERN ) );
		System.out.println( "AnImage.oSC".matches( IMAGE_PATTERN ) );
	}

	public static ScanTemplate getFirstScreenTemplate( ImageDirectory imageDir )
	{
		ScanDescriptor[] scans = imageDir.getScansAsArray( );

		ScanTemplate testTemplate = null;
		ScanTemplate otherMultiEntryTemplate = null;
		ScanTemplate templateToReturn = null;

		if( scans.length == 0 )
			return null;

		// The first screen template stops the loop; otherwise the first test template wins, then
		// the first with more than two places. A test template is never taken as the multi-place
		// candidate.
		for( int i = 0; i < scans.length; i++ )
		{
			ScanTemplate template = scans[ i ].getTemplate( );
			String templateStr = template.toString( );
			if( templateStr.matches( SCREEN_PATTERN ) )
			{
				templateToReturn = template;
				break;
			}
			else if( testTemplate == null && templateStr.matches( TEST_PATTERN ) )
				testTemplate = template;
			else if( otherMultiEntryTemplate == null && template.getNumPlaces( ) > 2 )
				otherMultiEntryTemplate = template;
		}

		if( templateToReturn != null )
			return templateToReturn;
		if( testTemplate != null )
			return testTemplate;
		else if( otherMultiEntryTemplate != null )
			return otherMultiEntryTemplate;
		else
			return scans[ 0 ].getTemplate( );
	}

	public static ScanTemplate getFirstCollectTemplate( ImageDirectory imageDir )
	{
		ScanDescriptor[] scans = imageDir.getScansAsArray( );

		ScanTemplate testTemplate = null;
		ScanTemplate otherMultiEntryTemplate = null;
		ScanTemplate templateToReturn = null;

		if( scans.length == 0 )
			return null;

		for( int i = 0; i < scans.length; i++ )
		{
			ScanTemplate template = scans[ i ].getTemplate( );
			String templateStr = template.toString( );
			// Takes the first image-like template whose last segment mentions neither screen nor
			// test; a test template here also needs more than two places.
			if( !templateStr.matches( ALL_SCREEN_PATTERN ) && templateStr.matches( IMAGE_PATTERN ) )
			{
				templateToReturn = template;
				break;
			}
			else if(
				testTemplate == null &&
				template.getNumPlaces( ) > 2 &&
				templateStr.matches( TEST_PATTERN ) )
				testTemplate = template;
			else if( otherMultiEntryTemplate == null && template.getNumPlaces( ) > 2 )
				otherMultiEntryTemplate = template;
		}

		if( templateToReturn != null )
			return templateToReturn;
		if( testTemplate != null )
			return testTemplate;
		else if( otherMultiEntryTemplate != null )
			return otherMultiEntryTemplate;
		else
			return scans[ 0 ].getTemplate( );
	}

	public static String createScript( List cmdList )
	{
		// For example "a", "b", CMD_LINE_SEPARATOR, "c" gives "a b \n\nc ": each item gets a
		// trailing space and each separator a blank line.
		StringBuffer sb = new StringBuffer( );
		Iterator it = cmdList.iterator( );
		while( it.hasNext( ) )
		{
			Object obj = it.next( );
			// The separator is a sentinel object, compared by identity
			if( obj == StepUtilities.CMD_LINE_SEPARATOR )
			{
				sb.append( "\n" );
				sb.append( "\n" );
			}
			else
			{
				sb.append( obj.toString( ) + ' ' );
			}
		}
		return sb.toString( );
	}

	public static boolean hasSwitch( String name, String[] sub_args )
	{
		boolean wasFound = false;
		for( int i = 0; i < sub_args.length; i++ )
		{
			if( sub_args[ i ].equals( name ) )
			{
				wasFound = true;
				break;
			}
		}

		return wasFound;
	}

	public static String getArg( String name, String[] sub_args )
	{
		String arg = null;
		for( int i = 0; i < sub_args.length; i++ )
		{
			if( sub_args[ i ].equals( name ) )
			{
				// A name with nothing after it yields null, as does an absent name.
				if( i >= sub_args.length - 1 )
				{ return null; }
				else
				{
					arg = sub_args[ i + 1 ];
					break;
				}
			}
		}
		return arg;
	}

	public static String[] getArgs( String name, int numToRead, String[] sub_args )
	{
		String[] args = null;
		for( int i = 0; i < sub_args.length; i++ )
		{
			if( sub_args[ i ].equals( name ) )
			{
				// The name needs numToRead values after it. With four entries and the name at
				// index 2, two values don't fit (2 >= 4 - 2), so the result is null; at index 1,
				// indices 2 and 3 are read.
				if( i >= sub_args.length - numToRead )
				{ return null; }
				else
				{
					args = new String[ numToRead ];
					for( int j = 0; j < args.length; j++ )
						args[ j ] = sub_args[ i + j + 1 ];
					break;
				}
			}
		}
		return args;
	}
}
