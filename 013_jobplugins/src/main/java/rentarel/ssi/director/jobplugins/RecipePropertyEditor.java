package rentarel.ssi.director.jobplugins;

import java.beans.PropertyEditorSupport;
import java.io.File;
import java.io.FileFilter;

import rentarel.ssi.corex.recipe.RecipeModule;

/**
 * This class provides the property editor for the recipe in the recipe impl
 */
public class RecipePropertyEditor extends PropertyEditorSupport {

    /**
     * setAsText reads recipeNames, so refresh or getTags must run first.
     */
    private File[] recipeFiles;
    private String[] recipeNames;
    
    // file filter accepts only recipe files (.rcp or .xml), never directories
    private static final FileFilter filter = new FileFilter() {
        public boolean accept(File f) {
            if (f.isDirectory()) {
                return false;
            }
            String name = f.getName();
            // The suffix match is case-sensitive.
            if (name.endsWith(".rcp") || name.endsWith(".xml")) {
                return true;
            }
            return false;
        }
    };
    
    // this forces the editor to scan the file system
    public final void refresh() {
        // listFiles returns null when the recipe directory is missing or unreadable, and an empty
        // name list is used then.
        recipeFiles = RecipeModule.getRecipeDirectory().listFiles(filter);
        if (recipeFiles != null) { 
            recipeNames = new String [recipeFiles.length];
            for (int i = 0; i < recipeFiles.length; i++) {
                recipeNames[i] = recipeFiles[i].getName();
            }
        } else {
            recipeNames = new String [0];
        }
    }
    
    public String getAsText() {
        Object text = getValue();
        if (text == null) return "";
        return text.toString();
    }
    
    /**
     * Only names from the last scan are accepted. The stored value is a bare file name, which
     * Sample resolves against the recipe directory.
     */
    public void setAsText(String text) throws IllegalArgumentException {
        for (int i = 0; i < recipeNames.length; i++) {
            if (recipeNames[i].equals(text)) {
                setValue(text);
                return;
            }
        }
        throw new IllegalArgumentException("Invalid recipe \"" + text + "\"");
    }
    
    public String[] getTags() {
        
        // force file system scan
        refresh();
        
        return recipeNames;
    }

}
