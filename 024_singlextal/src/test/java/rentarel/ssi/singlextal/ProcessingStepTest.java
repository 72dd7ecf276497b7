/*
 * Checks that a ProcessingStep does not fix its processing directory when it is created but
 * resolves it through the singleton SampleDirectory each time it is asked. Two sample directories
 * are written to a temporary folder, and the singleton is pointed first at one and then at the
 * other. The same step must report each sample's processing subdirectory in turn.
 */
package rentarel.ssi.singlextal;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import rentarel.ssi.corex.recipe.StepContext;
import rentarel.ssi.singlextal.sample.ImageDirectory;
import rentarel.ssi.singlextal.sample.ProcessingDirectory;
import rentarel.ssi.singlextal.sample.RegisteredSampleDirectories;
import rentarel.ssi.singlextal.sample.Sample;
import rentarel.ssi.singlextal.sample.SampleDirectory;

/**
 * A processing step follows the processing directory of the open sample.
 */
public class ProcessingStepTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void stepFollowsTheCurrentSampleProcessingDirectory() throws Exception {
		File first = sample("First");
		File second = sample("Second");
		// The singleton is shared across tests, so the test sets it explicitly before relying on
		// it.
		SampleDirectory singleton = RegisteredSampleDirectories.instance().getSingleton();
		singleton.setSampleDirectory(first);

		ProcessingStep step = new ProcessingStep("index") {
			public void run() {
			}
		};
		step.setStepContext(new StepContext(null));
		assertEquals(new File(first, "processing"), step.getProcessingDirectory().getAbsoluteDirectory());

		singleton.setSampleDirectory(second);
		assertEquals(new File(second, "processing"), step.getProcessingDirectory().getAbsoluteDirectory());
	}

	/** A sample with the processing directory "processing", written as New Sample writes it. */
	private File sample(String name) throws Exception {
		// The path is made canonical because File.equals compares paths as written, and the
		// expected values below must spell the directory the same way the sample resolves it.
		File dir = tmp.newFolder(name).getCanonicalFile();
		Sample sample = new Sample(dir);
		// Relative names with dir as their base resolve as dir/images and dir/processing; unlike
		// TestSamples.create, this helper does not create those subdirectories.
		ImageDirectory images = new ImageDirectory(new File("images"), dir);
		sample.addImageDirectory(images);
		sample.addProcessingDirectory(new ProcessingDirectory(new File("processing"), images, dir));
		sample.write();
		return dir;
	}
}
