/*
 * Creates a new job of a default job type and appends it to the job controller's queue. The
 * constructor resolves the default type from a stored user preference, falling back to the first
 * registered job type. Invoking the action with a command naming another type, optionally followed
 * by " Job", switches the default and saves it back to the preference. Job names come from a
 * per-instance counter, giving Job1, Job2 and so on.
 */
package rentarel.ssi.director.action;

import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import rentarel.ssi.core.Status;
import rentarel.ssi.director.DirectorModule;
import rentarel.ssi.director.Job;
import rentarel.ssi.director.JobQueue;
import rentarel.ssi.director.JobType;

/**
 * Action which instantiates new job objects and adds them to the job queue and table.
 */
public class JobNewAction extends AbstractAction {
	/**
	 * Per-user preference node for this class's package; holds the name of the last chosen default
	 * type.
	 */
	private final Preferences prefs = Preferences.userNodeForPackage(getClass()); 
	private static final String DEFAULT_TYPE_KEY = "defaultType";
	public static final Icon ICON = new ImageIcon(DirectorModule.class.getResource("/images/FileNew16.gif"));

	private final DirectorModule module;
	private JobType defaultType;
	/**
	 * Only increases; it is incremented while the Job arguments are evaluated, so a failed
	 * creation still uses up a number.
	 */
	private int jobIdCounter = 1;
	
	/**
	 * Constructor.
	 * @param module director module
	 */
	public JobNewAction(final DirectorModule module) {
		super("New", ICON);
		this.module = module;
		String name = prefs.get(DEFAULT_TYPE_KEY, null);
		
		JobType firstPlugin = null, preferredPlugin = null;
		// The loop records the first type, then stops at once when no preference exists, or at the
		// type whose name equals the stored one.
		for (Iterator it = module.jobPlugins(); it.hasNext(); ) {
			JobType jobType = (JobType) it.next();
			if (firstPlugin == null)
				firstPlugin = jobType;
			
			if (name == null)
				break;
			
			if (name.equals(jobType.getName())) {
				preferredPlugin = jobType;
				break;
			}
		}
		
		// A stored name matching no type falls back to the first; with no types at all defaultType
		// stays null and actionPerformed throws.
		if (preferredPlugin != null)
			defaultType = preferredPlugin;
		else if (firstPlugin != null)
			defaultType = firstPlugin;
		else
			defaultType = null;
		
		if (defaultType != null)
			updateTooltip();
	}
	
	public void actionPerformed(final ActionEvent evt) {
		if (defaultType == null)
			throw new IllegalStateException();
		
		// Update the default job type?
		String name = evt.getActionCommand();
		// Example: a command "X Job" yields "X"; a command without the suffix is used unchanged.
		if (name != null && name.endsWith(" Job"))
			name = name.substring(0, name.indexOf(" Job"));
		
		// A name matching no registered type leaves the default and the preference unchanged.
		if (name != null && !name.equals(defaultType.getName())) {
			for (Iterator it = module.jobPlugins(); it.hasNext(); ) {
				JobType jobType = (JobType) it.next();
				if (name.equals(jobType.getName())) {
					defaultType = jobType;
					updateTooltip();
					prefs.put(DEFAULT_TYPE_KEY, defaultType.getName());
					break;
				}
			}
		}
		
		// Create new job object and queue
		try {
			JobQueue jobQueue = module.getJobController().getJobQueue();
			jobQueue.append(new Job("Job" + (jobIdCounter++), defaultType, jobQueue), true, true);
		}
		catch (Exception e) {
			// Failures are printed and reported through Status instead of propagating to the
			// caller.
			e.printStackTrace();
			Status.dispatchMessage("Unable to create Job object: " + e, "Error");
		}
	}
	
	private void updateTooltip() {
		putValue(SHORT_DESCRIPTION, "Create a new " + defaultType.getName() + " job");
	}
}
