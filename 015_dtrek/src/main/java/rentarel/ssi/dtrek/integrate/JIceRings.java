/*
 * Lists the ice rings of an Integrate step in a table and lets the user delete or edit them.
 * setStep builds a fresh table model over the step. The Delete key removes the selected ring from
 * the step, and Edit opens a modal image viewer with an ice ring tool. The image shown is the
 * first one of the step's first image sequence, or a user-chosen .img or .osc file when that image
 * is absent.
 */
package rentarel.ssi.dtrek.integrate;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

import rentarel.ssi.core.swing.JValidatingPanel;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.core.util.FileFilter;
import rentarel.ssi.core.util.Sequence;
import rentarel.ssi.corex.singlextal.ScanTemplate;
import rentarel.ssi.image.ImageHelper;
import rentarel.ssi.image.SingleDisplay;

//------------------------------------------------------------------------------
class JIceRings extends JValidatingPanel {
	
	private IceRingTableModel model;
	private final JTable table = new JTable();
	private final JButton edit;
	
	private Integrate integrate;

	//------------------------------------------------------------------------------
	public JIceRings() {
		
		JScrollPane scrollPane = new JScrollPane(table);
		// A small preferred size keeps the panel compact instead of asking for the table's default
		// viewport size; the layout still stretches it across both columns.
		scrollPane.setPreferredSize(new Dimension(60, 60));
		
		table.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent ev) {
				if (ev.getKeyCode() == KeyEvent.VK_DELETE) {
					int row = table.getSelectedRow();
					if (row > -1) {
						// The selected view row is used directly as the ring index; no sorter is
						// set on the table, so view rows and model rows match.
						integrate.removeIceRing(row);
					}
				}
			}
		});

		edit = new JButton("Edit...");
		edit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				edit(); 
			}
		});
		
		setLayout(new TableLayout(new double[][] {
			{0, TableLayout.PREFERRED, 5, TableLayout.FILL, 0}, 
			{0, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 0},
		}));
		add(scrollPane, "1 1 3 1");
		add(edit, "3 3 r c");
	}

	//------------------------------------------------------------------------------
	protected void setStep(Integrate integrate) {
		this.integrate = integrate;
		// A new model is built for each step, so the table always reads the step now being edited.
		model = new IceRingTableModel(integrate);
		table.setModel(model);
	}
	
	//------------------------------------------------------------------------------
	private void edit() {
		Frame parent = (Frame) SwingUtilities.getAncestorOfClass(Frame.class, this);
		JDialog diag = new JDialog(parent, "ImageViewer [Ice Rings Tool]", true);
		final SingleDisplay tool = new SingleDisplay();
		final ImageHelper helper = tool.getHelper();
		final IceRingsImageTool iceRings = new IceRingsImageTool(integrate);
		// On each state change of the display the tool is removed and added again, so it is not
		// registered twice, and its mode is requested again.
		helper.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				helper.removeTool(iceRings);
				helper.addTool(iceRings);
				helper.requestMode(iceRings, false);
			}
		});
		diag.getContentPane().add(tool);

		ScanTemplate resolvedTemplate = integrate.getResolvedTemplate();
		Sequence[] sequences = integrate.getImages().toArray();
		File file = null;
		// This tries the first image of the first sequence, built from the resolved scan template.
		if (sequences != null && sequences.length > 0) {
			file = resolvedTemplate.buildFile(sequences[0].start());
		}
		if (file == null || !file.exists()) { // need to get user to choose one.
			file = chooseImage(parent, integrate.getProcessingDirectory().getImageDirectory().getAbsoluteDirectory());
		}
		// If the chooser was cancelled (null) or the file does not exist, no viewer is shown.
		if (file != null && file.exists()) {
			showImage(parent, diag, tool, file);
		}		
	}

	//------------------------------------------------------------------------------
	private void showImage(final Frame parent, final JDialog d, final SingleDisplay tool, final File file) {
		// The image is read on its own thread. Because the dialog is modal, setVisible then blocks
		// this thread, not the caller, until the dialog closes.
		new Thread("Opening image " + file) {
			public void run() {
				try {
					tool.display(file);
					d.pack();
					// Calling setSize after pack replaces the packed size with a fixed 800 by 600.
					d.setSize(800, 600);
					d.setLocationRelativeTo(parent);
					d.setVisible(true);
				} catch (IOException ex) {
					// On a read failure the error is shown and logged, and the dialog is never
					// made visible.
					JOptionPane.showMessageDialog(JIceRings.this, "Unable to open image: " + ex.getMessage(), "Ice Rings", JOptionPane.ERROR_MESSAGE);
					Logger.getLogger(getClass()).warn("Unable to read image " + file.toString(), ex);
				}
			}
		}.start();
	}
	
	//------------------------------------------------------------------------------
	private File chooseImage(Component parent, File fj) {
		JFileChooser jfc = new JFileChooser();
		FileFilter filter = new FileFilter();
		filter.addExtension("img");
		filter.addExtension("osc");
		filter.setDescription("diffraction images");
		jfc.setFileFilter(filter);
		jfc.setCurrentDirectory(fj);
		// Returns the chosen file, or null when the user cancels.
		if (jfc.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
			return jfc.getSelectedFile();
		} else {
			return null;
		}
	}
	
	//------------------------------------------------------------------------------
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		table.setEnabled(enabled);
		edit.setEnabled(enabled);
	}
}
