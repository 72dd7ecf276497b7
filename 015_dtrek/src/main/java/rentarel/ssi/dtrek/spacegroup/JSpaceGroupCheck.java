/*
 * Editor panel for a space group check step. The custom area holds a Prompt checkbox and a
 * reflection-file list, and the advanced area holds the JAdvanced panel. Edits flow straight into
 * the current step: the checkbox calls setPrompt, and changes to the shared MutableFile call
 * setReflectionFile. setStep loads the step's values into the controls and points the file list at
 * the step's processing directory. The panel also listens to d*TREK processes and reloads the file
 * list each time one finishes.
 */
package rentarel.ssi.dtrek.spacegroup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.core.util.MutableDirectory;
import rentarel.ssi.core.util.MutableFile;
import rentarel.ssi.dtrek.DtrekEvent;
import rentarel.ssi.dtrek.DtrekListener;
import rentarel.ssi.dtrek.DtrekStep;
import rentarel.ssi.dtrek.swing.JDtrekStep;
import rentarel.ssi.dtrek.swing.JFileList;

/**
 * Edit panel for {@link rentarel.ssi.dtrek.spacegroup.SpaceGroupCheck SpaceGroupCheck}.
 * 
 */
public class JSpaceGroupCheck extends JDtrekStep implements DtrekListener
{
	// GUI 
	private final JAdvanced reduction;
	private final JCheckBox prompt;
	private final JFileList reflns;

	// Data
	private SpaceGroupCheck sg;
	/**
	 * Shared with the file list as the folder it lists; processingDirectoryChanged keeps it set to
	 * the step's processing directory.
	 */
	private final MutableDirectory dir = new MutableDirectory();
	/**
	 * Holds the file chosen in the list, and its change listener pushes that choice into the step.
	 */
	private final MutableFile reflnFile;
	
	/**
	 * Constructor.
	 */
	public JSpaceGroupCheck()
	{
		super();
		this.reduction = new JAdvanced();
		// Folds the advanced panel's warnings into this panel's, so a tolerance problem counts for
		// the whole editor.
		warningSupport.addComposite(reduction.getWarningSupport());
		
		this.prompt = new JCheckBox("Prompt");
		prompt.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				promptChanged();
			}
		});
		
		this.reflnFile = new MutableFile();
		this.reflns = JFileList.createRefln(reflnFile, dir);
		reflns.setBorder(BorderFactory.createTitledBorder("Reflection file:"));
		reflnFile.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent event)
			{
				reflnChanged();
			}
		});

		// Initialize data
		reflnChanged();
		
		// GUI
		customPanel.setLayout(new TableLayout(new double[][] {
				{0.0, TableLayout.FILL, 0.0},
				{0.0, TableLayout.PREFERRED, 4.0,  TableLayout.FILL, 0.0}
				}));
		customPanel.add(prompt, "1 1 l c");
		customPanel.add(reflns, "1 3 f f");
		advPanel.setLayout(new TableLayout(new double[][] {{0.0, TableLayout.FILL, 0.0},
				{0.0, TableLayout.FILL, 0.0}}));
		advPanel.add(reduction, "1 1 f c");
		
		// Listeners
		DtrekStep.PROXY.addDtrekListenerWeak(this);
	}
	
	/**
	 * @see rentarel.ssi.dtrek.swing.JDtrekStep#setStep(rentarel.ssi.dtrek.DtrekStep)
	 */
	protected void setStep(DtrekStep step)
	{
		// The cast requires the given step to be a SpaceGroupCheck. The directory is updated
		// first, so the list already points at the step's processing directory when the file is
		// set.
		this.sg = (SpaceGroupCheck)step;
		processingDirectoryChanged();
		
		prompt.setSelected(sg.getPrompt());
		reflnFile.set(sg.getReflectionFile());
		
		// Gives the same step to the advanced panel, so centricity and tolerance edits go to it.
		reduction.setStep(sg);
	}
	

	private void promptChanged()
	{
		this.sg.setPrompt(prompt.isSelected());
	}
	
	private void reflnChanged()
	{
		File refln = reflnFile.get();
		// A null file, meaning nothing is chosen, leaves the step's reflection file as it was.
		if (refln != null)
		{
			sg.setReflectionFile(refln);
		}
	}

	/**
	 * @see rentarel.ssi.dtrek.swing.JDtrekStep#processingDirectoryChanged()
	 */
	protected void processingDirectoryChanged()
	{
		super.processingDirectoryChanged();
		// With no processing directory, the list keeps its previous folder.
		if (sg.getProcessingDirectory() != null)
		{
			// Update files
			dir.set(sg.getProcessingDirectory().getAbsoluteDirectory());
		}
	}
	
	/**
	 * Nothing needs doing when a process starts; only completion matters here.
	 */
	public final void processStarted(DtrekEvent event)
	{
	}

	public final void processFinished(DtrekEvent event)
	{
		// Re-reads the listing after a run, so it matches the files now on disk.
		reflns.refresh();
	}
}
