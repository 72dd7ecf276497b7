/*
 * The main job list: it collects the module's job plugins, sorted by their text, and builds New
 * Job menus from them. It also creates the queue table and the open, import, save, save as, delete
 * and move actions. Menu entries and actions are registered with the Visualization, and the same
 * actions fill the view's toolbar. A table model listener swaps a placeholder label and the
 * table's scroll pane as the queue empties or fills. valueChanged enables Save As only while a row
 * is selected.
 */
package rentarel.ssi.director;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.BevelBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import rentarel.ssi.core.Visualization;
import rentarel.ssi.core.swing.JMenuButton;
import rentarel.ssi.core.swing.JView;
import rentarel.ssi.core.swing.toolbar.DefaultToolBarOrganizer;
import rentarel.ssi.director.action.JobDeleteAction;
import rentarel.ssi.director.action.JobImportAction;
import rentarel.ssi.director.action.JobNewAction;
import rentarel.ssi.director.action.JobOpenAction;
import rentarel.ssi.director.action.JobSaveAction;
import rentarel.ssi.director.action.JobSaveAllAction;
import rentarel.ssi.director.action.JobSaveAsAction;
import rentarel.ssi.director.action.MoveRowDownAction;
import rentarel.ssi.director.action.MoveRowUpAction;

public class JJobQueueView extends JView implements ListSelectionListener {
	/**
	 * Appended to each job type's text to form its menu label, so a type whose text is "X" appears
	 * as "X Job".
	 */
	public static final String JOB_TYPE_MENU_SUFFIX = " Job";

	private final JJobQueueTable jobQueueTable;
	private final JComponent queueComponent;
	private final JLabel emptyComponent = new JLabel("No jobs are currently open.  Either create a new job or open an existing job.");

	private final JobOpenAction jobOpenAction;
	private final JobSaveAction jobSaveAction;
    private final JobSaveAsAction jobSaveAsAction;
	private final JobNewAction jobNewAction;
	private final JobSaveAllAction jobSaveAllAction;
	private final Action deleteRowAction;
	private final Action moveRowUpAction;
	private final Action moveRowDownAction;

	/**
	 * Holds the job plugins in sorted order; it must be filled before createNewJobMenu runs, since
	 * both menus read it.
	 */
	private LinkedList jobTypeList = new LinkedList();

	public JJobQueueView(DirectorModule module, Visualization visualization) {
		super((LayoutManager)null, "Jobs");
		setLayout(new BorderLayout(5, 5));

		final JobController jobController = module.getJobController();

		jobTypeList = new LinkedList();

		for (Iterator iter=module.jobPlugins(); iter.hasNext();) {
			jobTypeList.add(iter.next());
		}

		// Sort the job types/names.
		Collections.sort(jobTypeList, new Comparator() {
			// Sorting by toString matches the text shown in the menus, so items appear in
			// alphabetical order of their labels.
			public int compare(Object o1, Object o2) {
				String s1 = o1.toString();
				String s2 = o2.toString();
				return s1.compareTo(s2);
			}

			public boolean equals(Object o) {
				return false;
			}
		});

		//////////////////////////////////////////////////////////////////////////////
		// Job New ///////////////////////////////////////////////////////////////////
		jobNewAction = new JobNewAction(module);
		JMenu newJobMenu = createNewJobMenu(module, jobNewAction);
		visualization.add(newJobMenu, "/File.aaNew/New.alpha");

		// Build the toolbar new job menu but use the same client for the menu item and the action
		// to prevent duplication of actions.
		JMenu newJobMenu2 = createNewJobMenu(module, jobNewAction);

		//////////////////////////////////////////////////////////////////////////////
		// Job Toolbar ///////////////////////////////////////////////////////////////

		final Component jobMenuButton = new JMenuButton(newJobMenu2.getPopupMenu(), jobNewAction);

		// With no job plugins, every way to create a job is disabled.
		if (jobTypeList.size() == 0) {
			newJobMenu.setEnabled(false);
			jobNewAction.setEnabled(false);
			jobMenuButton.setEnabled(false);
		}

		//////////////////////////////////////////////////////////////////////////////
		// Job Queue /////////////////////////////////////////////////////////////////
		jobQueueTable = new JJobQueueTable(jobController.getJobQueue());
		queueComponent = new JScrollPane(jobQueueTable, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		emptyComponent.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED), BorderFactory.createEmptyBorder(3, 3, 3, 3)));
		emptyComponent.setBackground(Color.WHITE);

		// This picks the first component to show; the listener below keeps the choice current as
		// rows come and go.
		if (jobController.getJobQueue().getRowCount() == 0)
			add(emptyComponent);
		else
			add(queueComponent);

		jobController.getJobQueue().addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent event) {
				// Container.remove does nothing for a component that is not a child, so each
				// branch can remove the other component without checking first.
				if (jobController.getJobQueue().getRowCount() == 0) {
					remove(queueComponent);
					add(emptyComponent);
				} else {
					remove(emptyComponent);
					add(queueComponent);
				}
			}
		});

		//////////////////////////////////////////////////////////////////////////////
		// Job Open //////////////////////////////////////////////////////////////////
		jobOpenAction = new JobOpenAction(jobController, visualization.getParentFrame());
		JMenuItem jobOpenMenu = new JMenuItem("Job...", DirectorModule.JOB_ICON);
		jobOpenMenu.setAction(jobOpenAction);
		// The action supplies its own menu path through its "menuPath" value.
		visualization.add(jobOpenMenu, jobOpenAction.getValue("menuPath"));
		visualization.add(new JobImportAction(jobController, visualization.getParentFrame()));

		//////////////////////////////////////////////////////////////////////////////
		// Job Save / Save As ////////////////////////////////////////////////////////

		jobSaveAsAction = new JobSaveAsAction(jobQueueTable, jobController, visualization.getParentFrame());
		// Save is given the save-as action, and save-all and delete are given the save action, so
		// the save actions must be built before the actions that receive them.
		jobSaveAction = new JobSaveAction(jobQueueTable, jobController,  jobSaveAsAction, visualization.getParentFrame());
		jobSaveAllAction = new JobSaveAllAction(jobController, jobSaveAction, visualization.getParentFrame());

		visualization.add(jobSaveAction);
		visualization.add(jobSaveAsAction);

		//////////////////////////////////////////////////////////////////////////////
		// Job Delete ////////////////////////////////////////////////////////////////
		deleteRowAction = new JobDeleteAction(jobQueueTable, jobController, jobSaveAction, visualization.getParentFrame());

		//////////////////////////////////////////////////////////////////////////////
		// Job Row Move Up / Down ////////////////////////////////////////////////////
		moveRowUpAction = new MoveRowUpAction(jobQueueTable);
		moveRowDownAction = new MoveRowDownAction(jobQueueTable);

		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		toolBar.add(jobMenuButton);
		toolBar.addSeparator();

		toolBar.add(jobOpenAction);
		toolBar.add(jobSaveAction);
		toolBar.add(jobSaveAsAction);

		toolBar.addSeparator();
		toolBar.add(deleteRowAction);
		toolBar.addSeparator();
		toolBar.add(moveRowUpAction);
		toolBar.add(moveRowDownAction);

		// The organizer hands back the same toolbar instance that was filled above.
		setToolBar(new DefaultToolBarOrganizer() {
			public Component createToolBar() {
				return toolBar;
			}
		});
	}

	public void valueChanged(ListSelectionEvent event) {
		if (!event.getValueIsAdjusting()) {
			// Acts only on the final event of a selection change; Save As is enabled exactly when
			// a row is selected.
			jobSaveAsAction.setEnabled(jobQueueTable.getSelectedRow() != -1);
		}
	}

	private JMenu createNewJobMenu(DirectorModule module, final Action jobNewAction) {
		JMenu menu = new JMenu("New Job");
		menu.setIcon(DirectorModule.JOB_ICON);
		// One listener serves every item and forwards the original event, whose source is the menu
		// item that was clicked.
		ActionListener listener = new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				jobNewAction.actionPerformed(event);
			}
		};

		// Create the menu but each item calls the jobNewAction action.
		for (Iterator iter = jobTypeList.iterator(); iter.hasNext();) {
			JMenuItem menuItem = menu.add(iter.next().toString() + JOB_TYPE_MENU_SUFFIX);
			menuItem.addActionListener(listener);
		}

		return menu;
	}
}
