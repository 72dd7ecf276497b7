/*
 * Holds the command name and message keys used in dewar request and reply messages; the private
 * constructor keeps the class from being instantiated.
 */
package rentarel.ssi.robot.dewar;

public class DewarConstants {

	public static final String DEWAR_COMMAND = "Dewar";
	public static final String QUERY_KEY = "Query";
	public static final String SAMPLE_COUNT_KEY = "SampleCount";
	public static final String SAMPLE_KEY = "Sample";
	public static final String CONTENTS_KEY = "Contents";
	public static final String INDEX_KEY = "Index";
	
	private DewarConstants() {}
	
}
