package rentarel.ssi.singlextal.sample.swing;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import rentarel.ssi.core.swing.JView;
import rentarel.ssi.core.swing.VTextIcon;
import rentarel.ssi.explorer.DataExplorer;
import rentarel.ssi.explorer.DataNode;
import rentarel.ssi.explorer.DataType;
import rentarel.ssi.explorer.ExplorationException;
import rentarel.ssi.explorer.JDataExplorerView;
import rentarel.ssi.singlextal.sample.RegisteredSampleDirectories;
import rentarel.ssi.singlextal.sample.Sample;
import rentarel.ssi.singlextal.sample.SampleDirectory;
import rentarel.ssi.singlextal.sample.swing.nodes.SampleNode;

/**
 * This class displays information about a sample.
 */
public class JSampleView extends JView {


    /**
     * The icon for samples.
     */
    private static final URL SAMPLE_URL = SampleDataType.class.getResource("/rentarel/ssi/singlextal/sample/images/Sample16.gif"); //$NON-NLS-1$


    /**
     * Test the class.
     * 
     * @param args ignored
     * @throws InstantiationException if an error occurs
     * @throws IllegalAccessException if an error occurs
     * @throws ClassNotFoundException if an error occurs
     * @throws UnsupportedLookAndFeelException if an error occurs
     */
    public static void main(String[] args) 
        throws ClassNotFoundException, InstantiationException, IllegalAccessException, UnsupportedLookAndFeelException {
        
        // Uses the platform's look and feel.
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        
        JSampleView view = new JSampleView();
        JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.getContentPane().add(view);
        frame.pack();
        frame.setSize(700, 400);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }
    
    
    /* 
     * Model and UI.
     */
    private final SampleDirectory sampleDirectory;
    private final JSampleInfo info;
    private final DataExplorer dataExplorer;
    private final JDataExplorerView jexplorer;
    
    /**
     * Constructor.
     */
    public JSampleView() {
        super("Sample"); //$NON-NLS-1$
        
        // SAMPLE_URL is an absolute resource path, so the class used to look it up does not change
        // which file is found.
        this.setIcon(new ImageIcon(SAMPLE_URL));
        this.setToolBar(
            new Action[] {new NewSampleAction(), new OpenSampleAction()}
        );
        
        /*
         * Use the singleton sample since this is being used in a single sample
         * perspective.
         */
        this.sampleDirectory = RegisteredSampleDirectories.instance().getSingleton();
        // Each change of the singleton sample rebuilds the explorer tree.
        this.sampleDirectory.addPropertyChangeListener(
                "sample", //$NON-NLS-1$
                new PropertyChangeListener() {
                	public void propertyChange(PropertyChangeEvent e) {
                		updateScans();
                	}
                });
        this.info = new JSampleInfo(this.sampleDirectory);
        
        /*
         * Create the explorer.
         */
        this.jexplorer = new JDataExplorerView(Preferences.userNodeForPackage(JSampleView.class));
    	List<DataType> dataTypes = new LinkedList<DataType>();
    	dataTypes.add(new SampleDataType());
        this.dataExplorer = new DataExplorer(dataTypes); 
    	jexplorer.setDataExplorer(this.dataExplorer);
    	jexplorer.setRootVisible(true);

    	/*
         * Create the tabbed pane with vertical tab labels.
         */
        JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.LEFT);
        // Tabs sit on the left with null titles; the rotated icons supply the text, so the labels
        // read vertically.
        VTextIcon summaryIcon = new VTextIcon(tabbedPane, "Summary", VTextIcon.ROTATE_LEFT); //$NON-NLS-1$
        VTextIcon detailsIcon = new VTextIcon(tabbedPane, "Details", VTextIcon.ROTATE_LEFT); //$NON-NLS-1$
        tabbedPane.addTab(null, summaryIcon, this.info);
        tabbedPane.addTab(null, detailsIcon, this.jexplorer);
        this.setLayout(new BorderLayout());
        this.add(tabbedPane);
        
        // The listener only reacts to later changes, so the sample already present is shown here.
        this.updateScans();
    }


    /**
     * Updates the scans.
     */
    private void updateScans() {
    	Sample sample = this.sampleDirectory.getSample();
    	// When the sample becomes null, the explorer keeps its last root.
    	if (sample != null) {
            this.dataExplorer.setRoot(new SampleNode(this.dataExplorer, sample));
            JTree tree = this.jexplorer.getTree();
            tree.setShowsRootHandles(true);
            // Selects the root row. Row indices count only visible rows, so row 1 is the root's
            // first child only while the root is expanded.
            tree.setSelectionInterval(0, 0);
            tree.expandRow(1);
            tree.expandRow(0);
    	}
    }
    

	/**
	 * This class identifies samples. It matches directories that contain a 
	 * sample file.
	 */
	private static class SampleDataType extends DataType {

	    /**
	     * Constructor.
	     */
	    public SampleDataType() {
	        super("Sample", "Sample description"); //$NON-NLS-1$ //$NON-NLS-2$
	    }
	    
	    
	    /** 
	     * {@inheritDoc}
	     */
	    @Override
	    public boolean canHandleFile(File file) {
	        // A directory matches only if it holds sample.xml and also loads as a sample. The load
	        // is repeated in createNode.
	        if (!file.isDirectory()) return false;
	        
	        File sampleFile = new File(file, "sample.xml"); //$NON-NLS-1$
	        if (!sampleFile.exists()) {
	        	return false;
	        }
	        
	        /*
	         * Make sure file directory can create sample.
	         */
	        SampleDirectory sampleDirectory = new SampleDirectory();
			try {
				sampleDirectory.setSampleDirectory(file);
			}
			catch (IOException e) {
				return false;
			}
			return true;
	    }
	    
	    
	    /** 
	     * {@inheritDoc}
	     */
	    @Override
	    public DataNode createNode(
	        DataNode parent,
	        File file) 
	        throws ExplorationException {
	        
			SampleDirectory sampleDirectory = new SampleDirectory();
			try {
				sampleDirectory.setSampleDirectory(file);
			}
			catch (IOException e) {
				// The IOException is wrapped so the explorer reports it as an exploration failure.
				throw new ExplorationException("Unable to create sample", e); //$NON-NLS-1$
			}
	        return new SampleNode(parent, sampleDirectory.getSample());
	    }
	}

}
