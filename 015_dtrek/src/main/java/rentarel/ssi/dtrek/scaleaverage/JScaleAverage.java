/*
 * Assembles the scale-and-average step's editor: a reflection file list on the main panel and six
 * sub-panels on the advanced panel, each handed the same ScaleAverage step by setStep. Every
 * sub-panel's warning support is folded into this panel's, so their validation warnings surface
 * together. Choosing a file writes it to the step through reflnChanged, and a finished process
 * refreshes the file list. setEnabled pushes the state down to each child, since Swing does not
 * cascade it through a container's children.
 */
package rentarel.ssi.dtrek.scaleaverage;

import java.io.File;

import javax.swing.BorderFactory;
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
import rentarel.ssi.dtrek.swing.SwingUtils;

public class JScaleAverage extends JDtrekStep implements DtrekListener
{
	private ScaleAverage scaleAverage;
	private final MutableDirectory dir;
	private final MutableFile reflnFile;
	private final JFileList reflns;
	private final JErrorModel errorModel;
	private final JScalingModel scalingModel;
	private final JOutput output;
	private final JRejectBefore rejectBefore;
	private final JRejectAfter rejectAfter;
	private final JRebatch rebatch;

	public JScaleAverage()
	{
		dir = new MutableDirectory();

		errorModel = new JErrorModel();
		warningSupport.addComposite(errorModel.getWarningSupport());
		scalingModel = new JScalingModel();
		warningSupport.addComposite(scalingModel.getWarningSupport());
		output = new JOutput();
		warningSupport.addComposite(output.getWarningSupport());
		rejectBefore = new JRejectBefore();
		warningSupport.addComposite(rejectBefore.getWarningSupport());
		rejectAfter = new JRejectAfter();
		warningSupport.addComposite(rejectAfter.getWarningSupport());
		rebatch = new JRebatch();
		warningSupport.addComposite(rebatch.getWarningSupport());

		//--- Reflection file

		reflnFile = new MutableFile();
		// The list is bound to dir, so it follows whatever processing directory
		// processingDirectoryChanged copies in.
		reflns = JFileList.createRefln(reflnFile, dir);
		reflns.setBorder(BorderFactory.createTitledBorder("Reflection file:"));
		reflnFile.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				reflnChanged();
			}
		});
		reflnChanged();

		customPanel.setLayout(new TableLayout(new double[][]
			{
				{0, TableLayout.FILL, 0},
				{0, TableLayout.PREFERRED, 4, TableLayout.PREFERRED, 0}
			}));
		customPanel.add(reflns, "1 1 f f");

		//--- Advanced panel

		SwingUtils.setBorder(errorModel, "Error model");
		SwingUtils.setBorder(scalingModel, "Scaling model");
		SwingUtils.setBorder(output, "Output");
		SwingUtils.setBorder(rejectBefore, "Reject before");
		SwingUtils.setBorder(rejectAfter, "Reject after");
		SwingUtils.setBorder(rebatch, "Rebatch");

		// Two relative columns each take half the width left after the 5-pixel gap, over three
		// rows of preferred height.
		advPanel.setLayout(new TableLayout(new double[][]
			{
				{0, 0.5, 5, 0.5, 0},
				{0, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 0}
			}));
		advPanel.add(errorModel, "1 1 f f");
		advPanel.add(rejectBefore, "3 1 f f");
		advPanel.add(scalingModel, "1 3 f f");
		advPanel.add(rejectAfter, "3 3 f f");
		advPanel.add(rebatch, "1 5 f f");
		advPanel.add(output, "3 5 f f");

		// Registers for process events so processFinished can refresh the reflection list.
		DtrekStep.PROXY.addDtrekListenerWeak(this);
	}

	protected void setStep(DtrekStep step)
	{
		scaleAverage = (ScaleAverage)step;

		// Runs before the file is set so dir already names the step's directory when the list
		// shows the selected file; scaleAverage must be assigned first since the file's change
		// listener may call reflnChanged, which writes to it.
		processingDirectoryChanged();
		reflnFile.set(scaleAverage.getReflectionFile());
		errorModel.setStep(scaleAverage);
		scalingModel.setStep(scaleAverage);
		output.setStep(scaleAverage);
		rejectBefore.setStep(scaleAverage);
		rejectAfter.setStep(scaleAverage);
		rebatch.setStep(scaleAverage);
	}

	private void reflnChanged()
	{
		// Only a non-null file is written, so clearing the selection leaves the step's reflection
		// file unchanged.
		File file = reflnFile.get();
		if (file != null)
			scaleAverage.setReflectionFile(file);
	}

	protected void processingDirectoryChanged()
	{
		super.processingDirectoryChanged();

		// With no processing directory, dir keeps its previous value.
		if (scaleAverage.getProcessingDirectory() != null)
		{
			dir.set(scaleAverage.getProcessingDirectory().getAbsoluteDirectory());
		}
	}

	public final void processStarted(final DtrekEvent e) { }

	public final void processFinished(final DtrekEvent e)
	{
		// Refreshes so files produced by the finished process can appear in the list.
		reflns.refresh();
	}

	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		reflns.setEnabled(enabled);
		errorModel.setEnabled(enabled);
		scalingModel.setEnabled(enabled);
		output.setEnabled(enabled);
		rejectBefore.setEnabled(enabled);
		rejectAfter.setEnabled(enabled);
		rebatch.setEnabled(enabled);
	}
}
