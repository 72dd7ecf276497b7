package rentarel.ssi.dtrek;

import java.beans.ExceptionListener;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedList;
import java.util.StringTokenizer;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rentarel.ssi.core.util.Sequence;
import rentarel.ssi.core.util.SequenceString;
import rentarel.ssi.corex.recipe.RecipeContext;
import rentarel.ssi.corex.recipe.RecipeVariables;
import rentarel.ssi.corex.recipe.StepContext;
import rentarel.ssi.corex.recipe.StepOverrides;
import rentarel.ssi.corex.recipe.StepWrapper;
import rentarel.ssi.corex.singlextal.FilesPreset;
import rentarel.ssi.corex.singlextal.ScanDescriptor;
import rentarel.ssi.corex.singlextal.ScanSet;
import rentarel.ssi.corex.singlextal.ScanTemplate;
import rentarel.ssi.jdtrektools.DtFormatException;
import rentarel.ssi.singlextal.StepUtilities;
import rentarel.ssi.singlextal.sample.ImageDirectory;
import rentarel.ssi.singlextal.sample.ProcessingDirectory;

/**
 * DtrekSteps that depend on image files and frame sequences extend from
 * ImageStep.
 */
public abstract class ImageStep extends DtrekStep {

	private FilesPreset preset;

	private SequenceString images;

	private ScanTemplate template;

	private final boolean imagesMustBeContiguous;

	private ImageDirectory imageDirectory;

	static {
		try {
			final PropertyDescriptor[] propDesc = Introspector.getBeanInfo(
					ImageStep.class).getPropertyDescriptors();
			for (int i = 0; i < propDesc.length; i++) {
				PropertyDescriptor pd = propDesc[i];
				if (pd.getName().equals("template")) {
					// Template and images are left out of XMLEncoder output. scansChanged rebuilds
					// them from the scan set once a processing directory is set.
					pd.setValue("transient", Boolean.TRUE);
				} else if (pd.getName().equals("images")) {
					pd.setValue("transient", Boolean.TRUE);
				}
			}
		} catch (IntrospectionException e) {
		}
	}
	
	/**
	 * The main method is ONLY for testing the serialization.
	 */
	public static void main(String[] args) throws IntrospectionException {
		ScanTemplate scanTemplate1 = ScanTemplate
				.createFromTemplate("C:/Data/CCD_AFC8/Cytidine/cytidine????.img");
		ScanDescriptor scan1 = new ScanDescriptor(scanTemplate1, 1, 20);
		ScanSet scans = new ScanSet();
		scans.add(scan1);
		ImageDirectory imageDirectory = new ImageDirectory(
				"C:/Data/CCD_AFC8/Cytidine", scans);
		ProcessingDirectory pd = new ProcessingDirectory(new File("C:/"),
				imageDirectory);

		ImageStep step = new TestStep();

		step.setProcessingDirectory(pd);

		FilesPreset.FirstNFiles files = new FilesPreset.FirstNFiles(18);
		files.setNumFiles(12);
		step.setPreset(files);
		step.setImages(scan1.getSequenceString());
		step.setTemplate(scanTemplate1);

		RecipeVariables globals = new RecipeVariables();
		RecipeContext context = new RecipeContext(globals);
		StepContext stepContext = new StepContext(context, new StepOverrides(
				globals));

		StepWrapper sw = new StepWrapper(step, stepContext);
		
		step.setTemplate(scanTemplate1);

		XMLEncoder xmlEncoder = new XMLEncoder(System.out);
		xmlEncoder.setExceptionListener(new ExceptionListener() {
			public void exceptionThrown(Exception e) {
				e.printStackTrace();
			}
		});
		xmlEncoder.writeObject(sw);
		xmlEncoder.flush();
		xmlEncoder.close();

		System.exit(0);
	}
	

	/**
	 * Creates the step with all files preset, no images and an empty template.
	 * 
	 * @param imagesMustBeContiguous
	 *            if the images for this step must be contiguous; if so only
	 *            the first sequence of the chosen images is kept.
	 */
	protected ImageStep(String id, boolean imagesMustBeContiguous) {
		super(id);
		this.preset = new FilesPreset.AllFiles();
		// Empty images make run call scansChanged to fill them before the header is updated.
		this.images = new SequenceString("");
		this.template = ScanTemplate.createFromFilename("");
		this.imagesMustBeContiguous = imagesMustBeContiguous;
	}

	/**
	 * Creates the step with the images given as "-seq start end" arguments.
	 * 
	 * @param imagesMustBeContiguous
	 *            if the images for this step must be contiguous.
	 */
	protected ImageStep(String id, String[] images, boolean imagesMustBeContiguous) {
		this(id, imagesMustBeContiguous);
		setImages(getImages(images));
	}

	protected SequenceString getCustomImages() {
		// The custom command is split on whitespace, and only its "-seq start end" groups are
		// used.
		StringTokenizer st = new StringTokenizer(getCustomCommand());
		String[] commands = new String[st.countTokens()];
		int i = 0;
		while (st.hasMoreTokens()) {
			commands[i] = st.nextToken();
			i++;
		}
		return getImages(commands);
	}

	private SequenceString getImages(String[] array) {
		LinkedList seqList = new LinkedList();
		for (int i = 0; i < array.length; ++i) {
			if (array[i].equals("-seq")) {
				// Each "-seq" consumes the next two tokens as start and end, so "-seq 1 3" becomes
				// the Sequence "1-3". A "-seq" without two following tokens throws
				// ArrayIndexOutOfBoundsException.
				String seqString = array[++i] + "-" + array[++i];
				seqList.add(new Sequence(seqString));
			}
		}
		return new SequenceString((Sequence[]) seqList
				.toArray(new Sequence[seqList.size()]));
	}

	private ScanTemplate getDefaultTemplate(ProcessingDirectory pd) {
		ScanTemplate ret = ScanTemplate.createFromFilename("");
		ImageDirectory id = getImageDirectory(pd);
		if (id != null) {
			ret = getDefaultTemplate(id);
		}
		return ret;
	}

	public abstract ScanTemplate getDefaultTemplate(ImageDirectory id);

	public void run() {
		// Custom commands skip the image checks and the header update, and their text runs as
		// written.
		if (!isCustom()) {
			if (getProcessingDirectory() == null) {
				throw new RuntimeException("No sample is available");
			}
			if (imageDirectory == null
					|| imageDirectory.getScans().size() == 0) {
				throw new RuntimeException("There are no images to find on");
			}
			// If the template and the images are
			// the initial or are cleared, update them.
			if (template == null || this.images.isEmpty()) {
				scansChanged();
			}
			try {
				// The header must carry the current template and images before super.run starts
				// the d*TREK script.
				updateHeaderScanTemplate();
			} catch (FileNotFoundException e) {
				// run cannot throw checked exceptions, so they are wrapped with their message and
				// cause kept.
				throw new RuntimeException(e.getMessage(), e);
			} catch (IOException e) {
				throw new RuntimeException(e.getMessage(), e);
			} catch (DtFormatException e) {
				throw new RuntimeException(e.getMessage(), e);
			}
		}
		super.run();

	}

	protected void updateHeaderScanTemplate()
			throws FileNotFoundException, IOException, DtFormatException {
		ScanTemplate resolvedTemplate = getResolvedTemplate();
		DtrekUtilities.updateHeaderScanTemplate(this, images, resolvedTemplate);
	}

	private final ChangeListener scanSetListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			scansChanged();
		}
	};

	private void scansChanged() {
		// Events stay queued while template and images change together, so listeners never see a
		// template paired with stale images.
		this.setPropertyChangeEventsQueued(true);

		if (imageDirectory != null) {
			ScanSet scs = imageDirectory.getScans();
			// The template is reset when the scan set no longer contains it, or when a subclass
			// asks for a reset on every change.
			if (!scs.containsTemplate(template)
					|| alwaysUpdateTemplateOnFileSetChange()) {
				// Ensure the template is in there and choose a good default.
				setTemplate(getDefaultTemplate(getProcessingDirectory()));
			}

			// Without a preset, keep the current images found in the scan
			// set; otherwise, or if none remain, take them from the preset.
			SequenceString toSet;
			if (preset == null) {
				// Without a preset, keep only those current images that still exist for the
				// template in the scan set.
				toSet = images.intersection(scs.getSequenceString(template));
			} else {
				// With a preset, images are always recomputed from it.
				toSet = new SequenceString("");
			}
			if (toSet.count() == 0) {
				FilesPreset fp = preset;
				if (fp == null) {
					// If no images remain, fall back to all files of the template.
					fp = new FilesPreset.AllFiles();
				}
				toSet = fp.getSequenceString(scs, template);
			}
			// Ensure that the images are contiguous if needed
			if (imagesMustBeContiguous) {
				Sequence[] seqArray = toSet.toArray();
				if (seqArray.length > 1) {
					// Only the first sequence is kept, so "1-5,8-10" becomes "1-5".
					toSet = new SequenceString(seqArray[0].toString());
				}
			}
			setImages(toSet);
		}
		this.setPropertyChangeEventsQueued(false);
	}

	public ImageDirectory getImageDirectory() {
		return getImageDirectory(getProcessingDirectory());
	}

	private ImageDirectory getImageDirectory(ProcessingDirectory pd) {
		ImageDirectory ret = null;
		if (pd != null) {
			ret = pd.getImageDirectory();
		}
		return ret;
	}

	/**
	 * Whether the template is reset to the default whenever the scan set of
	 * the ImageDirectory changes, even if it still contains the template.
	 * 
	 * @return true to always reset the template on a scan set change
	 */
	protected boolean alwaysUpdateTemplateOnFileSetChange() {
		return false;
	}

	public ScanTemplate getTemplate() {
		return template;
	}

	/**
	 * @return the template, made absolute against the image directory if
	 *         there is one.
	 */
	public ScanTemplate getResolvedTemplate() {
		ScanTemplate temp = template;
		if (imageDirectory != null) {
			// The assertion is checked only with assertions enabled. Otherwise a template from
			// another directory is still made absolute here.
			assert imageDirectory.containsTemplate(template);
			temp = temp.deriveAbsolute(imageDirectory.getAbsoluteDirectory());
		}
		return temp;
	}

	public SequenceString getImages() {
		return images;
	}

	public FilesPreset getPreset() {
		return preset;
	}

	public void setProcessingDirectory(ProcessingDirectory pd) {
		// The listener moves from the old scan set to the new one, so only the current directory's
		// scans trigger scansChanged.
		if (imageDirectory != null) {
			imageDirectory.getScans().removeChangeListener(scanSetListener);
		}
		imageDirectory = getImageDirectory(pd);
		if (imageDirectory != null) {
			imageDirectory.getScans().addChangeListener(scanSetListener);
		}
		// The header event from super and the template and images events from scansChanged are
		// queued across both calls.
		this.setPropertyChangeEventsQueued(true);
		super.setProcessingDirectory(pd);
		scansChanged();
		this.setPropertyChangeEventsQueued(false);
	}

	public void setTemplate(ScanTemplate template) {
		ScanTemplate oldValue = this.template;
		this.template = template;
		firePropertyChange("template", oldValue, template);
	}

	public void setPreset(FilesPreset fp) {
		FilesPreset oldValue = this.preset;
		this.preset = fp;
		firePropertyChange("preset", oldValue, fp);
	}

	public void setImages(SequenceString seqString) {
		SequenceString oldValue = images;
		images = seqString;
		firePropertyChange("images", oldValue, images);
	}

	/**
	 * A very simple step for testing.
	 */
	static public class TestStep extends ImageStep {

		public TestStep() {
			super("Test", true);
		}

		protected File getDefaultHeader() {
			return new File("Test.head");
		}

		public ScanTemplate getDefaultTemplate(ImageDirectory id) {
			return StepUtilities.getFirstScreenTemplate(id);
		}

		protected String getRunScript() {
			return "Test";
		}
	}
}
