package rentarel.ssi.singlextal.sample.swing;

import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.corex.crystal.JSpaceGroupLabel;
import rentarel.ssi.jdtrektools.swing.JUnitCellOrientationLabel;
import rentarel.ssi.singlextal.sample.RegisteredSampleDirectories;
import rentarel.ssi.singlextal.sample.Sample;
import rentarel.ssi.singlextal.sample.SampleDirectory;

/**
 * This widget displays information about a sample.
 */
public class JSampleInfo extends JPanel {

	private final SampleDirectory sampleDirectory;
	private final JLabel name = new JLabel();
	private final JLabel directory = new JLabel();
	private final JImageDirectoriesInfo scanSetInfo = new JImageDirectoriesInfo();
	private final JUnitCellOrientationLabel cell;
	private final JSpaceGroupLabel sg;

	
    /**
     * Constructs a widget associated with the singleton sample directory manager.
     */
    public JSampleInfo() {
    	// Shares the application's singleton manager, so changes to the singleton sample refresh
    	// this widget.
    	this(RegisteredSampleDirectories.instance().getSingleton());
    }
	
    
    /**
     * Constructs a widget displaying the given sample.
     * 
     * @param smp the sample whose info should be displayed
     */
    public JSampleInfo(Sample smp) {
    	// A private manager is used, so showing this sample leaves the singleton untouched.
    	this (new SampleDirectory());
    	
    	/*
    	 * Load the sample's directory into this widget's own manager.
    	 */
    	try {
    		this.sampleDirectory.setSampleDirectory(smp.getSampleDirectory());
    	}
    	catch (IOException e) {
    		// A failure is logged and not rethrown; the widget then keeps what the delegated
    		// constructor drew.
    		Logger.getLogger(JSampleInfo.class).warn("Unable to set the sample directory in JSampleInfo: " + e.getMessage()); //$NON-NLS-1$
    		Logger.getLogger(JSampleInfo.class).debug("Unable to set the sample directory in JSampleInfo", e); //$NON-NLS-1$
    		
    	}
    }

    
    /**
     * Constructs a widget associated with a sample directory manager.
     * 
     * @param sampleDirectory the sample directory manager
     */
    public JSampleInfo(SampleDirectory sampleDirectory) {
    	// A small minimum size lets a long path label shrink inside the FILL column. The tooltip
    	// carries the full path.
    	this.directory.setMinimumSize(new Dimension(5, 5));
    	this.sampleDirectory = sampleDirectory;
    	
        // Every change to the "sample" property redraws the labels.
        this.sampleDirectory.addPropertyChangeListener(
                "sample", //$NON-NLS-1$
                new PropertyChangeListener() {
                	public void propertyChange(PropertyChangeEvent e) {
                		update();
                	}
                });
        this.scanSetInfo.setBorder(BorderFactory.createTitledBorder("Images")); //$NON-NLS-1$
        this.cell = new JUnitCellOrientationLabel();
        this.sg = new JSpaceGroupLabel();
        this.cell.setBorder(BorderFactory.createTitledBorder("Cell")); //$NON-NLS-1$
        this.sg.setBorder(BorderFactory.createTitledBorder("Space Group")); //$NON-NLS-1$
        
        /*
         * Layout.
         */
        double gap = 5;
        double infoGap = 5;
        double labelSize = TableLayout.PREFERRED;
        // Even-indexed rows and columns are gaps; content sits in rows 1, 3 and 5.
        double[][] sizes = {
            {gap, TableLayout.PREFERRED, gap, TableLayout.FILL, gap},
            {infoGap, labelSize, infoGap, labelSize, infoGap, labelSize, infoGap} 
        };
        this.setLayout(new TableLayout(sizes));
        this.add(new JLabel("Name:"), "1 1 l c"); //$NON-NLS-1$
        this.add(this.name, "3 1 l c"); //$NON-NLS-1$
        this.add(new JLabel("Root directory:"), "1 3 l c"); //$NON-NLS-1$
        this.add(this.directory, "3 3 f c"); //$NON-NLS-1$
        this.add(this.scanSetInfo, "1 5 3 5"); //$NON-NLS-1$

        /*
         * Force an update.
         */
        this.update();
    }

    
    /**
     * Updates the display. Leaves the widget blank if there is no sample.
     */
    private void update() {
    	Sample sample = this.sampleDirectory.getSample();
    	if (sample == null) {
    		this.name.setText(""); //$NON-NLS-1$
    		this.directory.setText(""); //$NON-NLS-1$
    		this.directory.setToolTipText(""); //$NON-NLS-1$
    	}
    	else {
    		this.name.setText(sample.getName());
    		String dir = sample.getSampleDirectory().toString();
    		this.directory.setText(dir);
    		// The full path is repeated as a tooltip because the label can be narrower than the
    		// path.
    		this.directory.setToolTipText(dir);
    	}
    	this.scanSetInfo.setSample(sample);
    }
    
}
