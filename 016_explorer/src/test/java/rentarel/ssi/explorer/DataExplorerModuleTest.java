/*
 * Three independent checks on the explorer. One is that a data type added through getInstance
 * lands in the module constructed earlier. Another is that JDataExplorerView reads its divider
 * location from the preferences node it is given. The third is that a DirNode whose directory can
 * no longer be listed throws on refresh and keeps its old children. splitPane finds the view's
 * split pane by depth-first search.
 */
package rentarel.ssi.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.prefs.Preferences;

import javax.swing.JSplitPane;

import org.junit.Test;

import rentarel.ssi.core.PrefProfile;

/**
 * Data types that other modules add reach the explorer the program loaded, and the view keeps
 * its divider where the user left it.
 */
public class DataExplorerModuleTest {

    @Test
    public void dataTypesAddedThroughGetInstanceReachTheLoadedModule() {
        PrefProfile.setApplicationName("DataExplorerModuleTest");
        // The module constructed here must be the one getInstance returns afterwards, so types
        // added through getInstance reach it.
        DataExplorerModule loaded = new DataExplorerModule();
        // A type that accepts no file and creates no node; only its presence in the module's list
        // is checked.
        DataType type = new DataType("Test", "test files") {
            public boolean canHandleFile(File file) {
                return false;
            }

            public DataNode createNode(DataNode parentNode, File file) {
                return null;
            }
        };
        DataExplorerModule.getInstance().addDataType(type);
        assertSame(loaded, DataExplorerModule.getInstance());
        assertTrue(loaded.getDataTypeList().contains(type));
    }

    @Test
    public void viewRestoresTheDividerItSaved() throws Exception {
        // A node name made unique by the current nano time, so runs cannot see each other's
        // values; it is removed in the finally block.
        Preferences prefs = Preferences.userRoot().node("rentarel-ssi-test-" + System.nanoTime());
        try {
            // The divider is stored under a JDataExplorerView child node, which the view must read
            // when it is constructed.
            prefs.node("JDataExplorerView").putInt("divider", 123);
            JSplitPane split = splitPane(new JDataExplorerView(prefs));
            assertEquals(123, split.getDividerLocation());
        } finally {
            prefs.removeNode();
        }
    }

    @Test
    public void refreshOfAnUnlistableFolderKeepsItsListing() throws Exception {
        File dir = Files.createTempDirectory("explorer").toFile();
        new File(dir, "a.txt").createNewFile();
        // The node is created while the directory holds one file, so it starts with one child.
        DirNode node = new DirNode(new DataExplorer(new ArrayList()), dir);
        // Replaces the directory with a plain file at the same path, so listing it on refresh
        // fails.
        new File(dir, "a.txt").delete();
        dir.delete();
        dir.createNewFile();
        try {
            // refresh must throw ExplorationException; reaching fail means it did not.
            node.refresh();
            fail();
        } catch (ExplorationException e) {
            assertEquals(1, node.getChildCount());
        } finally {
            // Removes the plain file left at the directory's path.
            dir.delete();
        }
    }

    /**
     * Depth-first search returning the first JSplitPane, or null when there is none. The cast to
     * Container holds because the view is a Swing component and the recursion only descends into
     * Containers.
     */
    private static JSplitPane splitPane(Component c) {
        if (c instanceof JSplitPane) {
            return (JSplitPane) c;
        }
        Component[] children = ((Container) c).getComponents();
        for (int i = 0; i < children.length; i++) {
            if (children[i] instanceof Container) {
                JSplitPane s = splitPane(children[i]);
                if (s != null) {
                    return s;
                }
            }
        }
        return null;
    }
}
