package rentarel.ssi.singlextal.sample.swing.nodes;

import java.awt.BorderLayout;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

import rentarel.ssi.corex.crystal.Crystal;
import rentarel.ssi.corex.crystal.JSpaceGroupLabel;
import rentarel.ssi.dtheaderedit.DtHeaderEditor;
import rentarel.ssi.explorer.DataNode;
import rentarel.ssi.explorer.ExplorationException;
import rentarel.ssi.jdtrektools.CrystalCodec;
import rentarel.ssi.jdtrektools.DtFormatException;
import rentarel.ssi.jdtrektools.DtHeader;
import rentarel.ssi.jdtrektools.swing.JUnitCellOrientationLabel;

/**
 * Leaf node for one header file. Its panel shows the cell and space group read from the file, the
 * file name, and a button that opens the header editor.
 */
public class HeaderFileNode extends DataNode {
    
    private static final Logger LOGGER = Logger.getLogger(HeaderFileNode.class);
    
    private final File file;
    private JComponent component = null;
    
    public HeaderFileNode(DataNode parent, File file) {
        super(parent);
        this.file = file;
    }
    
    /**
     * Rebuilds the panel so it reflects the file's current contents.
     */
    public void refresh() throws ExplorationException {
        super.refresh();
        createComponent();
    }
    
    /**
     * The local panel shadows the field; the field is assigned only at the end, so a half-built
     * panel is never returned.
     */
    private void createComponent() {
        JPanel component = new JPanel(new BorderLayout());
        
        // Add cell & SG info from the header file
        try {
            // Any read or parse failure leaves out only the cell and space group labels; the name
            // and editor button below are still added.
            Crystal crystal = CrystalCodec.create(DtHeader.readHeader(file));
            JUnitCellOrientationLabel cellLabel = new JUnitCellOrientationLabel(crystal);
            JSpaceGroupLabel sgLabel = new JSpaceGroupLabel(crystal);
            cellLabel.setBorder(BorderFactory.createTitledBorder("Cell"));
            sgLabel.setBorder(BorderFactory.createTitledBorder("Space Group"));
            JPanel labels = new JPanel();
            labels.setLayout(new BoxLayout(labels, BoxLayout.Y_AXIS));
            labels.add(cellLabel);
            labels.add(sgLabel);
            // Added without a constraint, so the labels go in the CENTER region.
            component.add(labels);
        } catch (FileNotFoundException e) {
            // We're harvesting data from (possibly) dozens (if not hundreds) of files, so don't need to show stack trace.
            LOGGER.warn(e.getMessage());
            LOGGER.debug(e.getMessage(), e);
        } catch (IOException e) {
            // We're harvesting data from (possibly) dozens (if not hundreds) of files, so don't need to show stack trace.
            LOGGER.warn(e.getMessage());
            LOGGER.debug(e.getMessage(), e);
        } catch (DtFormatException e) {
            // We're harvesting data from (possibly) dozens (if not hundreds) of files, so don't need to show stack trace.
            LOGGER.warn(e.getMessage());
            LOGGER.debug(e.getMessage(), e);
        }
        component.add(new JLabel(file.getName()), BorderLayout.NORTH);
        JButton button = new JButton(DtHeaderEditor.createActionForHeader(file, component));
        JPanel buttonDrawer = new JPanel();
        buttonDrawer.add(button);
        component.add(buttonDrawer, BorderLayout.SOUTH);
        this.component = component;
    }
    
    /* (non-Javadoc)
     * @see javax.swing.tree.TreeNode#isLeaf()
     */
    public boolean isLeaf() {
        return true;
    }

    public JComponent getComponent() {
        // Built on first request and reused until refresh replaces it.
        if (component == null) {
            createComponent();
        }
        return component;
    }
    
    public String toString() {
        return file.getName();
    }

}
