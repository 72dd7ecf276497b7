/*
 * Checks that the three sample variables in ApplicationVariablesMap follow the singleton sample
 * directory. SampleModule.load runs once, after the first sample is opened. Switching the
 * singleton to a second sample must then change all three values without loading the module again.
 */
package rentarel.ssi.singlextal.sample;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import rentarel.ssi.core.ApplicationVariablesMap;

/**
 * ${SAMPLE_DIR}, ${SAMPLE_IMAGE_DIR} and ${SAMPLE_PROCESSING_DIR} follow the open sample.
 */
public class SampleVariablesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void variablesFollowTheOpenSample() throws Exception {
		// The paths are canonical because the map values are compared as File objects with equals.
		File first = tmp.newFolder("First").getCanonicalFile();
		File second = tmp.newFolder("Second").getCanonicalFile();
		TestSamples.create(first);
		TestSamples.create(second);
		SampleDirectory singleton = RegisteredSampleDirectories.instance().getSingleton();
		singleton.setSampleDirectory(first);
		new SampleModule().load(null);

		Map vars = ApplicationVariablesMap.instance();
		assertEquals(first, vars.get("${SAMPLE_DIR}"));
		assertEquals(new File(first, "images"), vars.get("${SAMPLE_IMAGE_DIR}"));
		assertEquals(new File(first, "processing"), vars.get("${SAMPLE_PROCESSING_DIR}"));

		singleton.setSampleDirectory(second);
		assertEquals(second, vars.get("${SAMPLE_DIR}"));
		assertEquals(new File(second, "images"), vars.get("${SAMPLE_IMAGE_DIR}"));
		assertEquals(new File(second, "processing"), vars.get("${SAMPLE_PROCESSING_DIR}"));
	}
}
