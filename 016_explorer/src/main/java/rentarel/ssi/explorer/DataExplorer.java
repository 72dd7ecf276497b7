package rentarel.ssi.explorer;

import java.io.File;
import java.io.FileFilter;
import java.util.Iterator;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

import rentarel.ssi.core.PrefProfile;

/**
 * DataExplorer tracks a working directory selected by the user and allows
 * different {@link DataType} objects to provide {@link DataNode} objects that
 * understand each type of file.
 */
public class DataExplorer extends DefaultTreeModel {

    private static final String PREF_HIDE_UNKNOWN_FILE_TYPES = "hideUnknownFileTypes";

    /**
     * Placeholder root shown until a directory is set. It is built without an explorer, so
     * getExplorer is overridden to return the enclosing model.
     */
    private DataNode emptyNode = new DataNode(null, null) {

        public DataExplorer getExplorer() {
            return DataExplorer.this;
        }

        public TreeNode getParent() {
            return null;
        }

        public String toString() {
            return "Loading...";
        }
    };

    private final List dataTypes;

    private File rootDir;

    private final Preferences prefs = PrefProfile.root().node("dataExplorer");

    private boolean hideUnknownFileTypes;

    public DataExplorer(List dataTypes) {
        super(null);
        setRoot(emptyNode);
        this.dataTypes = dataTypes;
        hideUnknownFileTypes = prefs.getBoolean(PREF_HIDE_UNKNOWN_FILE_TYPES, false);
    }

    public void setRootDirectory(File rootDir) {
        // rootDir must not be null. Setting the same directory again keeps the existing tree
        // instead of rebuilding it.
        if (rootDir.equals(this.rootDir)) {
            return;
        }

        // Recorded before the tree is built, so after a failure the same directory is skipped on
        // the next call.
        this.rootDir = rootDir;

        try {
            setRoot(new DirNode(this, this.rootDir));
        } catch (ExplorationException e) {
            // A missing or unreadable directory becomes a single message node as the root.
            setRoot(new StringNode(this, e.getMessage()));
        }
    }

    public boolean getHideUnknownFileTypes() {
        return hideUnknownFileTypes;
    }

    public void setHideUnknownFileTypes(boolean value) {
        if (hideUnknownFileTypes != value) {
            hideUnknownFileTypes = value;
            // Only a real change is written to the preferences.
            prefs.putBoolean(PREF_HIDE_UNKNOWN_FILE_TYPES, hideUnknownFileTypes);
        }
    }

    /**
     * Determine an appropriate DataNode object for the specified file.
     * 
     * @param parentNode data node that should be the parent of the new node
     * @param file contains path information to the actual file
     * @param fileFilter optional, only applies if the specified file is a
     *            directory
     * @return a data node describing the specified file
     * @throws ExplorationException if any IO error occurs in examining the
     *             file(s)
     */
    public DataNode createDataNode(DataNode parentNode, File file, FileFilter fileFilter)
            throws ExplorationException {

        // Data types are asked in list order. The first whose canHandleFile accepts the file wins,
        // and later types are not consulted.
        for (Iterator i = dataTypes.iterator(); i.hasNext();) {
            DataType dataType = (DataType) i.next();
            if (dataType.canHandleFile(file)) {
                try {
                    // A failing createNode yields a "Data error" node in place; it does not fall
                    // through to the next type.
                    return dataType.createNode(parentNode, file);
                } catch (ExplorationException e) {
                    // It looked good, but there's data errors
                    return new StringNode(parentNode, "Data error: " + e.getMessage());
                }
            }
        }

        // No data type wanted the file, so it must be something unknown
        if (file.isDirectory()) {
            // Unclaimed directories pass the filter on, so it applies at every level below.
            return new DirNode(parentNode, file, fileFilter);
        } else {
            return new FileNode(parentNode, file);
        }
    }
}
