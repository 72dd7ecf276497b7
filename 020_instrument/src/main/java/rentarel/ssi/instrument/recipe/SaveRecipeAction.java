/*
 * Saves the recipe currently held by a JRecipeEditor to an XML file chosen by the user. When the
 * action fires, save() opens a save dialog in a "recipes" folder and may append the ".rcp"
 * extension to the chosen name. It then hands the editor's recipe and this action's ScanXmlEncoder
 * to Recipe.toXml, which builds and writes the document. A write failure is shown in a dialog and
 * also sent to the status line.
 */
package rentarel.ssi.instrument.recipe;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import rentarel.ssi.core.Status;
import rentarel.ssi.core.util.FileFilter;
import rentarel.ssi.corex.singlextal.ScanXmlEncoder;

/**
 * Action to save a recipe out to an xml file.  Uses JFileChooser to 
 * publish a "save" dialog to select a path and file name.  
 * 
 * @see JRecipeEditor
 *
 */
public class SaveRecipeAction extends AbstractAction {
	
	private static final URL url = SaveRecipeAction.class.getResource("/images/FileSave16.gif");
	
	private final JRecipeEditor editor;
	private final ScanXmlEncoder scanSerializer;
	
	public SaveRecipeAction (JRecipeEditor editor, ScanXmlEncoder scanSerializer)
	{
		super("Save...", new ImageIcon (url));
		this.editor = editor;
		this.scanSerializer = scanSerializer;
	}

	public void actionPerformed (ActionEvent ev)
	{
		save ();
	}

	private void save ()
	{
		JFileChooser chooser = new JFileChooser();
		FileFilter filter = new FileFilter ("rcp");
		filter.setDescription("recipes");
		chooser.setFileFilter (filter);
		// The relative path resolves against the process's current directory, and the folder is
		// created on first use so the chooser can open there.
		File f = new File ("./recipes");
		if (!f.exists()) 
			f.mkdir();
		chooser.setCurrentDirectory(f);
		// The dialog is parented to the editor's top-level window so it stays centred over it.
		Component c = SwingUtilities.getRoot(editor);
		int val = chooser.showSaveDialog (c);
		if (val == JFileChooser.APPROVE_OPTION) {
			f = chooser.getSelectedFile();
			// The extension is added only while the recipe filter is still the active one, so
			// "run1" becomes "run1.rcp", while "run1.xml" saved under another filter keeps its
			// name.
			if (chooser.getFileFilter() == filter 
				&& !f.getName().endsWith(".rcp"))
				f = new File (f.toString() + ".rcp");
			Recipe recipe = editor.getRecipe ();
			try {
				recipe.toXml (f, scanSerializer);
			}
			catch (IOException ex1) {
				// The same message goes to the user's dialog and to Status, so the failure is also
				// kept on the status line.
				String msg = "Unable to save recipe: " + ex1.getMessage();
				JOptionPane.showMessageDialog (c, msg, "Save Recipe",
							JOptionPane.ERROR_MESSAGE);
				Status.dispatchMessage (msg);
			}
		}
	}

}
