/*
 * Builds a split view with a single-selection tree of DataNodes on the left and a details panel on
 * the right. Selecting a node shows the node's own component, or the shared property table when it
 * has none. A right-click popup offers Refresh, which climbs from the selected node until a
 * refresh succeeds, and Properties, which opens a non-modal dialog. The tree model is supplied
 * later through setDataExplorer.
 */
package rentarel.ssi.explorer;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeSelectionModel;

import rentarel.ssi.core.swing.JView;

/**
 * JDataExplorerView is the main user interface component of the data explorer
 * module. Its divider allows the user to resize the tree portion of the view
 * or the property page details portion.
 */
public class JDataExplorerView extends JView implements ActionListener {

    private final JTree tree;

    private final JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

    private final JDetailsPropertyPage defaultDetails = new JDetailsPropertyPage();

    private final JToolBar toolBar = new JToolBar();

    private final JPopupMenu contextMenu = new JPopupMenu();

    private final JMenuItem refreshMI = new JMenuItem("Refresh");

    private final JMenuItem propertiesMI = new JMenuItem("Properties");

    private final JPanel detailsPanel = new JPanel(new BorderLayout());

    private final Preferences prefs;

    /**
     * Popup triggers arrive on mouse press on some platforms and on release on others, so both
     * events are checked.
     */
    private final MouseListener mouseListener = new MouseAdapter() {

        public void mousePressed(MouseEvent event) {
            if (event.isPopupTrigger()) {
                showMenu(event.getX(), event.getY());
            }
        }

        public void mouseReleased(MouseEvent event) {
            if (event.isPopupTrigger()) {
                showMenu(event.getX(), event.getY());
            }
        }
    };

    public JDataExplorerView(Preferences prefs) {
        super("Data Explorer");
        this.prefs = prefs.node("JDataExplorerView");

        setIcon(new ImageIcon(this.getClass().getResource("/images/DataExplorer16.gif")));

        // Create the new tree
        tree = new JTree();
        tree.setShowsRootHandles(true);
        tree.setCellRenderer(new DataNodeCellRenderer());
        // The tree must be registered with the ToolTipManager for the renderer's description
        // tooltips to appear.
        ToolTipManager.sharedInstance().registerComponent(tree);
        tree.addMouseListener(mouseListener);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                // This is null when the selection is cleared, which leaves the details panel
                // empty.
                DataNode dataNode = (DataNode) tree.getLastSelectedPathComponent();

                detailsPanel.removeAll();
                if (dataNode != null) {
                    JComponent component = dataNode.getComponent();
                    if (component == null) {
                        defaultDetails.setDataNode(dataNode);
                        detailsPanel.add(defaultDetails);
                    } else {
                        detailsPanel.add(component);
                    }
                }
                // Both calls are needed after swapping the panel's content, so it is laid out
                // again and then redrawn.
                detailsPanel.revalidate();
                detailsPanel.repaint();
            }
        });
        JScrollPane treeScrollPane = new JScrollPane(tree,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        // Create split pane using a sub-panel for the user interface
        splitPane.setOneTouchExpandable(true);
        splitPane.setBorder(null);
        // A weight of 0.5 splits any extra width evenly between the tree and the details when the
        // view is resized.
        splitPane.setResizeWeight(0.5);
        splitPane.setLeftComponent(treeScrollPane);
        splitPane.setRightComponent(detailsPanel);
        // Zero means no position was saved and leaves the split pane's default; any positive saved
        // pixel location is restored.
        int dividerLoc = this.prefs.getInt("divider", 0);
        if (dividerLoc > 0) {
            splitPane.setDividerLocation(dividerLoc);
        }
        splitPane.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY,
                new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent evt) {
                        // Every divider move writes the new location back, so the next view opens
                        // at the last position.
                        JDataExplorerView.this.prefs.putInt("divider", splitPane
                                .getDividerLocation());
                    }
                });
        add(splitPane);

        refreshMI.addActionListener(this);
        propertiesMI.addActionListener(this);
        contextMenu.add(refreshMI);
        contextMenu.addSeparator();
        contextMenu.add(propertiesMI);
    }

    public void setRootVisible(boolean value) {
        tree.setRootVisible(value);
    }

    public void setDataExplorer(DataExplorer dataExplorer) {
        tree.setModel(dataExplorer);
    }

    public JTree getTree() {
        return tree;
    }

    protected void showMenu(int x, int y) {
        // Right-clicking a row selects it first so the menu acts on the row under the pointer; a
        // click on empty space keeps the current selection, and the menu opens only if something
        // is selected.
        int row = tree.getRowForLocation(x, y);
        if (row > -1) {
            tree.setSelectionRow(row);
        }
        if (!tree.isSelectionEmpty()) {
            contextMenu.show(tree, x, y);
        }
    }

    public void actionPerformed(ActionEvent event) {
        if (event.getSource() == refreshMI) {
            DataNode dataNode = (DataNode) tree.getLastSelectedPathComponent();
            // If refresh fails, for example because the selected file was deleted, the loop
            // retries on the parent and keeps climbing until a refresh succeeds or the root's null
            // parent ends it.
            while (dataNode != null) {
                try {
                    dataNode.refresh();
                    break;
                } catch (ExplorationException e) {
                    // XXX update dataNode with specified errmsg
                    dataNode = (DataNode) dataNode.getParent();
                }
            }
        } else if (event.getSource() == propertiesMI) {
            DataNode dataNode = (DataNode) tree.getLastSelectedPathComponent();
            // The dialog takes its owner frame from this view and is placed relative to it.
            JPropertiesDialog propertiesDialog = new JPropertiesDialog(this, dataNode);
            propertiesDialog.setVisible(true);
        }
    }
}
