/*
 * Step editor for the Laue check. The custom panel holds the prompt option and a reflection file
 * list, and the advanced panel groups the extra, R-merge and reduction sub-panels. setStep loads a
 * LaueCheck into every control and each sub-panel, and from then on user edits flow back to the
 * step through listeners. The panel subscribes to process events from the shared step proxy and
 * rescans the file list when a process finishes.
 */
package rentarel.ssi.dtrek.laue;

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
import rentarel.ssi.dtrek.swing.SwingUtils;

public class JLaueCheck extends JDtrekStep implements DtrekListener {

	/** The step that is being displayed. */
	private LaueCheck laue;

	/** Interactive option. */
	private final JCheckBox prompt;

	/** The current directory choices. */
	private final MutableDirectory dir = new MutableDirectory();

	/** The model for the reflection file component. */
	private final MutableFile reflnFile;

	/** The reflection file component. */
	private final JFileList reflns;

	/** The unit cell reduction controls. */
	private final JReduction reduction = new JReduction();

	/** The R-merge controls. */
	private final JRmerge rmerge = new JRmerge();

	/** The extra controls. */
	private final JExtra extra = new JExtra();

	/**
	 * Creates a new Laue Check UI.
	 */
	public JLaueCheck() {
		// Each sub-panel's warning support is added as a composite of this panel's, so it takes in
		// the warnings from editors created inside the sub-panels.
		warningSupport.addComposite(reduction.getWarningSupport());
		warningSupport.addComposite(rmerge.getWarningSupport());
		warningSupport.addComposite(extra.getWarningSupport());
		prompt = new JCheckBox("Prompt");
		prompt.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				promptChanged();
			}
		});

		reflnFile = new MutableFile();
		reflns = JFileList.createRefln(reflnFile, dir);
		reflns.setBorder(BorderFactory.createTitledBorder("Reflection file:"));
		reflnFile.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent event) {
				reflnChanged();
			}
		});
		reflnChanged();
		SwingUtils.setBorder(reduction, "Unit cell reduction");
		SwingUtils.setBorder(rmerge, "R-merge");
		SwingUtils.setBorder(extra, "");
		customPanel.setLayout(new TableLayout(
				new double[][] { { 0.0, TableLayout.FILL, 0.0 },
				{ 0.0, TableLayout.PREFERRED, 4.0, TableLayout.FILL, 0.0 } }));
		customPanel.add(prompt, "1 1 l c");
		customPanel.add(reflns, "1 3 f f");
		advPanel.setLayout(new TableLayout(
				new double[][] { { 0.0, 0.5, 5.0, 0.5, 0.0 },
				{ 0.0, TableLayout.PREFERRED, 5.0, TableLayout.PREFERRED, 0.0 } }));
		advPanel.add(extra, "1 1 f f");
		advPanel.add(rmerge, "3 1 f f");
		advPanel.add(reduction, "1 3 f f");
		// Subscribes to process events from the shared step proxy; only processFinished acts on
		// them.
		DtrekStep.PROXY.addDtrekListenerWeak(this);
	}

	@Override
	protected void setStep(DtrekStep step) {
		laue = (LaueCheck) step;
		// Runs right after laue is assigned, because processingDirectoryChanged reads the step's
		// processing directory before the other controls are filled.
		processingDirectoryChanged();
		prompt.setSelected(laue.getPrompt());
		reflnFile.set(laue.getReflectionFile());
		reduction.setStep(laue);
		rmerge.setStep(laue);
		extra.setStep(laue);
	}

	private void promptChanged() {
		laue.setPrompt(prompt.isSelected());
	}

	/**
	 * Handles a change of the reflection file.
	 */
	private void reflnChanged() {
		// A null file from the model is not written to the step, so clearing the list leaves the
		// step's previous reflection file in place.
		File reflnFilePath = reflnFile.get();
		if (reflnFilePath != null) {
			laue.setReflectionFile(reflnFilePath);
		}
	}

	@Override
	protected void processingDirectoryChanged() {
		super.processingDirectoryChanged();
		// When the step has no processing directory, the directory choices keep their previous
		// value.
		if (laue.getProcessingDirectory() != null) {
			dir.set(laue.getProcessingDirectory().getAbsoluteDirectory());
		}
	}

	public final void processStarted(DtrekEvent event) {
	}

	public final void processFinished(DtrekEvent event) {
		// Rescans the reflection file list after any process ends, so files written by that run
		// show up.
		reflns.refresh();
	}
}
