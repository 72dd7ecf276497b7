/*
 * Shows the files of a changeable directory in a single-selection list, narrowed by a filter
 * combo, and keeps the selection in step with a shared MutableFile. Static factories build lists
 * for reflection, header and log files, each with its own filters and DtFileComparator ordering.
 * Clicking a row writes the file, and setting the file elsewhere selects or adds its row; two
 * flags stop each side from echoing the other. A popup behind the arrow button offers Refresh,
 * Reset, Copy, Browse and any options added later.
 */
package rentarel.ssi.dtrek.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.basic.BasicArrowButton;

import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.core.util.FileUtils;
import rentarel.ssi.core.util.MutableDirectory;
import rentarel.ssi.core.util.MutableFile;
import rentarel.ssi.dtheaderedit.DtHeaderEditor;
import rentarel.ssi.jdtrektools.DtFormatException;

public class JFileList extends JPanel {
	private MutableDirectory dir;
	private final MutableFile file;
	private final FileFilter[] filters;
	private final JList list;
	private FileListModel listModel;
	private final JFilterCombo filterCombo;
	private final JLabel dirLabel;
	private final BasicArrowButton ops;
	private final Set addedFiles = new LinkedHashSet();
	/**
	 * Actions listed in the arrow button's popup, in insertion order; a new popup is built from
	 * this list each time it opens, so later additions appear.
	 */
	private ArrayList options;
	private final Action refresh, reset;
	private final Action browse;
	private final Action copy;
	private Comparator comparator;

	/**
	 * modelChanged is true while a file change is being mirrored into the list, and guiChanged
	 * while a list click is being written to the file; each listener checks the other's flag,
	 * which breaks the loop.
	 */
	private boolean modelChanged = false, guiChanged = false;
	public static JFileList createRefln(File dir) {
		return createRefln(new MutableFile(), new MutableDirectory(dir));
	}
	public static JFileList createRefln(MutableDirectory dir) {
		return createRefln(new MutableFile(), dir);
	}
	public static JFileList createRefln(MutableFile file, MutableDirectory dir) {
		final FileFilter[] filters = {
			new rentarel.ssi.core.util.FileFilter("ref", "Reflection files"),
			new FileFilter() {
				public boolean accept(File f) {
					// Matches any name containing ".ref" followed by anything, e.g. run.ref.bak or
					// run.ref1.
					return f.getName().matches(".*\\.ref.*");
				}
				public String getDescription() {
					return "Reflection file backups (*.ref*)";
				}
			}
		};

		JFileList flp =
			new JFileList(file, dir, filters);
		flp.setComparator(new DtFileComparator());
		return flp;
	}
	public static JFileList createHeader(MutableFile file, File dir) {
		return createHeader(file, new MutableDirectory(dir));
	}
	public static JFileList createHeader(final MutableFile file, MutableDirectory dir) {
		rentarel.ssi.core.util.FileFilter imageFilter = new rentarel.ssi.core.util.FileFilter("img", "Image files");
		imageFilter.addExtension("osc");
		final FileFilter[] filters = {
				new rentarel.ssi.core.util.FileFilter("head", "Header files"),
				new FileFilter() {
					public boolean accept(File f) {
						return f.getName().matches(".*\\.head.*");
					}
					public String getDescription() {
						return "Header file backups (*.head*)";
					}
				},
				imageFilter
			};

		final JFileList flp =
			new JFileList(file, dir, filters);
		flp.setComparator(new DtFileComparator());
		flp.addOption(createHeaderEditButton(file, flp));
				
		return flp;
	}
	public static JFileList createLog(MutableFile file, MutableDirectory dir) {
		final FileFilter[] filters = {
				new FileFilter() {
					public boolean accept(File f) {
						return f.getName().matches(".*\\.log.*");
					}
					public String getDescription() {
						return "Log files (*.log*)";
					}
				},
				new FileFilter() {
					public boolean accept(File f) {
						return f.getName().matches(".*");
					}
					public String getDescription() {
						return "All files";
					}
				}
			};

		JFileList flp =
			new JFileList(file, dir, filters);
		flp.setComparator(new DtFileComparator());
		return flp;
	}
	/**
	 * Builds an Edit action that opens the file in DtHeaderEditor, resolved against the list's
	 * directory at click time. Its enablement tracks whether that file exists and is recomputed
	 * when the file changes, plus once here; read and format errors become message dialogs.
	 */
	public static Action createHeaderEditButton(final MutableFile file, final JFileList fileList) {
		final Action edit = new AbstractAction("Edit...") {
			public void actionPerformed(ActionEvent e) {
				File f = file.getAbsolute(fileList.dir.get());
				try {
					DtHeaderEditor.edit(f, fileList);
				}
				catch (FileNotFoundException ex) {
					JOptionPane.showMessageDialog(fileList, f.getName() + " not found.");
				}
				catch (IOException ex) {
					JOptionPane.showMessageDialog(fileList, "Error reading " + f.getName() + ": " + ex);
				}
				catch (DtFormatException ex) {
					JOptionPane.showMessageDialog(fileList, "Error reading " + f.getName() + ": " + ex);
				}
			}
		};
		file.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent ce) {
				File f = file.getAbsolute(fileList.dir.get());
				edit.setEnabled(f != null && f.exists());
			}
		});
		File f = file.getAbsolute(fileList.dir.get());
		edit.setEnabled(f != null && f.exists());
		return edit;
	}
	/**
	 * filters must hold at least one filter, since filters[0] is selected below.
	 */
	public JFileList(MutableFile file, MutableDirectory dir, FileFilter[] filters) {
		this.filters = filters;
		this.file = file;
		this.dir = dir;
		this.listModel = new FileListModel(dir);
		dir.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				dirChanged();
			}
		});
		
		// The label has to exist before dirChanged runs, because dirChanged writes its text and
		// tooltip.
		dirLabel = new JLabel();
		dirChanged();

		filterCombo = new JFilterCombo(filters);
		filterCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				filterChanged();
			}
		});
		// JComboBox fires an action event on every setSelectedItem, so this pushes the first
		// filter into the model through filterChanged; JFilterCombo's own selection happened
		// before this listener existed.
		filterCombo.setSelectedFilter(filters[0]);
		
		list = new JList(listModel);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// JList.setSelectedValue selects the shared file's row if the model holds it, and
		// otherwise leaves nothing selected.
		list.setSelectedValue(file.get(), true);
		list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Adjusting events are skipped so that a drag writes the file once, and events
				// raised by setSelectedFile are ignored through modelChanged.
				if (!e.getValueIsAdjusting() && !modelChanged) {
					guiChanged = true;
					file.set(getSelectedFileFromList());
					guiChanged = false;
				}
			}
		});
		JScrollPane sp = new JScrollPane(list);
		sp.setMinimumSize(new Dimension(100, 70));

		file.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (!guiChanged) {
					modelChanged = true;
					// setSelectedFile adds an absent file to the model, so files set from outside,
					// such as browsed ones, still get a row.
					setSelectedFile(file.get());
					modelChanged = false;
				}
			}
		});
		
		this.refresh = new AbstractAction("Refresh") {
			public void actionPerformed(ActionEvent e) {
				refresh();
			}
		};
		this.reset = new AbstractAction("Reset") {
			public void actionPerformed(ActionEvent e) {
				reset();
			}
		};
		this.copy = new AbstractAction("Copy...") {
			public void actionPerformed(ActionEvent e) {
				copy();
			}
		};
		// Only an imported file, which has an absolute path, can be copied into the directory.
		this.copy.setEnabled(getSelectedFileFromList() != null && getSelectedFileFromList().isAbsolute());
		list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				copy.setEnabled(getSelectedFileFromList() != null && getSelectedFileFromList().isAbsolute());
			}
		});
		
		this.browse = new AbstractAction("Browse...") {
			public void actionPerformed(ActionEvent ae) {
				browse();
			}
		};
		
		this.options = new ArrayList(10);
		options.addAll(Arrays.asList(new Action[] { refresh, reset, copy, browse }));
		
		ops = new BasicArrowButton(SwingConstants.EAST);
		ops.setToolTipText("Options...");
		ops.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showOptions(ops, ops.getWidth(), 0);
			}
		});
		
		// Columns and rows alternate 5-pixel gaps with content cells; the list and the combo span
		// content columns 1 to 3.
		setLayout(new TableLayout(new double[][] {
				{ 5, TableLayout.FILL, 5, TableLayout.PREFERRED, 5 },
				{ 5, TableLayout.PREFERRED, 5, TableLayout.FILL, 5, TableLayout.PREFERRED, 5 }
		}));

		add(dirLabel, "1 1 l c");
		add(ops, "3 1 c c");
		add(sp, "1 3 3 3");
		add(filterCombo, "1 5 3 5");
		
		reset();

	}
	
	/**
	 * Listeners hear every change to the shared file, whether it comes from a click, browse, copy
	 * or other code holding the MutableFile.
	 */
	public void addChangeListener(ChangeListener cl) {
		file.addChangeListener(cl);
	}
	/**
	 * Runs at construction and through the directory's change listener; the label shows only the
	 * directory name and the tooltip the full path.
	 */
	private void dirChanged() {
		String dirName = dir.get().getAbsolutePath();
		this.dirLabel.setText("Directory: " + dir.get().getName());
		this.dirLabel.setToolTipText(dirName);
	}
	private void filterChanged() {
		listModel.setFilter(filterCombo.getSelectedFilter());
	}
	
	public ListModel getModel() {
		return listModel;
	}
	
	protected void showOptions(Component source, int menuX, int menuY) {
		JPopupMenu popup = new JPopupMenu();
		for (Iterator i = options.iterator(); i.hasNext();) {
			Action a = (Action)i.next();
			popup.add(new JMenuItem(a));
		}
		popup.show(source, menuX, menuY);
	}
	public void addOptions(Action[] actions) {
		options.addAll(Arrays.asList(actions));
	}
	public void addOption(Action act) {
		options.add(act);
	}

	private boolean selectedIsImported() {
		String file = (String)list.getSelectedValue();
		if (file == null)
			return false;
		
		// imported files' names contain a path separator
		return file.indexOf(File.separatorChar) != -1;
	}
	private File getSelectedFileFromList() {
		return (File)list.getSelectedValue();
	}
	public File getSelectedFile() {
		return file.get();
	}
	public void setComparator(Comparator comp) {
		listModel.setComparator(comp);
	}
	/**
	 * setSelectedValue clears the selection for a value the model lacks, so an unknown file is
	 * added first; null clears the selection with an empty index array.
	 */
	public void setSelectedFile(File file) {
		if (file != null) {
			if (!listModel.contains(file))
				listModel.addFile(file);

			list.setSelectedValue(file, true);
		}
		else {
			list.setSelectedIndices(new int[] { });
		}
	}

	public void setDirectory(File dir) {
		this.dir.set(dir);
	}
	public File getDirectory() {
		return this.dir.get();
	}
	public void refresh() {
		listModel.refresh();
	}
	
	public void reset() {
		listModel.reset();
	}
	
	private void browse() {
		JFileChooser jfcref = new JFileChooser();
		// Adding the combo's current filter last makes it the chooser's active filter, because
		// addChoosableFileFilter selects the filter it is given and skips re-adding one already
		// present.
		for (int i = 0; i < filters.length; i++)
			jfcref.addChoosableFileFilter(filters[i]);
		jfcref.addChoosableFileFilter(filterCombo.getSelectedFilter());
		jfcref.setCurrentDirectory(dir.get());
		
		if (jfcref.showOpenDialog(SwingUtilities.windowForComponent(this)) == JFileChooser.APPROVE_OPTION) {
			// The chosen file goes through setSelectedFile, and the selection change that follows
			// sets the shared file.
			setSelectedFile(jfcref.getSelectedFile());
		}
	}
	/**
	 * Relies on Copy being enabled only for a selected absolute file; otherwise src would be null.
	 * The dialog proposes the directory plus the source name, and after a successful copy the list
	 * is refreshed and the copy selected.
	 */
	private void copy() {
		File src = getSelectedFileFromList();
		File dst = new File(dir.get(), src.getName());
		JFileChooser jfcref = new JFileChooser();
		for (int i = 0; i < filters.length; i++)
			jfcref.addChoosableFileFilter(filters[i]);
		jfcref.addChoosableFileFilter(filterCombo.getSelectedFilter());
		jfcref.setCurrentDirectory(dir.get());
		jfcref.setSelectedFile(dst);

		if (jfcref.showOpenDialog(SwingUtilities.windowForComponent(this)) == JFileChooser.APPROVE_OPTION) {
			try {
				File chosen = jfcref.getSelectedFile();
				FileUtils.copyFile(src, chosen, false, true);
				addedFiles.remove(src);
				refresh();
				setSelectedFile(chosen);
			}
			catch (IOException ex) {
				JOptionPane.showMessageDialog(this, "Failed to copy: " + ex);
			}
		}
	}
	/**
	 * Component.setEnabled does not cascade to children, so each child is switched explicitly.
	 */
	public void setEnabled(boolean on) {
		super.setEnabled(on);
		
		dirLabel.setEnabled(on);
		list.setEnabled(on);
		filterCombo.setEnabled(on);
		ops.setEnabled(on);
	}
}
