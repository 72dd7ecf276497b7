package rentarel.ssi.explorer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import rentarel.ssi.core.Module;
import rentarel.ssi.core.PrefProfile;
import rentarel.ssi.core.Visual;
import rentarel.ssi.core.Visualization;
import rentarel.ssi.core.WorkingDirectoryModule;

/**
 * DataExplorerModule represents the user interface and file access logic for
 * navigating data collection files.
 */
public class DataExplorerModule extends Module implements Visual {
    /** The final/unique module name for the data explorer module. */
    public static final String NAME = "data-explorer";

    private static DataExplorerModule instance = null;

    private final LinkedList dataTypes = new LinkedList();

    private final WorkingDirectoryModule wdm = WorkingDirectoryModule.getInstance();

    private boolean initialized = false;

    private final DataExplorer explorer;

    private JDataExplorerView dataExplorerView;

    private final Logger logger = Logger.getLogger(getClass());

    private final Preferences prefs = PrefProfile.applicationRoot().node(NAME);

    /**
     * The module the program loaded, or one created on the first call if none is loaded yet.
     */
    public static DataExplorerModule getInstance() {
        if (instance == null) {
            instance = new DataExplorerModule();
        }
        return instance;
    }

    public DataExplorerModule() {
        super(NAME);
        instance = this;
        // The explorer keeps this same list, so types added or removed later affect every node
        // created afterwards.
        explorer = new DataExplorer(dataTypes);

        // Set the directory to be explored
        wdm.addPropertyChangeListener("workingDirectory", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
                // Directory changes before visualization are ignored. visualize applies the
                // current working directory once the view exists.
                if (initialized) {
                    explorer.setRootDirectory(wdm.getWorkingDirectory());
                }
            }
        });
    }

    public void visualize(Visualization visualization) {
        dataExplorerView = new JDataExplorerView(prefs);
        visualization.registerView(dataExplorerView);

        // Wait until the GUI is built
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Initialize now that module is visualized
                initialized = true;

                // Now set the working directory and data explorer
                explorer.setRootDirectory(wdm.getWorkingDirectory());
                // The root is set before the model is attached, so the tree first shows the
                // working directory rather than the placeholder.
                dataExplorerView.setDataExplorer(explorer);
            }
        });
    }

    public void addDataType(DataType dataType) {
        logger.debug("Adding data type " + dataType);
        dataTypes.add(dataType);
    }

    public void removeDataType(DataType dataType) {
        logger.debug("Removing data type " + dataType);
        dataTypes.remove(dataType);
    }

    public List getDataTypeList() {
        // Returns the live list, not a copy.
        return dataTypes;
    }

}
