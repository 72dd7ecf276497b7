/*
 * Wraps a single file as a leaf node whose properties hold its absolute path, its last-modified
 * time and, for non-directories, its size. These properties are read at construction and again on
 * refresh, which also notifies the tree model.
 */
package rentarel.ssi.explorer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileNode extends DataNode {

	private final File file;

	public FileNode(DataExplorer explorer, File file) throws ExplorationException {
		this(explorer, null, file);
	}
	
	public FileNode(DataNode parentNode, File file) throws ExplorationException {
		this(parentNode.getExplorer(), parentNode, file);
	}

	protected FileNode(DataExplorer explorer, DataNode parentNode, File file)
		throws ExplorationException {

		super(explorer, parentNode);

		this.file = file;
		updateFileProperties();
	}

	public File getFile() {
		return file;
	}

	public void refresh() throws ExplorationException {
		updateFileProperties();
        nodeChanged();
	}

	private void updateFileProperties() throws ExplorationException {
		// A missing file fails the constructor or refresh instead of recording a zero timestamp or
		// length.
		if (!file.exists()) {
			throw new ExplorationException(file + " does not exist");
		}

	    put(DataNode.DESCRIPTION, file.getAbsolutePath());
	    put("Modified", new SimpleDateFormat().format(new Date(file.lastModified())));

		if (!file.isDirectory()) {
            put("Size", new Long(file.length()));
        } else {
            // Removing Size keeps a directory from showing a length left over from an earlier
            // read.
            remove("Size");
        }
	}

	public int getChildCount() {
		return super.getChildCount();
	}

	public boolean isLeaf() {
		return super.isLeaf();
	}
	
	public String toString() {
	    // The root shows its full path, while children show only their name because their parents
	    // appear above them.
	    if (getParent() == null) {
	        return getFile().getAbsolutePath();
	    } else {
	        return getFile().getName();
	    }
	}
}
