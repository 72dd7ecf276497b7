/*
 * Edits an ImageStep through a JImageChooser and a JFilesPreset. Chooser changes are copied into
 * the step, and the step's directory scans, template and images are loaded back into the chooser.
 * The updating flag stops that loading from being written back as a user change. setStep must run
 * before any listener fires, since every listener dereferences imageStep.
 */
package rentarel.ssi.dtrek.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.corex.singlextal.swing.JFilesPreset;
import rentarel.ssi.corex.singlextal.swing.imagechooser.JImageChooser;
import rentarel.ssi.dtrek.DtrekStep;
import rentarel.ssi.dtrek.ImageStep;
import rentarel.ssi.singlextal.sample.ImageDirectory;

public class JImageStep extends JDtrekStep {
	protected final JImageChooser imageChooser = new JImageChooser();
	private final JFilesPreset filesPresetChooser = new JFilesPreset();
	protected final JButton filesPresetButton;
	private ImageStep imageStep;
	private boolean updating = false;
	protected JImageStep() {
		// Registers the chooser's warning support with this panel's own.
		warningSupport.addComposite(imageChooser.getWarningSupport());
		
		imageChooser.addRefreshListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Refresh asks the step's image directory to update itself.
				imageStep.getImageDirectory().update();
			}
		});
		imageChooser.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent ce) {
				if (!updating) {
					updating = true;
					// The template is stored before the images, so an image selection rejected
					// with IllegalStateException still leaves the new template in place.
					imageStep.setTemplate(imageChooser.getSelectedTemplate());
					try {
						imageStep.setImages(imageChooser.getSelectedImages());
					}
					catch (IllegalStateException ex) {
						// ignored
					}
					updating = false;
				}
			}
		});
		filesPresetChooser.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent ce) {
				// Preset changes go to the step at once, even while the dialog is still open.
				imageStep.setPreset(filesPresetChooser.getFilesPreset());
			}
		});

		filesPresetButton = new JButton("Default images...");
		filesPresetButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				showImagesDefault();
			}
		});
	}

	private void showImagesDefault() {
		JPanel panel = new JPanel();
		panel.setLayout(new TableLayout(new double[][] {
				{ TableLayout.FILL },
				{ TableLayout.PREFERRED, 5, TableLayout.PREFERRED }
		}));
		panel.add(new JLabel("<html>Choose which images to default to when opening a new sample:</html>"), "0 0");
		// The same chooser instance is reused on every opening, so it keeps the preset loaded by
		// setStep.
		panel.add(filesPresetChooser, "0 2");

		JOptionPane.showMessageDialog(SwingUtilities.windowForComponent(filesPresetButton),
				panel,
				"Default Images",
				JOptionPane.PLAIN_MESSAGE,
				null);
	}

	protected void setStep(DtrekStep model) {
		imageStep = (ImageStep)model;

		setChooserModel();
		filesPresetChooser.setFilesPreset(imageStep.getPreset());
	}
	private void setChooserModel() {
		final ImageDirectory dir = imageStep.getImageDirectory();
		// updating is raised around the chooser setters so that the change events they fire are
		// not written back into the step.
		updating = true;
		if (dir != null)
			imageChooser.setScanSet(dir.getScans());
		else 
			imageChooser.setScanSet(null);
		imageChooser.setSelectedTemplate(imageStep.getTemplate());
		imageChooser.setSelectedImages(imageStep.getImages());
		updating = false;
	}
	protected void processingDirectoryChanged() {
		super.processingDirectoryChanged();
		setChooserModel();
	}
	public void setEnabled(boolean on) {
		super.setEnabled(on);
		imageChooser.setEnabled(on);
	}
}
