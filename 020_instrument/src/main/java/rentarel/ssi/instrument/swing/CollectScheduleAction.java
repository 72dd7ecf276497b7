package rentarel.ssi.instrument.swing;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import rentarel.ssi.core.swing.JInputPane;
import rentarel.ssi.core.swing.JValidatingPanel;
import rentarel.ssi.core.util.PathResolver;
import rentarel.ssi.corex.singlextal.Instrument;
import rentarel.ssi.corex.singlextal.Scan;
import rentarel.ssi.corex.singlextal.ScanDescriptor;
import rentarel.ssi.corex.singlextal.ScanTemplate;
import rentarel.ssi.corex.singlextal.ScanUtilities;
import rentarel.ssi.corex.singlextal.Schedule;
import rentarel.ssi.corex.singlextal.swing.JScheduleEditor;
import rentarel.ssi.singlextal.sample.ImageDirectory;
import rentarel.ssi.singlextal.sample.RegisteredSampleDirectories;
import rentarel.ssi.singlextal.sample.Sample;

/**
 * Action to collect scans in a ScheduleEditor.  Pop up a dialog asking
 * exactly which scans to collect: the selected scans or the entire
 * list.
 */
public class CollectScheduleAction extends AbstractAction {

 	private static final URL url = JScheduleEditorView.class.getResource ("/rentarel/ssi/instrument/images/Collect16.gif");
 	
	private final JScheduleEditor editor;
	private final Instrument instrument;
	
	public CollectScheduleAction (JScheduleEditor editor, Instrument instrument)
	{
		super("Collect...", new ImageIcon (url));
		this.editor = editor;
		this.instrument = instrument;
		putValue(MNEMONIC_KEY, Integer.valueOf((int) 'L'));
		putValue(SHORT_DESCRIPTION, "Collect or queue images");
		editor.getWarningSupport().addAction(this);
	}

	public void actionPerformed(ActionEvent e) {
		Schedule schedule = prompt (editor.getSelectedScans(), 
									editor.getSchedule(),
									SwingUtilities.getRoot(editor));
		// A null schedule means the dialog was cancelled.
		if (schedule != null)
			collect (this.instrument, schedule);
	}
	
	/**
	 * Prompt the user, asking exactly which set of images to collect: the
	 * selected scans or the entire schedule.
	 * @param selected selected scans
	 * @param all entire schedule
	 * @param comp parent component of the dialog
	 * @return which scans to collect: all or selected.
	 */
	public static Schedule prompt (Schedule selected, Schedule all, Component comp)
	{
		// Returns one of the two schedules passed in, unchanged, or null unless the user confirms.
		Schedule schedule = null;
		JConfirm confirm = new JConfirm (all, selected);
		confirm.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		int val = JInputPane.showInputDialog (
				comp, confirm, "Collect scans", confirm.getWarningSupport(),
				"Choose which scans to collect", "Collect");
		if (val == JInputPane.OK)
			schedule = confirm.getSchedule();
		return schedule;
	}
	
	/**
	 * Collect the scans specified in a schedule and add them to the list
	 * of current sample's scans, if any.
	 * 
	 * @param instrument instrument used to queue the scans for collection
	 * @param schedule scans to be queued
	 */
	private static void collect (Instrument instrument, Schedule schedule)
	{
		// Paths are made absolute first, so both the sample registration and the queued scans see
		// absolute templates.
		Schedule sched = deriveAbsolute (schedule);
		addToSample (sched);
		instrument.collectLater(sched);
	}
	
	/**
	 * Add the scans to the matching image directories of the current sample.
	 * @param scans scans to be added
	 */
	public static void addToSample (Schedule scans)
	{
		Sample sample =
			RegisteredSampleDirectories.instance().getSingleton().getSample();
		// Without a current sample nothing is recorded. Scans whose template directory is not an
		// image directory of the sample are also skipped.
		if (sample != null) {
			for (Iterator i=scans.iterator(); i.hasNext(); ) {
				Scan scan = (Scan) i.next();
				ImageDirectory dir = sample.getImageDirectory(scan.getTemplate().getParentFile());
				if (dir != null)
					dir.getScans().add(new ScanDescriptor (scan));
			}
		}
	}
	
	/**
	 * Convert all scan templates to absolute file system paths.
	 * @param schedule current schedule
	 * @return new schedule with absolute paths used for the scan templates
	 */
	public static Schedule deriveAbsolute (Schedule schedule)
	{
		Schedule sched = new Schedule ();
		for (Iterator j=schedule.iterator(); j.hasNext();) {
			Scan s = (Scan) j.next();
			// Each scan is replaced by new Scan(s) before setTemplate, so the scans of the given
			// schedule keep their own templates.
			s = new Scan (s);
			s.setTemplate (ScanTemplate.createFromTemplate 
					       (PathResolver.resolve (s.getTemplate().toFile()).toString()));
			sched.add(s);
		}
		return sched;
	}
	
	/**
	 * Subclass to prompt user as to which set of scans to collect: all
	 * or selected.
	 */
	private static class JConfirm extends JValidatingPanel {
		
		private final JRadioButton selButton, allButton, customButton;
		private final Schedule all;
		private final Schedule sel;
		
		public JConfirm (Schedule all, Schedule sel)
		{
			this.all = all;
			this.sel = sel;
			selButton = new JRadioButton ("Selected scans");
			allButton = new JRadioButton ("All scans");
			customButton = new JRadioButton ("Scans:");
			
			selButton.addActionListener(new ActionListener () {
				public void actionPerformed (ActionEvent e)
				{
					updateWarnings ();
				}
			});
			allButton.addActionListener(new ActionListener () {
				public void actionPerformed (ActionEvent e)
				{
					updateWarnings();
				}
			});
			
			ButtonGroup group = new ButtonGroup ();
			group.add(selButton);
			group.add(allButton);
			group.add(customButton);
			setLayout(new BoxLayout (this, BoxLayout.Y_AXIS));
			add(selButton);
			add(allButton);
			// With nothing selected the first choice is disabled. "All scans" is the default
			// either way.
			if (sel.size() == 0)
				selButton.setEnabled(false);
			allButton.setSelected(true);
			// Warnings are computed once here for the default choice and again whenever a radio
			// button fires.
			updateWarnings ();
		}
		
		private void updateWarnings ()
		{
			Schedule schedule = getSchedule ();
			// Old warnings are cleared first, so switching to a schedule without conflicts removes
			// the warning.
			warningSupport.removeAll();
			if (ScanUtilities.anyImageExists(schedule) ||
				ScanUtilities.imageFilenamesOverlap(schedule))
			warningSupport.putWarning(this, "Images will be overwritten");
		}
		
		public Schedule getSchedule ()
		{
			// Any state other than "Selected scans" yields the entire schedule.
			if (selButton.isSelected())
				return sel;
			else
				return all;
		}
	}

}
