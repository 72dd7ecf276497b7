/*
 * Edits the mask file path of an Integrate step and warns when the path is empty or names a file
 * that does not exist. Two listeners, one on the property editor and one on the step's "mask"
 * property, both rerun updateWarnings, so setStep must install the step and its
 * StepPropertySupport before anything changes. Browse lets the user pick a file. Create opens a
 * modal image viewer with a Mask tool over a scan image, and its Apply button saves the mask and
 * writes the saved file back into the step through the same property support.
 */
package rentarel.ssi.dtrek.integrate;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.IntrospectionException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyEditor;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

import rentarel.ssi.core.swing.JSmartDialog;
import rentarel.ssi.core.swing.JValidatingPanel;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.core.swing.WarningSupport;
import rentarel.ssi.core.util.FileFilter;
import rentarel.ssi.core.util.PathResolver;
import rentarel.ssi.core.util.Sequence;
import rentarel.ssi.corex.recipe.StepPropertySupport;
import rentarel.ssi.corex.recipe.swing.StepPropertyEditorFactory;
import rentarel.ssi.corex.singlextal.ScanTemplate;
import rentarel.ssi.image.ImageHelper;
import rentarel.ssi.image.SingleDisplay;
import rentarel.ssi.image.tools.mask.Mask;
import rentarel.ssi.jdtrektools.DtFormatException;

//------------------------------------------------------------------------------
public class JMask extends JValidatingPanel {

	private static final Logger LOGGER = Logger.getLogger(JMask.class);
	
	private Integrate integrate;
	private final JButton browse;
	private final JButton create;
	private final JButton warningPanelCreate;
	
	private final PropertyEditor mask
		= StepPropertyEditorFactory.createComponent("mask", warningSupport);
	private final Component maskComponent = mask.getCustomEditor();

	private StepPropertySupport stepPropertySupport;
	
	/**
	 * This listener is kept in a field so setStep can detach it from the previous step's property
	 * support before attaching it to the new one.
	 */
	private final PropertyChangeListener pcl = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			updateWarnings();
		}
	};
	
	//------------------------------------------------------------------------------
	public JMask() {
		// Edits made in the editor reach updateWarnings through this listener; changes made on the
		// step itself arrive through pcl.
		mask.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				updateWarnings();
			}
		});

		browse = new JButton("Browse...");
		browse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				browse();
			}
		});
		create = new JButton("Create...");
		create.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				create();
			}
		});
		// A second Create button is needed because a Swing component can have only one parent:
		// this one goes in the warning panel, while create stays in the main row.
		warningPanelCreate = new JButton("Create...");
		warningPanelCreate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				create();
			}
		});
		
		// One row with four parts: the label, the editor filling the spare width, then Browse and
		// Create at their preferred widths.
		setLayout(new TableLayout(new double[][] {
				{5, TableLayout.PREFERRED, 5, TableLayout.FILL, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5}, 
				{5, TableLayout.PREFERRED, 5},
		}));
		add(new JLabel("Mask file:"), "1 1 l c");
		add(maskComponent, "3 1 f c");
		add(browse, "5 1 c c");
		add(create, "7 1 c c");
	}

	//------------------------------------------------------------------------------
	protected void setStep(Integrate integrate) {
		if (stepPropertySupport != null) {
			// Without this, changes to the old step would keep triggering warnings against the new
			// step.
			stepPropertySupport.removePropertyChangeListener(pcl);
		}
		
		this.integrate = integrate;
		
		try {
			// An IntrospectionException means the step has no usable "mask" property, and it is
			// rethrown unchecked.
			stepPropertySupport = new StepPropertySupport("mask", integrate);
			stepPropertySupport.addPropertyChangeListener(pcl);
		} catch (IntrospectionException ex) {
			throw new RuntimeException(ex);
		}
		
		// This is done last: if the editor reports the new value as a change, updateWarnings runs
		// and needs integrate and the new property support already in place.
		mask.setValue(integrate);
	}
	
	//------------------------------------------------------------------------------
	private void updateWarnings() {
		try {
			File mf = new File(stepPropertySupport.read().toString()); // a variable override reads as its text
			if (StepPropertySupport.containsVariables(mf.toString())) {
				// The path is resolved so the existence checks below test a real path instead of
				// one holding variables.
				mf = PathResolver.resolve(mf);
			}
			// The old warning is cleared first, so the component carries at most this run's
			// warning, or none once the path is valid.
			warningSupport.remove(maskComponent);
			
			String msg = null;
			
			File processingDirectory = null;
			if (integrate.getProcessingDirectory() != null) {
				// the processing directory may not be set yet
				processingDirectory = integrate.getProcessingDirectory().getAbsoluteDirectory();
			}
			
			// An empty path gets a recommendation, and an absolute path must exist. A relative
			// path is checked under the processing directory, e.g. "masks/a.mask" with /data/run
			// checks /data/run/masks/a.mask. With no processing directory, a relative path gets no
			// warning.
			if (mf.toString().equals("")) {
				msg = "It is recommended to use a mask file";
			} else if (mf.isAbsolute()) {
				if (!mf.exists()) {
					msg = "Mask file " + mf + " does not exist";
				}
			} else {
				if (processingDirectory != null && !new File(processingDirectory, mf.toString()).exists()) {
					msg = "Mask file " + mf + " does not exist";
				}
			}
			
			if (msg != null) {
				final JLabel label = new JLabel(msg);
				final String msgf = msg;
				// The panel's toString returns the message, so printing the warning component
				// shows its text.
				final JPanel panel = new JPanel() {
					public String toString() {
						return msgf;
					}
				};
				panel.add(label);
				panel.add(warningPanelCreate);
				warningSupport.putWarning(maskComponent, new WarningSupport.ComponentFactory() {
					public Component createComponent() {
						return panel;
					}
				}, msg);

			}
		} catch (Exception e) {
			// Any failure in reading or resolving the property becomes an unchecked exception.
			throw new RuntimeException(e);
		}
	}
	
	//------------------------------------------------------------------------------
	private void create() {
		final Frame parent = (Frame)SwingUtilities.getAncestorOfClass(Frame.class, this);
		// The mask and its image are found through the processing directory, so a sample must be
		// open.
		if (integrate.getProcessingDirectory() == null) {
			JOptionPane.showMessageDialog(this, "No sample is currently open");
			return;
		}

		final JSmartDialog diag = new JSmartDialog(parent, "ImageViewer [Mask Tool]");
		diag.setModal(true);
		// With closing disabled, the dialog only goes away through Apply, after a save, or through
		// Cancel.
		diag.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		final SingleDisplay tool = new SingleDisplay();
		tool.setToolBarVisible(true);
		tool.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		
		File mf;
		try {
			mf = new File(stepPropertySupport.read().toString());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// The default is beam.mask in the processing directory. A set path has its variables
		// resolved first. Its parent, if any, becomes the directory (a relative one under the
		// processing directory) and its name the file, so "masks/a.mask" gives "masks" under the
		// processing directory and "a.mask".
		File absParent = integrate.getProcessingDirectory().getAbsoluteDirectory();
		File maskFile = new File("beam.mask");
		if (!mf.toString().equals("")) {
			if (StepPropertySupport.containsVariables(mf.toString())) {
				mf = PathResolver.resolve(mf);
			}
			if (mf.getParentFile() != null) {
				// An absolute path keeps its own parent, so "/data/masks/a.mask" gives
				// "/data/masks" and "a.mask"; a bare name such as "a.mask" keeps the processing
				// directory.
				absParent = mf.isAbsolute() ? mf.getParentFile() : new File(absParent, mf.getParent());
			}
			maskFile = new File(mf.getName());
		}	
		
		final ImageHelper helper = tool.getHelper(); 
		final Mask mask = new Mask(absParent, maskFile);
		// The mask tool is re-added on each display state change, so it stays registered once and
		// stays the active mode.
		helper.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				helper.removeTool(mask);
				helper.addTool(mask);
				helper.requestMode(mask, false);
			}
		});

		final JButton apply = new JButton("Apply mask and save");
		final JButton cancel = new JButton("Cancel");
		
		apply.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The absolute save path is the one tested for an existing file before the user is
				// asked whether to overwrite it.
				File f = mask.getSaveFileAbsolute();
				if (f.exists()) {
					int res = JOptionPane.showOptionDialog(SwingUtilities.windowForComponent(JMask.this), 
							f + " exists.  Overwrite?", "Title", JOptionPane.YES_NO_OPTION, 
							JOptionPane.WARNING_MESSAGE, null, 
							new Object[] {"Overwrite", "Cancel"}, "Cancel");
					// Any result but index 0, the "Overwrite" option, leaves the tool dialog open
					// without saving.
					if (res != 0) {
						return;
					}
				}
				save(mask);
				diag.dispose();
			}
		});
		
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				diag.dispose();
			}
		});
		
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(apply);
		buttonPanel.add(cancel);
		

		// The image is the first one of the first sequence, or one the user picks; when neither
		// gives an existing file, no dialog appears.
		ScanTemplate resolvedTemplate = integrate.getResolvedTemplate();
		Sequence[] sequences = integrate.getImages().toArray();
		File file = null;
		if (sequences != null && sequences.length > 0) {
			file = resolvedTemplate.buildFile(sequences[0].start());
		}
		if (file == null || !file.exists()) { // need to get user to choose one.
			file = chooseImage(parent, integrate.getProcessingDirectory().getImageDirectory().getAbsoluteDirectory());
		}
		
		if (file != null && file.exists()) {
			try {
				tool.display(file);
				JPanel panel = new JPanel(new BorderLayout());
				panel.add(tool);
				panel.add(buttonPanel, BorderLayout.SOUTH);
				// The content pane is only built after the image has loaded, so a read failure
				// leaves the dialog unshown.
				diag.setContentPane(panel);
				diag.pack();
				// The fixed 935 by 700 replaces the packed size.
				diag.setSize(935, 700);
				diag.setLocationRelativeTo(parent);
				// The dialog is modal, so this call blocks until Apply or Cancel disposes it.
				diag.setVisible(true);
			} catch (IOException ex) {
				JOptionPane.showMessageDialog(this, "Unable to open image: " + ex.getMessage(), "Mask", JOptionPane.ERROR_MESSAGE);
				LOGGER.warn("Unable to read image " + file.toString(), ex);
			}
		}
	}

	//------------------------------------------------------------------------------
	private void browse() {
		JFileChooser jfc = new JFileChooser();
		FileFilter filter = new FileFilter();
		filter.addExtension("img");
		filter.addExtension("osc");
		filter.setDescription("diffraction images");
		jfc.setFileFilter(filter);
		filter = new FileFilter();
		filter.addExtension("mask");
		filter.setDescription("mask files");
		// Each setFileFilter call replaces the active filter, so the mask filter is in effect when
		// the chooser opens.
		jfc.setFileFilter(filter);
		// Without a processing directory the chooser starts in its default directory.
		if (integrate.getProcessingDirectory() != null) {
			jfc.setCurrentDirectory(integrate.getProcessingDirectory().getAbsoluteDirectory());
		}
		if (jfc.showOpenDialog(SwingUtilities.windowForComponent(this)) == JFileChooser.APPROVE_OPTION) {
			File file = jfc.getSelectedFile();

			// The chosen file goes straight into the step as its mask.
			integrate.setMask(file);
		}
	}

	//------------------------------------------------------------------------------
	private void save(Mask mask) {
		
		Window parent = SwingUtilities.windowForComponent(this);
		try {
			// The mask file is written before the step is updated, so a failed write leaves the
			// step's mask property unchanged.
			mask.applyAndSave();
			File saveFile = mask.getSaveFile();
			// getSaveFile is stored in the step property, and the editor is then refreshed from
			// the step so it shows the new value.
			stepPropertySupport.write(saveFile);
			this.mask.setValue(integrate);
			JOptionPane.showMessageDialog(parent, saveFile + " saved.");
			
		} catch (IOException ex) {
			JOptionPane.showMessageDialog(parent, "Unable to save image: " + ex.getMessage(), "Mask", JOptionPane.ERROR_MESSAGE);
			LOGGER.warn("Unable to save image", ex);
		} catch (DtFormatException ex) { // from saving the mask
			JOptionPane.showMessageDialog(parent, "Unable to save image: " + ex.getMessage(), "Mask", JOptionPane.ERROR_MESSAGE);
			LOGGER.warn("Unable to save image", ex);
		} catch (IllegalArgumentException e) {
			// This catch and the three below report the error like the two above, then throw
			// AssertionError when assertions are enabled.
			JOptionPane.showMessageDialog(parent, "Unable to save image: " + e.getMessage(), "Mask", JOptionPane.ERROR_MESSAGE);
			LOGGER.warn("Unable to save image", e);
			assert false;
		} catch (IllegalAccessException e) {
			JOptionPane.showMessageDialog(parent, "Unable to save image: " + e.getMessage(), "Mask", JOptionPane.ERROR_MESSAGE);
			LOGGER.warn("Unable to save image", e);
			assert false;
		} catch (InvocationTargetException e) {
			JOptionPane.showMessageDialog(parent, "Unable to save image: " + e.getMessage(), "Mask", JOptionPane.ERROR_MESSAGE);
			LOGGER.warn("Unable to save image", e);
			assert false;
		} catch (PropertyVetoException e) {
			JOptionPane.showMessageDialog(parent, "Unable to save image: " + e.getMessage(), "Mask", JOptionPane.ERROR_MESSAGE);
			LOGGER.warn("Unable to save image", e);
			assert false;
		}
	}
	
	//------------------------------------------------------------------------------
	private File chooseImage(Component parent, File startDir) {
		// Offers only .img and .osc files, starting in startDir. Returns null when cancelled.
		JFileChooser jfc = new JFileChooser();
		FileFilter filter = new FileFilter();
		filter.addExtension("img");
		filter.addExtension("osc");
		filter.setDescription("diffraction images");
		jfc.setFileFilter(filter);
		jfc.setCurrentDirectory(startDir);
		if (jfc.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
			return jfc.getSelectedFile();
		} else {
			return null;
		}
	}
}
