/*
 * Shows a d*TREK header in a filterable, editable table, with side tabs for crystal,
 * beam/wavelength and, when the header allows, goniometer settings. The static edit() method wraps
 * an editor in a dialog whose Close button and window close both go through close(). close()
 * offers to save if any property change was seen on the header. Saving copies the values of all
 * keys, or only the selected keys, from the in-memory header into one or more chosen files. An
 * existing file keeps its own other keys and the bytes that follow its header; a missing file is
 * created with a fresh header.
 */
package rentarel.ssi.dtheaderedit;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.prefs.Preferences;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.Logger;

import rentarel.ssi.core.PrefProfile;
import rentarel.ssi.core.WorkingDirectoryModule;
import rentarel.ssi.core.swing.JSmartDialog;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.core.swing.util.WindowUtilities;
import rentarel.ssi.core.util.FileFilter;
import rentarel.ssi.core.util.MutableFile;
import rentarel.ssi.corex.crystal.Crystal;
import rentarel.ssi.corex.instr.GonioConfig;
import rentarel.ssi.corex.instr.GonioType;
import rentarel.ssi.corex.singlextal.Scan;
import rentarel.ssi.corex.singlextal.ScanWorkspace;
import rentarel.ssi.corex.singlextal.swing.JGonioEditor;
import rentarel.ssi.jdtrektools.CrystalCodec;
import rentarel.ssi.jdtrektools.DtFormatException;
import rentarel.ssi.jdtrektools.DtHeader;
import rentarel.ssi.jdtrektools.ScanCodec;
import rentarel.ssi.jdtrektools.Source;
import rentarel.ssi.jdtrektools.Spatial;
import rentarel.ssi.jdtrektools.header.DtHeaderTableModel;
import rentarel.ssi.jdtrektools.swing.JCrystal;
import rentarel.ssi.jdtrektools.swing.JSource;
import rentarel.ssi.jdtrektools.swing.JSpatial;

public class DtHeaderEditor extends JPanel {
	private static final Logger LOGGER = Logger.getLogger(DtHeaderEditor.class);
	/**
	 * Shared by every editor: it is passed to each dialog and receives the last directory used in
	 * a save chooser.
	 */
	private static final Preferences prefs = PrefProfile.applicationRoot().node("DtHeaderEditor");
	/**
	 * Patterns offered in the filter box; the first shows every key, the others show only keys of
	 * one group. Because the box is editable, other patterns can be typed.
	 */
	private static final String[] FILTERS = { ".*", ".*DETECTOR.*", ".*GONIO.*", ".*NONUNF.*", ".*SPATIAL.*", ".*CRYSTAL.*", ".*SCAN.*", ".*SOURCE.*", ".*ROTATION.*" };
	private final File file;
	private final DtHeader header;
	
	private final JCrystal crystal;
	private final JSpatial spatial;
	private final JSource  source;
	private final JPanel editPane;
	private final JTable table;
	/**
	 * Not final because each filter change replaces it; writeSelected() maps selected rows to key
	 * names through whichever model is current.
	 */
	private DtHeaderTableModel model;
	private final JPanel buttonPanel;
	
	/**
	 * Set by any property change on the header and cleared after each successful write of every
	 * key; close() checks it before disposing the dialog.
	 */
	private boolean modified = false;
	
	public static Action createActionForHeader(File file, Component parent){
		return new OpenAction(file, null, parent);
	}
	
	public static Action createActionForDirectory(File file, Component parent){
		return createActionForDirectory(new MutableFile(file), parent);
	}
	
	public static Action createActionForDirectory(MutableFile directory, Component parent){
		return new OpenAction(null, directory, parent);
	}
	
	/**
	 * The MutableFile is updated on every workingDirectory change, so the returned action's
	 * chooser follows later changes of the working directory and not just its value at creation.
	 */
	public static Action createActionForWorkingDirectory(Component parent){
		final WorkingDirectoryModule wdm = WorkingDirectoryModule.getInstance();
		final MutableFile dir = new MutableFile(wdm.getWorkingDirectory());
		wdm.addPropertyChangeListener("workingDirectory", new PropertyChangeListener(){
			public void propertyChange(PropertyChangeEvent evt) {
				dir.set(wdm.getWorkingDirectory());
			}
		});
		return createActionForDirectory(dir, parent);	
	}
	
	public static void edit(File file, Component parent) throws FileNotFoundException, IOException, DtFormatException {
		final DtHeaderEditor editor = new DtHeaderEditor(file);
		Window window = WindowUtilities.windowForComponent(parent);
		// The dialog is owned by the window that contains the parent: a Frame if it is one,
		// otherwise the window is treated as a Dialog.
		final JDialog dialog = (window instanceof Frame) ? new JSmartDialog((Frame) window, "DtHeaderEditor - " + file.getName(), prefs) : new JSmartDialog((Dialog) window, "DtHeaderEditor - " + file.getName(), prefs);
		
		JButton ok = new JButton("Close");

		ok.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent evt) {   
				close(dialog, editor);
			}
		});

		editor.addButton(ok);
		
	    // The default close is disabled so that closing the window also goes through close(),
	    // which can keep the dialog open.
	    dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dialog.addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent evt){
				close(dialog, editor);
			}
		});
		
		dialog.setContentPane(editor);
		dialog.pack();
		dialog.setVisible(true);
	}
	
	private static void close(JDialog dialog, DtHeaderEditor editor){
		if(editor.isModified()){
			int reply = JOptionPane.showConfirmDialog(
					dialog, 
					"The header has been modified.  " +
					"Do you wish to save?", 
					"Modified Header", 
					JOptionPane.YES_NO_CANCEL_OPTION
					);
			
			// CLOSED_OPTION means the question was dismissed without an answer, which is treated
			// like Cancel so nothing is lost.
			if(reply == JOptionPane.CANCEL_OPTION || reply == JOptionPane.CLOSED_OPTION) /* Cancel */ return;
			if(reply == JOptionPane.YES_OPTION) /* Yes */ {
				// writeAll() returns the save chooser's reply; cancelling the chooser keeps the
				// editor open, and any other reply falls through to disposal.
				if(editor.writeAll() == JFileChooser.CANCEL_OPTION) return;
			}
			
			// If the NO option was selected, continue with disposal.
		}
		
		dialog.setVisible(false);
		dialog.dispose();
	}
	
	public DtHeaderEditor(File file) throws FileNotFoundException, IOException, DtFormatException {
		this(DtHeader.readHeader(file), file);
	}
	
	public DtHeaderEditor(InputStream in) throws IOException, DtFormatException {
		this(DtHeader.readHeader(in));
	}
	
	public DtHeaderEditor(DtHeader header){
		this(header, null);
	}

	/**
	 * file may be null, as from the stream and header-only constructors; the save choosers then
	 * open with no preselected file.
	 */
	public DtHeaderEditor(DtHeader header, File file){
		super();
		setLayout(new BorderLayout());
		
		this.file = file;
		this.header = header;
		this.model = DtHeaderTableModel.createEditable(header);
		this.table = new JTable(this.model);
		this.crystal = new JCrystal(); 
		this.spatial = new JSpatial();
		this.source = new JSource();
		this.editPane = new JPanel();
		this.buttonPanel = new JPanel(new GridLayout(1, 0));
		
		initComponents();
	}
	
	private void initComponents(){
		final JComboBox filters = new JComboBox(FILTERS);
		
		filters.setEditable(true);
		filters.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent evt) {
				// A fresh model is built from the same header for the pattern that was chosen or
				// typed. The field and the table are both updated, so that selected row indices
				// and key lookups refer to the same rows.
				model = DtHeaderTableModel.createEditable(header, ((JComboBox)evt.getSource()).getSelectedItem().toString());
				table.setModel(model);
			}
		});			
		
		JPanel filterPanel = new JPanel(new BorderLayout(5,5));
		filterPanel.add(new JLabel("Filter:"), BorderLayout.WEST);
		filterPanel.add(filters);
		
		JPanel tablePanel = new JPanel(new BorderLayout(5,5));
		tablePanel.add(new JScrollPane(table));
		tablePanel.add(filterPanel, BorderLayout.SOUTH);		
		
		add(tablePanel);
		
		// Goniometer tab
		JPanel gonios = null;
		// The goniometer tab depends on a Scan decoded from the header; if decoding fails, only a
		// warning is logged and the tab is left out.
		try {
			Scan scan = ScanCodec.create(header);
			GonioConfig gConfig = scan.getCrysGonio().getGonioConfig();
			GonioConfig dConfig = scan.getDetGonio().getGonioConfig();
			ScanWorkspace wrksp = new ScanWorkspace(scan);
			JGonioEditor cGon = new JGonioEditor(GonioType.CRYSTAL, gConfig);
			JGonioEditor dGon = new JGonioEditor(GonioType.DETECTOR, dConfig);
			cGon.setBorder(BorderFactory.createTitledBorder("Crystal"));
			dGon.setBorder(BorderFactory.createTitledBorder("Detector"));
			cGon.setState(wrksp);
			dGon.setState(wrksp);
						
			// Columns are a 5-pixel margin, a filling column and another margin. Rows are margins
			// around two preferred-height rows with a 4-pixel gap, so the crystal and detector
			// editors sit in cells (1,1) and (1,3).
			double[][] size = {{5, TableLayout.FILL, 5},{5, TableLayout.PREFERRED, 4, TableLayout.PREFERRED, 5}};
			gonios = new JPanel();
			gonios.setLayout(new TableLayout(size));
			gonios.add(cGon, "1 1 f t");
			gonios.add(dGon, "1 3 f t");
			
		} catch (DtFormatException dtfe){
			LOGGER.warn("Could not create goniometer tab for header editor: " + dtfe.getMessage());
		}
		
		// Beam/Wavelength tab
		double fill = TableLayout.FILL;
		double preferred = TableLayout.PREFERRED;
		double[][] size = {{5, fill, 5}, {5, preferred, 5, preferred, 5}};

		JPanel beamPane = new JPanel();
		beamPane.setLayout(new TableLayout(size));
		beamPane.add(spatial, "1 1 f c");
		beamPane.add(source,  "1 3 f c");

		
		// Tab panel
		JTabbedPane tabbedPane = new JTabbedPane();
		tabbedPane.addTab("Crystal", crystal);
		tabbedPane.addTab("Beam/Wavelength", beamPane);
		if(gonios != null) tabbedPane.addTab("Goniometer", gonios);

		editPane.add(tabbedPane);

		
		// Add panel
		add(editPane, BorderLayout.EAST);
		
		// fill in edit panels
		try {
			// Each tab panel is filled on its own: a header that lacks the data for one panel
			// disables only that panel and does not stop the others.
			Crystal xtal = CrystalCodec.create(header);
			crystal.setCrystal(xtal);
			crystal.setEnabled(true);
		} catch (DtFormatException dtfe){
			crystal.setEnabled(false);
		}

		try {
			Spatial spat = new Spatial(header);
			spatial.setSpatial(spat);
			spatial.setEnabled(true);
		} catch (DtFormatException dtfe){
			spatial.setEnabled(false);
		}
		
		try {
			Source src = new Source(header);
			source.setSource(src);
			source.setEnabled(true);
		} catch (DtFormatException dtfe){
			source.setEnabled(false);
		}
		
		JButton saveAll = new JButton("Save...");
		saveAll.setToolTipText("Save entire header to disk or update existing file with header");
		saveAll.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent evt){
				writeClicked();
			}
		});
		
		final JButton saveSel = new JButton("Save sel...");
		saveSel.setToolTipText("Save currently selected fields");
		saveSel.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent evt){
				writeSelClicked();
			}
		});
		// Starts disabled and is enabled by the selection listener below only while at least one
		// row is selected.
		saveSel.setEnabled(false);
		
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener(){
			public void valueChanged(ListSelectionEvent evt){
				saveSel.setEnabled(table.getSelectedRows().length > 0);
			}
		});
		
		header.addPropertyChangeListener(new PropertyChangeListener(){
			public void propertyChange(PropertyChangeEvent evt) {
				modified = true;
			}
		});

		buttonPanel.add(saveAll);
		buttonPanel.add(saveSel);
		
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		panel.add(buttonPanel);
		
		add(panel, BorderLayout.SOUTH);
	}
	
	public boolean isModified(){
		return modified;
	}
	
	public void addButton(JButton button){
		buttonPanel.add(button);
	}
	
	private void writeClicked(){
		try {
			// Commits a cell edit still in progress, so that a value being typed reaches the
			// header before it is written.
			if(table.getCellEditor() != null) table.getCellEditor().stopCellEditing();			
			writeAll();
		} catch (Exception e){
			JOptionPane.showMessageDialog(this, 
					"Unable to write header: " + e, 
					"Error writing header", 
					JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		}
	}
	
	private void writeSelClicked(){
		try {
			if(table.getCellEditor() != null) table.getCellEditor().stopCellEditing();			
			writeSelected();
		} catch (Exception e){
			JOptionPane.showMessageDialog(this, 
					"Unable to write header: " + e, 
					"Error writing header", 
					JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		}
	}
	
	/**
	 * The chooser starts at the editor's file when there is one. The return value is the chooser's
	 * reply, which close() uses to tell a cancelled save from the rest.
	 */
	public int writeAll(){
		JFileChooser chooser = createChooser();
		chooser.setMultiSelectionEnabled(false);
		if(file != null) chooser.setSelectedFile(file);

		int reply = chooser.showSaveDialog(this);
		
		if(reply == JFileChooser.APPROVE_OPTION){
			prefs.put("fileChooserDirectory", chooser.getCurrentDirectory().getAbsolutePath());
			File file = chooser.getSelectedFile();
			
			// Takes a snapshot of every key, so write() receives as many keys as the header holds
			// and clears the modified flag.
			String[] keys = (String[]) header.keySet().toArray(new String[header.keySet().size()]);
			try {
				write(file, keys);
			} catch (IOException ioe){
				JOptionPane.showMessageDialog(this, "Unable to write to " + file.getName() + ": " + ioe);
			} catch (DtFormatException dtfe){
				JOptionPane.showMessageDialog(this, "Unable to write to " + file.getName() + ": " + dtfe);
			}
		}
		
		return reply;
	}
	
	public int writeSelected(){
		JFileChooser chooser = createChooser();
		chooser.setMultiSelectionEnabled(true);
		if(file != null) chooser.setSelectedFile(file);
		
		int reply = chooser.showSaveDialog(this);
		// Several target files may be chosen, and all of them get the same selected keys. The
		// first failed write stops the loop: files written before it keep their changes and later
		// files are left untouched.
		if(reply == JFileChooser.APPROVE_OPTION && chooser.getSelectedFiles().length > 0){
			prefs.put("fileChooserDirectory", chooser.getCurrentDirectory().getAbsolutePath());
			File[] files = chooser.getSelectedFiles();
			int[] rows = table.getSelectedRows();
			String[] keys = new String[rows.length];
			for(int i=0; i < rows.length; i++) {
				// Column 0 of the model holds the key name; its value is used as the key to copy.
				keys[i] = model.getValueAt(rows[i],0).toString();
			}
			
			for(int i=0; i < files.length; i++){
				try {
					write(files[i], keys);
				} catch (IOException ioe){
					JOptionPane.showMessageDialog(
							this, 
							"Unable to write to " + 
							files[i].getName() + ": " + 
							ioe + "  Cancelling save.");
					return reply;
				} catch (DtFormatException dtfe){
					JOptionPane.showMessageDialog(
							this, 
							"Unable to write to " + 
							files[i].getName() + ": " + 
							dtfe + "  Cancelling save.");
					return reply;
				}
			}
		}
		
		return reply;
	}
	
	/**
	 * Reads the target's header (or starts a new one), overwrites or adds each listed key with
	 * this editor's value, and rewrites the file as the header text followed by the preserved
	 * tail.
	 */
	private void write(File file, String[] keys) throws IOException, DtFormatException {
		DtHeader head = null; 
		byte[] tail = new byte[0];
		
		if(!file.exists()){
			// Create new header with some defaults
			file.createNewFile();
			head = new DtHeader(2, 0, 0, "mad", ByteOrder.LITTLE_ENDIAN, "unsigned short int");
		} else {
			// Open and read existing header (and whatever follows)
			head = DtHeader.readHeader(file);
			// Whatever follows the header, such as image data in an .img file, is read here and
			// written back after the updated header. The header reader may read ahead, so it is
			// taken from the file from the header's declared length on.
			byte[] all = Files.readAllBytes(file.toPath());
			// For example, if HEADER_BYTES is 512 and the file holds 1024 bytes, bytes 512 to 1023
			// are kept. If the declared length exceeds the file size, min() clamps the start and
			// the tail is empty.
			tail = Arrays.copyOfRange(all, Math.min(head.getInt("HEADER_BYTES"), all.length), all.length);
		}
		
		for(int i=0; i < keys.length; i++){
			String k = keys[i];
			// Only the listed keys are copied; other keys already in the target header are left as
			// they were.
			head.put(k, header.get(k));
		}
		
		FileOutputStream fos = new FileOutputStream(file);
		fos.write(head.toString().getBytes());
		fos.write(tail);
		fos.close();
		// The check compares counts only: writeAll() always matches, and writeSelected() clears
		// the flag only when the number of selected keys equals the header's key count.
		if(keys.length == header.keySet().size()) modified = false;
	}

	/**
	 * Builds the chooser used by both save paths, with filters for image and header files; when
	 * the editor has a file, the chooser opens in its folder with that file preselected.
	 */
	private JFileChooser createChooser(){
		JFileChooser chooser = new JFileChooser();
		
		chooser.addChoosableFileFilter(new FileFilter(new String[] {"img", "osc"}, "images"));
		chooser.addChoosableFileFilter(new FileFilter(new String[] {"head"}, "header files"));
		
		if(file != null) {
			chooser.setCurrentDirectory(file.getParentFile());
			chooser.setSelectedFile(file);
		}
		
		return chooser;
	}
}
