package rentarel.ssi.corex.singlextal.swing.collectstate;

import java.awt.Dimension;
import java.awt.Insets;
import java.io.File;
import java.net.URL;
import java.util.Date;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import rentarel.ssi.core.swing.JView;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.corex.singlextal.CollectionEvent;
import rentarel.ssi.corex.singlextal.CollectionListener;
import rentarel.ssi.corex.singlextal.Instrument;
import rentarel.ssi.corex.singlextal.Scan;
import rentarel.ssi.corex.singlextal.Schedule;
import rentarel.ssi.corex.singlextal.ScheduleWorkspace;
import rentarel.ssi.corex.singlextal.swing.JStopCollection;
import rentarel.ssi.corex.singlextal.swing.ScheduleTableModel;

/**
 * Display the current state of the collection in the instrument.  Show
 * the number of images that have been collected.  This view requires a
 * collection device in order to function.  In particular, it needs
 * information from the device collection thread.
 *
 */
public class JState extends JView {
	final static private URL url;
	static {
		// The icon is optional. The constructor uses this url only when the resource is found.
		url = JState.class.getResource("/rentarel/ssi/instrument/images/CollectState16.gif");
	}
	
	//Components for display.
	final private JProgressBar scanProg = new JProgressBar();
	final private JLabel finishTime = new JLabel("ETA: ");
	final private JLabel curImage = new JLabel("Current image:");
	final private JStateTable scheduleTable;
	final private ScheduleTableModel model;

	final private Instrument instrument; //Reference to the instrument device.
	final private CollectionListener collectionListener = new CollectListener();
	
	final private Schedule schedule = new Schedule();
	private Scan curScan; //Maintain reference to scan being collected.
/**
 * Create a new JState.
 * @param instrument instrument this panel is watching.
 */
public JState(Instrument instrument) {
	super("Image Collection State");
	 
	if(url != null) {
		putClientProperty("icon", new ImageIcon(url));
	}
	
	// The table is built first because the model field is taken from it.
	scheduleTable = new JStateTable(instrument);
		
	//Set up the schedule table.
	ScheduleWorkspace workspace = new ScheduleWorkspace(schedule);
	workspace.setEditable(false);
	scheduleTable.setWorkspace(workspace);
	model = scheduleTable.getScheduleTableModel();
	JScrollPane scroller = new JScrollPane(scheduleTable);
	scroller.setPreferredSize(new Dimension(160, 100));
	scanProg.setStringPainted(true);
	scanProg.setString("");
	
	this.instrument = instrument;
	// Collection events may arrive off the event dispatch thread, so the listener hops to it where
	// the schedule is changed.
	instrument.addCollectionListener(collectionListener);
	
	//*** Create the view actions. These are used for the buttons and the
	//popup menu.
	//State Action.
	URL scanstateurl = getClass().getResource("/rentarel/ssi/corex/singlextal/images/Scan.gif");
	ImageIcon scanstateIcon = new ImageIcon(scanstateurl);
	JButton detail = new JButton(scanstateIcon);
	detail.setMargin(new Insets(0, 0, 0, 0));
	JButton stateButton = new JButton(new ScanStateAction(scheduleTable));
	stateButton.setText("");
	
	//Remove Action.
	JButton remove = new JButton(new ScanRemoveAction(scheduleTable, instrument));
	remove.setText("");

	JButton recollect = new JButton(new ScanRecollectAction(scheduleTable, instrument));
	recollect.setText("");
	
	//Purge completed Action.
	JButton purge = new JButton(new PurgeAction(model, workspace));
	purge.setText("");
	
	//*** Create the toolbar.
	JToolBar bar = new JToolBar();
	bar.setRollover(false);
	bar.setFloatable(false);

	
	//Add the buttons.
	bar.add(stateButton);
	bar.add(remove);
	bar.add(recollect);
	bar.addSeparator();
	bar.add(purge);
			

	//*** Create the stop collection panel.
	JStopCollection stopCol = new JStopCollection(instrument, model, workspace);

	//Current Image Panel: for the filename and toolbar.
	final int GAP = 5;
	curImage.setToolTipText("Current image:");
	JPanel imgPanel = new JPanel();
	// Sizes are margin 0, filled label column, gap, toolbar at preferred size, margin 0.
	imgPanel.setLayout(new TableLayout(new double[][] {
			{0, TableLayout.FILL, GAP, TableLayout.PREFERRED, 0}, //columns
			{0, TableLayout.PREFERRED, 0} //Rows
		}));
	imgPanel.add(curImage, "1 1 l c");
	imgPanel.add(bar, "3 1 r c");
	
	//*** Layout remaining components
	this.setLayout(new TableLayout(new double[][] {
			{GAP, TableLayout.PREFERRED, GAP, TableLayout.FILL, GAP}, //columns: gap - label - gap filled gap
			{GAP, TableLayout.PREFERRED, GAP, TableLayout.PREFERRED, GAP, TableLayout.PREFERRED, GAP,
				TableLayout.FILL, GAP, TableLayout.PREFERRED, GAP} //Rows
		}));

	// A constraint is column, row and alignment. Four numbers give start and end cells, so "1 3 3
	// 3" spans columns 1 to 3 of row 3.
	this.add(new JLabel("Scan:"), "1 1 l c");
	this.add(scanProg, "3 1 f f");
	this.add(finishTime, "1 3 3 3");
	this.add(imgPanel, "1 5 3 5");
	this.add(scroller, "1 7 3 7");
	this.add(stopCol, "3 9 r c");
}
/**
 * Return the schedule table model.
 */
public ScheduleTableModel getScheduleTableModel() {
	return scheduleTable.getScheduleTableModel();
}

/**
 * Update the scan progress bar.
 */
private void updateScan(int imgNum) {
	//Update the bar.
	int numImgs = curScan.getNumImages().intValue();
	// curScan must be non-null. Example: start 10 with 5 images; imgNum 12 shows "3 of 5 images"
	// and imgNum 14 shows "Scan complete".
	int nextImg = curScan.getStartImageNumber().intValue();
	
	scanProg.setValue(imgNum);
	if (imgNum - nextImg + 1 == numImgs)
		scanProg.setString("Scan complete");
	else
		scanProg.setString((imgNum-nextImg+1) + " of " + numImgs + " images");
}

/**
 * Return the total number of images that have been queued in this schedule.
 * @return the total number of images that have been queued in this schedule.
 */
private int numImages() {
	// An empty schedule gives 0.
	int total = 0;
	for(Iterator i = schedule.iterator(); i.hasNext(); ) {
		Scan scan = (Scan) i.next();
		total += scan.getNumImages().intValue();
	}
	return total;
}
/**
 * Listen to the progress of the collection.
 */
private class CollectListener implements CollectionListener {

	public void scanQueued(final CollectionEvent ev) {
		// On the event dispatch thread the add happens at once, so the schedule order matches the
		// order of the events.
		if (SwingUtilities.isEventDispatchThread()) {
			//Add the scan to the schedule.
			schedule.add(ev.getScan());
		}
		else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					//Add the scan to the schedule.
					schedule.add(ev.getScan());
				}
			});
		}
	}

	public void scanDequeued(final CollectionEvent ev) {
		if (SwingUtilities.isEventDispatchThread()) {
			//Remove the scan from the schedule
			schedule.remove(ev.getScan());
		}
		else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					//Remove the scan from the schedule
					schedule.remove(ev.getScan());
				}
			});
		}
	}
	
	/**
	 * Expects no current row. This method changes the schedule and components on the event
	 * dispatch thread.
	 */
	public void scanCollecting(final CollectionEvent ev) {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					scanCollecting(ev);
				}
			});
			return;
		}
		
		//Setup the display to show that a new scan is being collected.
		assert !model.hasCurrent();
		
		//Add the updated scan to the schedule.
		if (model.hasNext()) {		
			// The scan is put at the next row so that startNext() below marks it as current. With
			// no next row it is appended.
			schedule.add(model.getNextRow(), ev.getScan());
		}
		else {
			schedule.add(ev.getScan());	
		}
		// Must follow the insert, otherwise the wrong row becomes current.
		Object x = model.startNext(); //Move to the next row.
		assert x != null : "There is no valid next row";
		finishTime.setText("ETA:"); //Remove text.
	
		curScan = ev.getScan(); //Save the current scan.
		
		//Update the progress bar: Reset the progress bar to 0 since this is a new scan.
		int numImgs = curScan.getNumImages().intValue();
		int nextImg = curScan.getStartImageNumber().intValue();
		int maxImg = nextImg + numImgs - 1;
	
		// The minimum is one below the first image so the bar starts empty. Example: start 10 with
		// 5 images gives the range 9 to 14.
		scanProg.setMinimum(nextImg-1); //The first value is one less than this.
		scanProg.setMaximum(maxImg);
		updateScan(nextImg - 1);
		
		//Update the current image from the scan.
		File img = curScan.getTemplate().buildFile(nextImg);
		curImage.setText("Current image: " + img.getName());
		curImage.setToolTipText("Current image: " + img);
	}
	
	public void scanCollected(final CollectionEvent ev) {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					scanCollected(ev);
				}
			});
			return;
		}
		
		// finishCurrent() needs a current row. It runs before curScan is cleared.
		assert model.hasCurrent();
		model.finishCurrent();
		assert ev.getScan() == curScan;
		curScan = null; //View is done editing the scan.
		
		//Reset the time and scan progress bar.
		finishTime.setText("ETA:");
		scanProg.setValue(0);
		scanProg.setString("");
		
		curImage.setText("Current image:");
		curImage.setToolTipText("Current image:");
	}
	
	public void imageCollected(final CollectionEvent ev) {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					imageCollected(ev);
				}
			});
			return;
		}
	
		//Updates can be received before a scan is setup.
		if (curScan != null) {
			//Update the scan progress bar.
			updateScan(ev.getImageNumber());

			//Update the current image.
			int imgNum = ev.getImageNumber() + 1;
			// The label moves to the following image only while that image is within the scan.
			// Example: start 10 with 5 images stops at 14.
			if (imgNum < curScan.getStartImageNumber().intValue()+curScan.getNumImages().intValue()) {
				File img = curScan.getTemplate().buildFile(imgNum);
				curImage.setText("Current image: " + img.getName());
				curImage.setToolTipText("Current image: " + img);
			}
		}
	}
	
	public void collectionUpdate(final CollectionEvent ev) {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					collectionUpdate(ev);
				}
			});
			return;
		}
		// ETA update.
		Date eta = ev.getScanFinish();
		finishTime.setText("ETA: " + DateUtils.getDateString(eta, true));
	}
}

}
