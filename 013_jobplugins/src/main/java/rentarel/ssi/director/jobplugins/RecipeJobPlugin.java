package rentarel.ssi.director.jobplugins;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import rentarel.ssi.corex.recipe.RecipeModule;
import rentarel.ssi.corex.recipe.StepWrapper;
import rentarel.ssi.director.plugin.job.CompletionHandler;
import rentarel.ssi.director.plugin.job.JobPipeline;
import rentarel.ssi.singlextal.sample.ImageDirectory;
import rentarel.ssi.singlextal.sample.ProcessingDirectory;
import rentarel.ssi.singlextal.sample.RegisteredSampleDirectories;
import rentarel.ssi.singlextal.sample.SampleDirectory;
import rentarel.ssi.singlextal.sample.SampleUtilities;

/**
 * 
 * Recipe Job Plugin
 * 
 */
public class RecipeJobPlugin extends DefaultJobPlugin {

	private static final Random rand = new Random(System.currentTimeMillis());
	
	public RecipeJobPlugin() {
		super("Recipe", DEFAULT_ACTION_LIST);
	}

	/**
	 * Returns the type expected by this plugin's job (simple) Returns null if
	 * the plugin does not have any user-customizable properties
	 * 
	 * @return the properties JavaBean class for this plugin's job
	 */
	@Override
    public Class getJobClass() {
		return RecipeJob.class;
	}

	/**
	 * Returns the type expected by this plugin's sample (simple) Returns null
	 * if the plugin does not have any user-customizable properties
	 * 
	 * @return the properties JavaBean class for this plugin's sample
	 */
	@Override
    public Class getSampleClass() {
		return Sample.class;
	}

	/**
	 * Abort current execution
	 */
	@Override
    public void abort() {
		super.abort();
	}

	/**
	 * Resets and prepares this JobPlugin for execution with the specified
	 * JobPipeline. This plugin should pay attention to properties Job,
	 * SourceFile, TargetFile, and Sample. All other properties will be null.
	 * 
	 * @param pipeline
	 *            the JobPipeline to reset
	 */
	@Override
    public void reset(JobPipeline pipeline) throws Exception {
		
		// let super do it's reset
		super.reset(pipeline);
		
		// a sample without a recipe takes the job's default recipe
		if (((Sample)pipeline.getSample()).getRecipe() == null) {
			((Sample)pipeline.getSample()).setRecipe(((RecipeJob)pipeline.getJob()).getDefaultRecipe());
		}

		// check for recipe
		if (((Sample)pipeline.getSample()).getRecipe() == null) { 
			// Only a null recipe is rejected here. The cast assumes the pipeline sample is a
			// Sample, as getSampleClass declares.
			throw new Exception("Recipe is required!");
		}
	}

	/**
	 * Returns successful processing queue indicator
	 * 
	 * @return <code>true</code> to show successful processing queue
	 */
	public boolean isTargetable() {
		return true;
	}


    /**
	 * Runs the sample's recipe in the given sample directory
	 * 
	 * @param sampleDir -
	 *            the sample directory to process
	 * @param pipeline -
	 *            the JobPipeline to use
	 * @param callback
	 *            -the completion handler to use when complete
	 * @return <code>true</code>, processing continues asynchronously
	 */
	public boolean doProcessSample(final File sampleDir, final JobPipeline pipeline, final CompletionHandler callback) throws Exception {

        RecipeJob recipeJob = (RecipeJob) pipeline.getJob();
        final Sample sample = (Sample) pipeline.getSample();
        
        // get the sample ready
        setSingleXtalSample(sampleDir);

        // run the recipe
        File recipeFile = sample.getAbsoluteRecipe();
        // The recipe name is resolved against the recipe directory at run time. It is null only
        // when the sample has no recipe name.
        if (recipeFile == null) {
        	throw new Exception("Recipe is required");
        }
        
        pipeline.setSampleStatus("Running recipe...");

        // create step wrapper
        final StepWrapper step = RecipeModule.loadRecipeInDefaultView(recipeFile);

        // expose exposure time and distance if the recipe uses them
        Double d = sample.getExposureTime();
        if (d != null) {
            // Keys are the literal placeholder text including "${...}". A null sample value puts
            // no entry.
            step.getRecipeVariables().put("${expTime}", d);
        }
        
        d = sample.getDistance();
        if (d != null) {
            step.getRecipeVariables().put("${distance}", d);
        }
        
        // expose the image name variable and add it to the recipe variables
        String imageName = sample.getImageName();
        String sampleName = pipeline.getSampleName();
        // The sample's image name wins and the pipeline sample name is the fallback. If both are
        // null or empty, no ${imageName} entry is set.
        if (imageName != null && imageName.length() > 0) {
            step.getRecipeVariables().put("${imageName}", imageName);
        } else if (sampleName != null && sampleName.length() > 0) {
            step.getRecipeVariables().put("${imageName}", sampleName);
        }

        // run it in a thread so we don't block
        new Thread("RecipePluginThread") {

            // The recipe runs on this background thread, and success is handed to the Swing event
            // thread. Any recipe exception is reported as a warning from this thread, not as a
            // failure.
            public void run() {
                try {
                    
                    // run the recipe
                    step.run();

                    // notify handler on success
                    SwingUtilities.invokeLater(new Runnable() {

                        public void run() {

                            // get the sample rank
                            try {
                                // A missing rank.txt leaves the rank unchanged, and other read or
                                // parse errors are only logged. Success is reported either way.
                                sample.setRank(new Integer(getRank(sampleDir)));
                            } catch (NumberFormatException e) {
                                Logger.getLogger(getClass()).warn("Unable to get rank: " + e.getMessage());
                            } catch (FileNotFoundException e) {
                                // silently fall through
                            } catch (IOException e) {
                                Logger.getLogger(getClass()).warn("Unable to get rank: " + e.getMessage());
                            }

                            // return gracefully
                            callback.returnSuccess();
                        }
                    });
                } catch (Exception e) {
                    callback.returnWarning(e.getMessage());
                }
            }
        }.start();

        // be asynchronous
        return true;
    }

	/**
	 * Only the first line is parsed as a decimal integer. An empty file gives a null line, and
	 * parseInt throws NumberFormatException, as it does for surrounding spaces.
	 */
	private int getRank(File sampleDir) throws NumberFormatException, IOException {
		File rankFile = new File(sampleDir, "rank.txt");
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(rankFile)));
		try {
			String line = reader.readLine();
			return Integer.parseInt(line);
		} finally {
			// Closing in finally releases the file even when parsing throws.
			reader.close();
		}
	}
    
    /**
     * Makes sampleDir the current single-crystal sample. It creates the sample file if missing and
     * adds "Images" and "Processing" directories when none are current.
     */
    private void setSingleXtalSample(File sampleDir) throws IOException {
        
        // make sure the directory exists and has an xtal file
        if (!SampleUtilities.sampleExists(sampleDir)) {
            rentarel.ssi.singlextal.sample.Sample tempSample = 
                new rentarel.ssi.singlextal.sample.Sample(sampleDir);
            tempSample.write();
        }
        
        // set the sample in the registered directories
        SampleDirectory dir = RegisteredSampleDirectories.instance().getSingleton();
        // The previous sample is saved before setSampleDirectory switches the shared singleton, so
        // its pending edits are written first.
        if (dir.getSample() != null && dir.getSample().isModified()) {
            dir.getSample().write();
        }
        dir.setSampleDirectory(sampleDir);
        
        rentarel.ssi.singlextal.sample.Sample sample = dir.getSample();
        ImageDirectory imageDirectory = sample.getCurrentImageDirectory();
        if (imageDirectory == null) {
            imageDirectory = sample.addImageDirectory(new File("Images"));
            sample.setCurrentImageDirectory(imageDirectory);
            imageDirectory.getAbsoluteDirectory().mkdirs();
        }
        imageDirectory.removeNonexistentImages();
        
        ProcessingDirectory processDirectory = sample.getCurrentProcessingDirectory();
        if (processDirectory == null) {
            // The processing directory is tied to the current image directory, so it must be set
            // up after that.
            processDirectory = sample.addProcessingDirectory(new File("Processing"), imageDirectory);
            sample.setCurrentProcessingDirectory(processDirectory);
            processDirectory.getAbsoluteDirectory().mkdirs();
        }
        // Written last so the new directories and current-directory choices are saved together.
        sample.write();
    }
}
