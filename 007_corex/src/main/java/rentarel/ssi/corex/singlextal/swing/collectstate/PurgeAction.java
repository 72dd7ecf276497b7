package rentarel.ssi.corex.singlextal.swing.collectstate;

import java.awt.event.ActionEvent;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

import rentarel.ssi.corex.singlextal.Schedule;
import rentarel.ssi.corex.singlextal.ScheduleWorkspace;
import rentarel.ssi.corex.singlextal.swing.ScheduleTableModel;

/**
 * Remove the completed scans from the schedule.
 *
 */
class PurgeAction extends AbstractAction {
	final static private URL url;
	static
	{
		url = PurgeAction.class.getResource("/rentarel/ssi/instrument/images/Garbage16.gif");
	}
	
	final private ScheduleTableModel model;
	final private ScheduleWorkspace workspace;
	
/**
 * Create the purge action.
 * @param model schedule table model tracking the current and next rows
 * @param workspace workspace holding the schedule to purge
 */
public PurgeAction(ScheduleTableModel model, ScheduleWorkspace workspace) {
	super();
	this.model = model;
	this.workspace = workspace;
	
	putValue(NAME, "Purge");
	putValue(SMALL_ICON, new ImageIcon(url));
	putValue(SHORT_DESCRIPTION, "Remove all completed scans");
}
	
/**
 * Completed rows are those above the current row, or above the next row when nothing is
 * collecting.
 */
public void actionPerformed(ActionEvent ev) {
	//Delete everything up to the (next or current).
	
	int deletelim = model.getNextRow();
	if (model.hasCurrent())
		deletelim = model.getCurrentRow();
		
	Schedule schedule = workspace.getSchedule();
	
	//Delete this many rows.
	int size = schedule.size();
	// Index 0 is always removed because the rows shift up. Example: a limit of 3 with 5 scans
	// leaves the last 2, and the size bound stops it on a shorter schedule.
	for (int i=0; i<deletelim && i<size; ++i)
		schedule.remove(0);
}
}
