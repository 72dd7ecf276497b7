package rentarel.ssi.explorer;

import java.io.File;

/**
 * DataType describes the interface for objects participating in data
 * exploration via {@link DataExplorerModule}.
 */
public abstract class DataType {
    /**
     * Subclasses are registered through DataExplorerModule.addDataType and are asked in
     * registration order. canHandleFile is called for every listed file and directory, and the
     * first type that accepts a file builds its node. A createNode failure appears in the tree as
     * a "Data error" node.
     */
    private final String name;

    private final String description;

    /**
     * Construct a new data type object with the given name and description.
     * 
     * @param name
     * @param description
     */
    public DataType(String name, String description) {
        this.name = name;
        this.description = description;
    }

    /**
     * Allows a module to test whether it knows how to handle the given file.
     * The implementation of this method should be careful to check that the
     * file is not only correctly named but also possesses the appropriate
     * structure to be processed successfully.
     * 
     * @param file
     * @return whether this data type wishes to handle the specified file
     */
    public abstract boolean canHandleFile(File file);

    /**
     * Generates a data node from the given data file. Note that this method
     * will never be called by the data explorer unless
     * {@link #canHandleFile(File)} returns true for the given file.
     * 
     * @param parentNode The parent node in the data tree, to be used by the new
     *            data node.
     * @param file The file to be processed by this module.
     * @return A data node representing the given file and its properties.
     * @throws ExplorationException if the file does not possess the necessary
     *             structure to be processed
     */
    public abstract DataNode createNode(DataNode parentNode, File file)
            throws ExplorationException;
}
