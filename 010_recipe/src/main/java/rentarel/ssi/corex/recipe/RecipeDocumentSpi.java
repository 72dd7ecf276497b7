package rentarel.ssi.corex.recipe;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.Icon;

import rentarel.ssi.core.Visualization;
import rentarel.ssi.core.doceditor.DocumentSpi;
import rentarel.ssi.core.doceditor.JDocumentEditor;
import rentarel.ssi.core.util.FileFilter;
import rentarel.ssi.corex.recipe.swing.JRecipe;

/**
 * An SPI implementation for documents which are recipes.
 */
public class RecipeDocumentSpi implements DocumentSpi {
    // ------------------------------------------------------------------------
    // Data Section
    // ------------------------------------------------------------------------

    /**
     * The visualization this editor is for.
     */
    private final Visualization visualization;

    // ------------------------------------------------------------------------
    // Constructor Section
    // ------------------------------------------------------------------------

    /**
     * Creates a new DocumentSpi for the given visualization.
     */
    public RecipeDocumentSpi(Visualization vis) {
        visualization = vis;
    }

    // ------------------------------------------------------------------------
    // DocumentSpi Implementation Section
    // ------------------------------------------------------------------------

    /**
     * Creates a new instance of a component to edit this document.
     */
    public JDocumentEditor createEditor() {
        // Each call builds a fresh editor bound to the visualization given at construction.
        return new JRecipe(visualization);
    }

    /**
     * Encodes the given document onto a stream.
     */
    public void encode(Object doc, OutputStream out) throws IOException {
        // doc must be a StepWrapper, otherwise the cast throws ClassCastException.
        Utilities.encodeRecipe((StepWrapper) doc, out);
    }

    /**
     * @return True if the wrapper can decode the stream.
     */
    public boolean canDecode(InputStream in) {
        // Accepts every stream, so a bad format surfaces only when decode reads it.
        return true;
    }

    /**
     * Decodes an object off a stream.
     */
    public Object decode(InputStream in) throws IOException {
        // Decoded recipes are tied to the same visualization as new ones.
        return Utilities.decode(in, visualization);
    }

    /**
     * @return A new, blank document.
     */
    public Object newDocument() {
        return Utilities.newRecipe(visualization);
    }

    /**
     * @return A file filter for recipe files.
     */
    public FileFilter getFilter() {
        return Utilities.getFileFilter();
    }

    /**
     * Resolves the proper extension for a recipe save file.
     */
    public File resolveSaveFile(File file) {
        return Utilities.resolveFilename(file);
    }

    /**
     * @return The icon for recipes.
     */
    public Icon getIcon() {
        return Utilities.CUTLERY_ICON;
    }

    /**
     * String rep.
     */
    public String toString() {
        return "Recipe";
    }
}
