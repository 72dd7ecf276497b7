/*
 * A Swing action that opens a header editor dialog, either for a fixed file or for a file picked
 * in a chooser. In directory mode, the chooser starts in a private directory copy. That copy
 * remembers where the user last navigated, until the shared base directory signals a change, which
 * resets it to the base.
 */
package rentarel.ssi.dtheaderedit;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

import rentarel.ssi.core.swing.util.WindowUtilities;
import rentarel.ssi.core.util.FileFilter;
import rentarel.ssi.core.util.MutableFile;

class OpenAction extends AbstractAction {
	private final File file;
	private final Component parent;
	
	/**
	 * Shared with the caller; only its change events and current value are read here.
	 */
	private final MutableFile baseDir;
	/**
	 * Private copy of the base directory; it records the chooser's last directory without altering
	 * the shared base.
	 */
	private final MutableFile dir;
	private boolean baseDirChanged = false; 

	/**
	 * Only one of the first two constructor arguments should be null.
	 * 
	 * @param file - the file to edit, or null
	 * @param baseDir - the directory in which to look for a file to edit, or null
	 * @param parent - the parent component
	 */
	OpenAction(File file, MutableFile baseDir, Component parent){
		super("Edit header...");
		this.file = file;
		this.parent = parent;
		
		this.baseDir = baseDir;

		if(baseDir != null) {
			this.dir = new MutableFile(baseDir.get());
			// Only a flag is set here; the copy is resynced on the next action, so navigation
			// inside the chooser is kept until the base actually changes.
			baseDir.addChangeListener(new ChangeListener(){
				public void stateChanged(ChangeEvent evt) {
					baseDirChanged = true;
				}
			});
		} else {
			this.dir = null;
		}

		putValue(SHORT_DESCRIPTION, "Open and edit a d*TREK Header");
		URL iconURL = getClass().getResource("/rentarel/ssi/dtheaderedit/images/ImageHeader.gif");
		putValue(SMALL_ICON, new ImageIcon(iconURL));
	}

	public void actionPerformed(ActionEvent evt) {
		if(file != null){
			show(file, parent);
		} else {
			JFileChooser chooser = new JFileChooser();
			
			chooser.addChoosableFileFilter(new FileFilter(new String[] {"img", "osc"}, "images"));
			chooser.addChoosableFileFilter(new FileFilter(new String[] {"head"}, "header files"));
			
			// A change of base since the last open wins over the remembered directory, and the
			// flag is reset so later opens use the user's navigation again.
			if(baseDirChanged){
				dir.set(baseDir.get());
				baseDirChanged = false;
			}

			chooser.setCurrentDirectory(dir.get());
				
			int selection = chooser.showOpenDialog(WindowUtilities.windowForComponent(parent));
	
			if(selection == JFileChooser.APPROVE_OPTION){
				// The directory the user ended in is remembered, so the next open starts there.
				dir.set(chooser.getCurrentDirectory());
				show(chooser.getSelectedFile(), parent);
			}
		}
	}
	
	private void show(File file, Component parent){
		try {
			// Failures while reading or parsing the chosen header are shown to the user and
			// logged, instead of propagating out of the action.
			DtHeaderEditor.edit(file, parent);
		} catch (Exception e){
			JOptionPane.showMessageDialog(parent, e.getMessage(), "Error opening d*TREK header", JOptionPane.ERROR_MESSAGE);
			Logger.getLogger(OpenAction.class).warn(e.getMessage(), e);
		}
	}
}
