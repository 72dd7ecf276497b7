/*
 * Swing action that replaces the recipe in one JRecipeEditor with a recipe read from a .rcp file.
 * It starts the file chooser in ./recipes, decodes the chosen file's XML with the supplied scan
 * decoder, and hands the result to the editor's setRecipe. Parse and read failures are logged and
 * reported in a dialog instead.
 */
package rentarel.ssi.instrument.recipe;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

import rentarel.ssi.core.util.FileFilter;
import rentarel.ssi.corex.singlextal.ScanXmlDecoder;

public class LoadRecipeAction extends AbstractAction {
    private static final URL url = LoadRecipeAction.class.getResource("/images/FileOpen16.gif");

    private final JRecipeEditor editor;
    private final ScanXmlDecoder scanDecoder;

    public LoadRecipeAction(final JRecipeEditor editor, final ScanXmlDecoder scanDecoder) {
        super("Load...", new ImageIcon(url));
        this.editor = editor;
        this.scanDecoder = scanDecoder;
    }

    public void actionPerformed(final ActionEvent ae) {
        load();
    }

    private void load() {
        JFileChooser chooser = new JFileChooser();
        FileFilter filter = new FileFilter("rcp");
        filter.setDescription("recipes");
        chooser.setFileFilter(filter);
        // The path is relative to the working directory, and the directory is created if missing
        // so the chooser has a starting point.
        File dir = new File("./recipes");
        if (!dir.exists()) {
            dir.mkdir();
        }
        chooser.setCurrentDirectory(dir);
        Component root = SwingUtilities.getRoot(editor);
        int stat = chooser.showOpenDialog(root);
        if (stat == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            // try-with-resources closes the stream whether decoding succeeds or throws.
            try (InputStream in = new FileInputStream(file)) {
                Recipe recipe = Recipe.createFromXML(in, scanDecoder);
                // Reached only after a successful parse, so on any failure the editor keeps its
                // current recipe.
                editor.setRecipe(recipe);
            }
            catch (SAXException e) {
                Logger.getLogger(LoadRecipeAction.class).error("Failed to read recipe", e);
                JOptionPane.showMessageDialog(root, file.getAbsolutePath() + " does not contain a valid recipe definition:\n" + e.getMessage(), "Invalid XML Schedule", JOptionPane.ERROR_MESSAGE);
            }
            catch (IOException e) {
                Logger.getLogger(LoadRecipeAction.class).error("Failed to read recipe", e);
                JOptionPane.showMessageDialog(root, "Unable to read " + file.getAbsolutePath() + ":\n" + e.getMessage(), "File Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
}
